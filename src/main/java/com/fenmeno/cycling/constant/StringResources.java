package com.fenmeno.cycling.constant;

import android.content.Context;

import ble.protocol.StringResolver;

/** Tags of the fragments that the older pages add, made unique to the app. */
public final class StringResources {

	public static final String NUMBER_PICKER_DIALOG = "NumberPickerDialog";
	public static final String MAP_FRAGMENT = "MapFragment";

	public static String get(Context context, String name) {
		return StringResolver.resolve(context, name);
	}
}
