package com.fenmeno.cycling.constant;

/** Folders under the app's files directory. */
public final class Directories {

	public static final String TRIPS = "/trips";
	/** Where the files of a trip being taken over from the computer wait until they are saved. */
	public static final String TRANSFER = "/transfer";
}
