package com.fenmeno.cycling.util;

import android.content.Context;

import app.broadcast.AndroidCompatHelper;

/**
 * Dates in the user's date format (AndroidCompatHelper's helpers).
 */
public final class DateFormats {

	private DateFormats() {
	}

	public static String formatDate(Context context, long date) {
		return AndroidCompatHelper.formatDate(context, date);
	}

	public static String getDateFormat(Context context) {
		return AndroidCompatHelper.getDateFormatPattern(context);
	}
}
