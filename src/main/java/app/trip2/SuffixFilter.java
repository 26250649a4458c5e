/*
 * Filters file names in a directory listing. With matchAll set, every name passes; otherwise only
 * names ending in suffix pass, compared case-sensitively, so ".txt" accepts "a.txt" but not
 * "a.TXT". The directory argument is ignored.
 */
package app.trip2;

import java.io.File;
import java.io.FilenameFilter;

public final class SuffixFilter implements FilenameFilter {
    public final boolean matchAll;
    public final String suffix;

    public SuffixFilter(boolean matchAll, String suffix) {
        this.matchAll = matchAll;
        this.suffix = suffix;
    }

    @Override
    public final boolean accept(File file, String name) {
        return this.matchAll || name.endsWith(this.suffix);
    }
}
