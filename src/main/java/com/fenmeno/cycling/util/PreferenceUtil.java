package com.fenmeno.cycling.util;

import android.content.SharedPreferences;

import app.broadcast.AndroidCompatHelper;

/**
 * Byte arrays in preferences, stored as Base64 strings (AndroidCompatHelper's format).
 */
public final class PreferenceUtil {

	private PreferenceUtil() {
	}

	public static byte[] getBytes(SharedPreferences preferences, String key) {
		return AndroidCompatHelper.loadBytesPref(preferences, key);
	}

	public static void putBytes(SharedPreferences.Editor editor, String key, byte[] value) {
		AndroidCompatHelper.putBytesPref(editor, key, value);
	}

	public static void putValue(SharedPreferences.Editor editor, String key, String value) {
		editor.putString(key, value);
	}
}
