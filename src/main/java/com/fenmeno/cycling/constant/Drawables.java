package com.fenmeno.cycling.constant;

import com.fenmeno.cycling.R;

/**
 * Images of the activity list: a trip's summary picture, the one for a trip without a track, and
 * the footer's "load more" arrow.
 */
public final class Drawables {

	public static final class Icons {
		public static final int SUMMARY = ButtonStyles.Icons.SUMMARY;
		public static final int NO_MAP = ButtonStyles.Icons.NO_MAP;
		public static final int LOAD_MORE = R.drawable.reload;
	}
}
