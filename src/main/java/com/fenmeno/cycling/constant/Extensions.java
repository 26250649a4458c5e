package com.fenmeno.cycling.constant;

/** Extensions of the files of a trip being taken over from the computer. */
public final class Extensions {

	/** The trip's information block. */
	public static final String INFO = ".inf";
	/** The trip's track data; it moves into the trips folder beside the saved trip. */
	public static final String DATA = ".trk";
}
