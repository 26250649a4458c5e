/*
 * Filters directory listings by a regular expression that must match the whole name. When the
 * "map_delete_thumbnail_availability" preference is true, it accepts only matching ".png" names.
 */
package app.trip2;

import java.io.File;
import java.io.FilenameFilter;

public final class FileNameMatcher implements FilenameFilter {

	public final String pattern;

	public FileNameMatcher(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File dir, String filename) {

		// check preference setting
		boolean available = PushPreferences.secondary.prefs.getBoolean("map_delete_thumbnail_availability", false);

		if (available) {
			return filename.matches(pattern) && filename.endsWith(".png");
		}

		return filename.matches(pattern);
	}
}
