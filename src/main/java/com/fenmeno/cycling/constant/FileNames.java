package com.fenmeno.cycling.constant;

/** File name parts of the files that the computer hands over. */
public final class FileNames {
    /** Extension of the FIT activity files. */
    public static final String EXTENSION = ".fit";
}
