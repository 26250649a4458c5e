package com.fenmeno.cycling.constant;

import java.util.UUID;

import ble.protocol.ConfigUuids;
import ble.protocol.StatusUuids;

/**
 * The file transfer characteristics under the names the older transfer code uses: commands and
 * data go to the config service's control point (0x4032), answers come on 0x4033, and the
 * transfer mode is set through the status service (0x4053).
 */
public final class BleUuids {

	public static final class FenmeNo {
		public static final class Cdts {
			public static final UUID COMMAND = ConfigUuids.TRIP_CONTROL_POINT_UUID;
			public static final UUID DATA = ConfigUuids.TRIP_CONTROL_POINT_UUID;
		}

		public static final class Control {
			public static final UUID MODE = StatusUuids.characteristic4053;
		}
	}

	public static final class Services {
		public static final class FileTransport {
			public static final UUID CHARACTERISTIC = ConfigUuids.characteristic4032;
		}
	}
}
