package app.core2;

import java.io.FileInputStream;

// Entry to upload (with temporally opened stream).
public final class FileEntry {

	public String title;
	public String path;
	/**
	 * Null until opened; all fields are public and unchecked.
	 */
	public FileInputStream stream;

}
