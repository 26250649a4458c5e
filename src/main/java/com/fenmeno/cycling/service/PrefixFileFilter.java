/*
 * Accepts file names that start with the given prefix and end with FileNames.EXTENSION; the
 * directory argument is ignored, so only the name decides.
 */
package com.fenmeno.cycling.service;

import com.fenmeno.cycling.constant.FileNames;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFileFilter implements FilenameFilter {

    final String prefix;

    PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        return (filename.startsWith(this.prefix)
                && filename.endsWith(FileNames.EXTENSION));
    }
}
