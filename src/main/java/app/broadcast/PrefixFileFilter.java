/*
 * Filters file names for directory listings: a name must start with the prefix; mode 0 accepts
 * only .fit files, and any other mode also accepts .fti.
 */
package app.broadcast;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFileFilter implements FilenameFilter {
	public final int mode;
	public final String prefix;
	public PrefixFileFilter(String prefix, int mode) {
		this.mode = mode;
		this.prefix = prefix;
	}

	@Override public final boolean accept(File f, String name) {
		switch (mode) {
			case 0: {
				return name.startsWith(prefix) && name.endsWith(".fit");
			}
			default: {
			}
		}
		return name.startsWith(prefix) && (name.endsWith(".fti") || name.endsWith(".fit"));
	}

}
