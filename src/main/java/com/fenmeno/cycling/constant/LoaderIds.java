package com.fenmeno.cycling.constant;

/** Ids of the loaders that the older pages start. */
public final class LoaderIds {

	public static final int GEOCODE = 1;
}
