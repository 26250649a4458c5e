package com.fenmeno.cycling.constant;

/** Extensions of the files in the trips folder. */
public final class FileExtensions {

	public static final String TRIP = ".trp";
	public static final String LAP = ".lap";
}
