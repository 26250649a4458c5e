package com.fenmeno.cycling.constant;

/**
 * Names and bits of the paired devices. The sensor names are the ones the settings store and the
 * connection broadcasts carry ("sensor" extra); the indexes are the slots of the service's
 * device table (app.broadcast.DeviceTable).
 */
public final class DeviceKeys {

	public static final String COMPUTER = "CC";
	public static final String STB1000 = "STB-1000";
	public static final String CSC_A = "ISC";
	public static final String CSC_B = "CMD";
	public static final String SPEED = "SPD";
	public static final String CADENCE = "CDC";
	public static final String HEART_RATE = "HR";
	public static final String POWER_A = "POW";
	public static final String POWER_B = "POW_L";
	public static final String POWER_C = "POW_R";
	public static final String DI2 = "DI2";

	public static final int COMPUTER_INDEX = 0;
	public static final int STB1000_INDEX = 1;
	public static final int CSC_A_INDEX = 2;
	public static final int CSC_B_INDEX = 3;
	public static final int SPEED_INDEX = 4;
	public static final int CADENCE_INDEX = 5;
	public static final int HEART_RATE_INDEX = 6;
	public static final int POWER_A_INDEX = 7;
	public static final int POWER_B_INDEX = 8;
	public static final int POWER_C_INDEX = 9;
	public static final int DI2_INDEX = 10;
	public static final int SENSOR_COUNT = 11;

	/** Sensor names by category (label type 0): the computer itself, or the STB-1000. */
	public static final String CATEGORY_1_SENSOR = "CC";
	public static final String CATEGORY_2_SENSOR = "STB-1000";

	/** Sensor names by label type 1 to 7, as SensorStore2.getTypeCode gives them. */
	public static final String TYPE_1_SENSOR = "SPD";
	public static final String TYPE_2_SENSOR = "CDC";
	public static final String TYPE_3_SENSOR = "ISC";
	public static final String TYPE_4_SENSOR = "CMD";
	public static final String TYPE_5_SENSOR = "HR";
	public static final String TYPE_6_SENSOR = "POW";
	public static final String TYPE_7_SENSOR = "DI2";

	/** The device kind whose connection switches the trip view to the map. */
	public static final String MAP_DEVICE_TYPE = "CC";

	/** Bits of a computer's id (its CEDS characteristics), features and connection status. */
	public static final class ComputerId {
		public static final int CC = 0x0001;
		public static final int CA = 0x0002;
		public static final int USES_COMMIT = 0x0004;
		public static final int READ_ONLY = 0x0008;
		public static final int CHECK_LABEL = 0x0010;
		public static final int EXTENDED_SENSOR_TYPES = 0x0020;
		public static final int LIMITED_SENSOR_TYPES = 0x0040;
		public static final int STATUS_FLAG = 0x0080;
		public static final int FC1505 = 0x0100;
		public static final int FC2505 = 0x0200;
		public static final int FC3505 = 0x0400;
		public static final int POINT_NAVIGATION = 0x0800;
		public static final int ROUTE_NAVIGATION = 0x1000;
		public static final int SINGLE_DESTINATION = 0x2000;
		public static final int CALLBACK_FLAG = 0x4000;
		public static final int SEARCHING_FLAG = 0x8000;
		/** Status bits that make the computer load data after connecting. */
		public static final int MASK = USES_COMMIT | READ_ONLY;

		public static final int LEVEL_1_MASK = 0x01;
		public static final int LEVEL_2_MASK = 0x02;
		public static final int LEVEL_3_MASK = 0x04;
		public static final int LEVEL_4_MASK = 0x08;
		public static final int LEVEL_5_MASK = 0x10;
	}

	/**
	 * Product bits of the CEDS characteristics, tested in the order GPS200, PA400B, SC100B, PA500B,
	 * RD500B.
	 */
	public static final class Product {
		public static final int GPS200 = 64;
		public static final int PA400B = 16;
		public static final int SC100B = 4;
		public static final int PA500B = 2;
		public static final int RD500B = 1;
	}
}
