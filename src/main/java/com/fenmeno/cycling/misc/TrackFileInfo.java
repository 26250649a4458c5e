package com.fenmeno.cycling.misc;


import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads what a track file says about itself before it is converted.
 */
public final class TrackFileInfo {

	private TrackFileInfo() {
	}

	/**
	 * The file type from the top four bits of the first record's head
	 * (app.record.RecordReader.FILE_TYPE for
	 * files this version writes), or 0 for an empty or unreadable file.
	 */
	public static int getFormat(File file) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			return (in.readUnsignedShort() >> 12) & 0xf;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The value TrackFileReader.open takes for this file: its format, as getFormat gives it.
	 */
	public static int getCrc(File file) {
		return getFormat(file);
	}

}
