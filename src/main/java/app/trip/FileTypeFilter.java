/*
 * Accepts a file name according to the type code fixed at construction: codes 0, 1 and 7 accept
 * every name, 2 and 4 accept ".trp", 5 accepts ".trk", 6 accepts ".tm0" or ".tm1", 3 accepts
 * directories plus ".zip" or ".bin" in any case, and any other code accepts directories plus
 * ".fit" in any case.
 */
package app.trip;

import java.io.File;
import java.io.FilenameFilter;

public final class FileTypeFilter implements FilenameFilter {
    public final int filterType;

    public FileTypeFilter(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public final boolean accept(File dir, String name) {
        switch (this.filterType) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                // Suffix checks in codes 2, 4, 5 and 6 are case-sensitive, so "RIDE.TRP" is
                // rejected.
                return name.endsWith(".trp");
            case 3: {
                boolean isDir = new File(dir, name).isDirectory();
                if (isDir) {
                    return true;
                }
                String lower = name.toLowerCase();
                return lower.endsWith(".zip") || lower.endsWith(".bin");
            }
            case 4:
                return name.endsWith(".trp");
            case 5:
                return name.endsWith(".trk");
            case 6:
                return name.endsWith(".tm0") || name.endsWith(".tm1");
            case 7:
                return true;
            default: {
                boolean isDir = new File(dir, name).isDirectory();
                return isDir || name.toLowerCase().endsWith(".fit");

            }
        }
    }
}
