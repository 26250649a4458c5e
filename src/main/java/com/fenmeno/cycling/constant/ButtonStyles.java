package com.fenmeno.cycling.constant;

import com.fenmeno.cycling.R;

/**
 * Backgrounds and icons of the older pages' buttons, and the backgrounds and colours of their
 * grouped settings rows.
 */
public final class ButtonStyles {

	public static final class IconResources {
		public static final int BACK = R.drawable.i11_btn_back;
		public static final int MENU = R.drawable.i05_btn_menu;
		public static final int DELETE = R.drawable.i00_btn_trash;
		public static final int DONE = R.drawable.i05_btn_check;
		public static final int SAVE = R.drawable.i05_btn_check;
		public static final int FINISH = R.drawable.flag_button;
		public static final int START = R.drawable.i02_btn_recording;
		public static final int PAUSE = R.drawable.i02_btn_pause;
		public static final int UPLOAD = R.drawable.i00_btn_upload01;
		public static final int CC = R.drawable.i02_icon_cc;
		public static final int HEART_RATE = R.drawable.i02_icon_hr;
		public static final int SPEED = R.drawable.sp_black;
		public static final int CADENCE = R.drawable.i02_icon_cd;
		public static final int POWER = R.drawable.i02_icon_pw;
		public static final int DI2 = R.drawable.di2_black;
		public static final int STB1000 = R.drawable.icon_cc;
		public static final int buttonBackgroundId = R.drawable.rect_gray_stateful;
		public static final int background = R.drawable.rect;
	}

	public static final class Icons {
		public static final int SUMMARY = R.drawable.rect;
		public static final int NO_MAP = R.drawable.point_gray;
		public static final int LOAD_MORE = R.drawable.reload;
		public static final int START_MARKER = R.drawable.map_start;
		public static final int GOAL_MARKER = R.drawable.map_goal;
		public static final int CHECK = R.drawable.i05_btn_check;
		public static final int checkedIconId = R.drawable.i05_bar_balloon_check;
		public static final int iconId = R.drawable.plus;
		public static final int SEARCH_FIELD = R.drawable.window;
	}

	/** Row backgrounds by the row's place in its group, and ARGB colours. */
	public static final class LayoutColors {
		public static final int TOP = R.drawable.window_top;
		public static final int BOTTOM = R.drawable.window_bottom;
		public static final int SINGLE = R.drawable.window;
		public static final int firstGroupBackgroundId = R.drawable.window_top;
		public static final int groupBackgroundId = R.drawable.window_center;
		public static final int lastGroupBackgroundId = R.drawable.window_bottom;
		public static final int DEFAULT = 0xFFECEFF1;
		public static final int PRIMARY = 0xFF1E88E5;
		public static final int tint = 0xFF1E88E5;
	}
}
