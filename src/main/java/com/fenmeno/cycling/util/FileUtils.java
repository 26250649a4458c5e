package com.fenmeno.cycling.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Moves from to to, replacing to. A rename is tried first; across file systems the file is
	 * copied and the source deleted. Returns false when the move fails.
	 */
	public static boolean move(File from, File to) {
		if (to.exists() && !to.delete()) {
			return false;
		}
		if (from.renameTo(to)) {
			return true;
		}
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			return false;
		}
		return from.delete();
	}
}
