package com.fenmeno.cycling.constant;

import com.fenmeno.cycling.R;

/**
 * Codes of the computer's screen divisions: the data item shown in a division, the screen and
 * lap limits, the GPS levels, the bits of a track point, and the cell backgrounds of the layout
 * previews.
 */
public final class DivisionTable {

	public static final class GpsLevels {
		public static final int SCREEN_COUNT = 8;
		public static final int MAX_LAPS = 99;

		/** Display modes, from the level masks of DeviceKeys.ComputerId. */
		public static final int LEVEL_1 = 1;
		public static final int LEVEL_2 = 2;
		public static final int LEVEL_3 = 3;
		public static final int LEVEL_4 = 4;
		public static final int LEVEL_5 = 5;

		/** GPS levels of a recorded session. */
		public static final int LOW = 1;
		public static final int MEDIUM = 2;
		public static final int HIGH = 3;
		public static final int MAX = 4;

		/** GPS power thresholds for the signal bars: below LEVEL3_LIMIT three bars, and so on. */
		public static final float LEVEL3_LIMIT = 10.0f;
		public static final float LEVEL2_LIMIT = 20.0f;
		public static final float LEVEL1_LIMIT = 30.0f;

		/** Bits of a trip's flags: the trip holds a valid position, it has a track. */
		public static final int VALID = 0x01;
		public static final int HAS_TRACK = 0x04;

		/** Sensor bits of a track point (the flags of app.record.RecordReader). */
		public static final int CADENCE = 0x02;
		public static final int HEART_RATE = 0x08;
		public static final int POWER = 0x10;
		public static final int SLOPE = 0x200;
		public static final int GEAR_POSITION = 0x400;

		private static final int A = R.drawable.window_blue;
		private static final int B = R.drawable.rect;

		/** Cell backgrounds of the preview of each division layout (1 to 12), cell by cell. */
		public static final int[][] levels = {
			{},
			{A},
			{A, B},
			{A, B, B},
			{A, B, B, B},
			{A, B, B, B, B},
			{A, B, B, B, B, B},
			{A, B, B, B, B, B, B},
			{A, B, B, B, B, B, B, B},
			{A, B, B},
			{A, B, B, B, B, B},
			{A, B},
			{A, B, B, B},
		};

		public static final int[][] NORMAL_CELLS = levels;
		/** The PA400B's three rows (layout 3), each marking its own row. */
		public static final int[] PA400B_UPPER_CELLS = {A, B, B};
		public static final int[] PA400B_MIDDLE_CELLS = {B, A, B};
		public static final int[] PA400B_LOWER_CELLS = {B, B, A};
	}

	public static final class Data {
		/** Speed bits of a sensor's characteristics: the sensor measures wheel speed. */
		public static final int CC_CHAR_DEVICE_SPEED = 0x01;
		public static final int CEDS_CHAR_DEVICE_SPEED = 0x08;

		/** The data item a division shows. */
		public static final class Item {
			public static final int SPEED = 1;
			public static final int AVG_SPEED = 2;
			public static final int MAX_SPEED = 3;
			public static final int TRIP_DISTANCE = 4;
			public static final int SECOND_TRIP_DISTANCE = 5;
			public static final int ODOMETER = 6;
			public static final int ELAPSED_TIME = 7;
			public static final int CLOCK = 8;
			public static final int CALORIES = 9;
			public static final int HEART_RATE = 10;
			public static final int AVG_HEART_RATE = 11;
			public static final int MAX_HEART_RATE = 12;
			public static final int CADENCE = 13;
			public static final int AVG_CADENCE = 14;
			public static final int MAX_CADENCE = 15;
			public static final int POWER = 16;
			public static final int AVG_POWER = 17;
			public static final int MAX_POWER = 18;
			public static final int CUSTOM_AVG_POWER = 19;
			public static final int ALTITUDE = 20;
			public static final int MAX_ALTITUDE = 21;
			public static final int MIN_ALTITUDE = 22;
			public static final int ASCENT = 23;
			public static final int DESCENT = 24;
			public static final int GRADIENT = 25;
			public static final int VERTICAL_SPEED = 26;
			public static final int LAP_TIME = 27;
			public static final int LAP_DISTANCE = 28;
			public static final int LAP_AVG_SPEED = 29;
		}
	}

	public static final class Defaults {
		/** Wheel circumference in millimetres (700x23C). */
		public static final int WHEEL_SIZE = 2096;
		public static final int SCREEN_SIZE = 8;
	}
}
