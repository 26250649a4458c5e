package com.fenmeno.cycling.constant;

/**
 * Names of the local broadcasts that the older views and services send and wait for, and of
 * their extras. Where the newer code sends the same broadcast under a literal name, the constant
 * has that name.
 */
public final class Actions {

	public static final String CC_DISCONNECTED = "ACTION_CC_DISCONNECTED";
	public static final String CC_LOADED = "ACTION_CC_SYNCHRONIZED_SETTINGS";
	public static final String CURRENT_VALUES = "ACTION_PACKET_CURRENT_VALUES";
	public static final String LOCATION = "ACTION_PACKET_LOCATION";
	public static final String PAIRING_STARTED = "ACTION_PAIRING_STARTED";
	public static final String PAIRING_STOPPED = "ACTION_PAIRING_STOPPED";
	public static final String SATELLITE_SNR = "ACTION_PACKET_SNR";
	public static final String SENSOR_CONNECTED = "ACTION_SENSOR_CONNECTED";
	public static final String SENSOR_DISCONNECTED = "ACTION_SENSOR_DISCONNECTED";
	public static final String ACTION_LAPS_UPDATED = "ACTION_LAPS_UPDATED";
	public static final String ACTION_GEARS_UPDATED = "ACTION_GEARS_UPDATED";
	public static final String ACTION_START = "ACTION_START";
	public static final String ACTION_PAUSE = "ACTION_PAUSE";
	public static final String ACTION_RESUME = "ACTION_RESUME";
	public static final String ACTION_STOP = "ACTION_STOP";
	public static final String ACTION_LAP = "ACTION_LAP";
	public static final String ACTION_LAPS = "ACTION_LAPS";
	public static final String ACTION_GEAR = "ACTION_GEAR";
	public static final String ACTION_GEARS = "ACTION_GEARS";
	public static final String ACTION_LOCATION = "ACTION_LOCATION";
	public static final String ACTION_BATTERY = "ACTION_BATTERY";
	public static final String ACTION_DEVICE_STATUS = "ACTION_DEVICE_STATUS";
	public static final String NUMBER_PICKER_RESULT = "ACTION_NUMBER_PICKER_DIALOG_RESULT";
	public static final String ACTION_PAIRING_ACTIVE = "ACTION_PAIRING_ACTIVE";
	public static final String ACTION_SENSOR_PAIRING = "ACTION_SENSOR_PAIRING";
	public static final String SENSOR_SYNC_FINISHED = "ACTION_SENSOR_SYNC_FINISHED";
	public static final String TRIPS_RECEIVED = "ACTION_TRIPS_RECEIVED";
	public static final String SENSORS_REGISTERED = "ACTION_SENSORS_REGISTERED";
	public static final String SENSOR_UPDATED = "ACTION_SENSOR_UPDATED";
	public static final String RESET_RESULT = "ACTION_RESET_RESULT";
	public static final String COMPUTER_SETTING_RESULT = "ACTION_COMPUTER_SETTING_RESULT";
	public static final String SENSOR_SYNC_STARTED = "ACTION_SENSOR_SYNC_STARTED";
	public static final String CHARACTERISTIC_WRITE = "ACTION_BLE_CHARACTERISTIC_RW_STATUS";
	public static final String COMPUTER_SETTING_CHANGED = "ACTION_COMPUTER_SETTING_CHANGED";
	public static final String DEVICE_SYNCED = "ACTION_DEVICE_SYNCED";
	public static final String COMPUTER_SETTING_RECEIVED = "ACTION_COMPUTER_SETTING_RECEIVED";
	public static final String FLAG_SET_RECEIVED = "ACTION_FLAG_SET_RECEIVED";
	public static final String BATTERY_LEVEL = "ACTION_CC_BATTERY_LEVEL";
	public static final String CHARACTERISTIC_READ = "ACTION_BLE_CHARACTERISTIC_READ";
	public static final String SENSOR_RECEIVED = "ACTION_SENSOR_RECEIVED";
	public static final String CDTS_RESPONSE = "ACTION_CC_CDTS_RESPONSE";
	public static final String CDTS_TRIP_INFORMATION = "ACTION_CC_CDTS_TRIP_INFORMATION";
	public static final String CDTS_CONTROL_WRITTEN = "ACTION_CDTS_CONTROL_WRITTEN";
	public static final String DIALOG_RESULT = "ACTION_SIMPLE_DIALOG_RESULT";
	public static final String ACTION_ITEM_CHECKED = "ACTION_CHECKBOX_CLICKED";
	public static final String ACTION_TRIP_LOADED = "ACTION_TRIP_LOADED";
	public static final String ACTION_FILTER_CHANGED = "ACTION_FILTER_CHANGED";
	public static final String ACTION_UNIT_CHANGED = "ACTION_UNITS_CHANGED";
	public static final String ACTION_LIST_REFRESH = "ACTION_LIST_REFRESH";
	public static final String ACTION_TOUCH = "ACTION_LISTVIEW_TOUCH_EVENT";
	public static final String IMPORT_REQUESTED = "ACTION_IMPORT_REQUESTED";
	public static final String FILES_DELETED = "ACTION_FILES_DELETED";
	public static final String SNAPSHOT = "ACTION_PACKET_BITMAP";
	public static final String ACTIVITY_POLYLINE = "ACTION_PACKET_POLYLINE_OPTIONS";
	public static final String ACTIVITY_LAPS = "ACTION_PACKET_LAPS";
	public static final String WRITE_WAYPOINTS_RESULT = "ACTION_WRITE_WAYPOINTS_RESULT";
	public static final String UPDATE_SECURITY = "ACTION_UPDATE_SECURITY";
	public static final String DEVICE_CONNECTED = "ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED";
	public static final String DEVICE_DISCONNECTED = "ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED";
	public static final String LAPS_UPDATED = "ACTION_LAPS_UPDATED";
	public static final String MILESTONE = "ACTION_PACKET_MILESTONE";
	public static final String RECORDING_STARTED = "ACTION_LOGGER_SERVICE_START_RECORDING_RESULT";
	public static final String RECORDING_PAUSED = "ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT";
	public static final String RECORDING_RESUMED = "ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT";
	public static final String RECORDING_STOPPED = "ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT";
	public static final String UNIT_CHANGED = "ACTION_UNITS_CHANGED";
	public static final String CONTACT_PICKED = "ACTION_CONTACT";
	public static final String PERMISSION_RESULT = "ACTION_PERMISSIONS_GRANTED";
	public static final String START_ACTIVITY = "ACTION_START_ACTIVITY_FOR_RESULT";
	public static final String TRIP_READY = "ACTION_TRIP_READY";
	public static final String TRIP_STARTED = "ACTION_TRIP_STARTED";
	public static final String TRIP_PAUSED = "ACTION_TRIP_PAUSED";
	public static final String TRIP_RESUMED = "ACTION_TRIP_RESUMED";
	public static final String TRIP_FINISHED = "ACTION_TRIP_FINISHED";
	public static final String SPEED_UPDATED = "ACTION_SPEED_UPDATED";
	public static final String TIME_TICK = "ACTION_TIME_TICK";
	public static final String TRACK_LOADED = "ACTION_TRACK_LOADED";
	public static final String TRIPS_UPDATED = "ACTION_TRIPS_UPDATED";
	public static final String DATA_CHANGED = "ACTION_DATA_CHANGED";
	public static final String PIN_SET_REQUEST = "ACTION_PIN_SET_REQUEST";
	public static final String ACTION_COMPLETE = "ACTION_COMPLETE";

	public static final class Extras {
		public static final String ADDRESS = "address";
		public static final String TYPE = "sensor";
		public static final String FLAGS = "services";
		public static final String STATUS = "services";
		public static final String DEVICE_ID = "address";
		public static final String KIND = "sensor";
		public static final String ID = "address";
	}

	public static final class DialogExtras {
		public static final String WHICH = "index";
		public static final String RESULT = "index";
		public static final String key = "index";
	}

	public static final class CheckExtras {
		public static final String INDEX = "index";
		public static final String CHECKED = "checked";
	}

	public static final class DialogResult {
		public static final String EXTRA_RESULT = "index";
	}
}
