package com.fenmeno.cycling.constant;

import java.util.UUID;

import ble.protocol.BatteryServiceUuids;
import ble.protocol.CustomUuids;
import ble.protocol.ExtraUuids;
import ble.protocol.StatusUuids;

/**
 * The computer's characteristics under the names the older service layer uses, mapped on the
 * UUID holders of ble.protocol by the role the newer layer gives each of them.
 */
public final class BleConstants {

	public static final class Uuids {

		/** Settings and sensor registration of the computer (custom service 0x4002). */
		public static final class Computer {
			public static final UUID SETTING = CustomUuids.characteristic4022;
			public static final UUID SETTING2 = CustomUuids.characteristic4091;
			public static final UUID REGISTER_SENSOR = CustomUuids.characteristic4024;
			public static final UUID UNREGISTER_SENSOR = CustomUuids.characteristic4025;
			public static final UUID SENSOR_INDEX = CustomUuids.characteristic4026;
			public static final UUID SENSOR = CustomUuids.characteristic4027;
			public static final UUID SENSOR_STATUS = CustomUuids.characteristic4028;
			public static final UUID COMMIT = CustomUuids.characteristic4029;
		}

		/** The trip files on the computer (service 0x4004). */
		public static final class File {
			public static final UUID LIST = ExtraUuids.characteristic4042;
			public static final UUID INFO = ExtraUuids.characteristic4043;
			public static final UUID STATUS = ExtraUuids.characteristic4045;
			public static final UUID RESET = ExtraUuids.characteristic4048;
		}

		/** Control of the computer's status (service 0x4005). */
		public static final class Control {
			public static final UUID SERVICE = StatusUuids.service4005;
			public static final UUID REFRESH = StatusUuids.characteristic4053;
			public static final UUID EXTENSION = StatusUuids.characteristic4055;
		}

		public static final class Battery {
			public static final UUID LEVEL = BatteryServiceUuids.batteryLevel;
		}
	}
}
