/*
 * Holds process-wide app and device state in one singleton: the sensor's identity and settings,
 * recording status, laps, gears, last location and battery readings. Most of this state is updated
 * by the receiver, which reacts to local broadcast actions and rebroadcasts the lap and gear lists
 * after each change. Other code reads the public fields or the query helpers. The receiver and the
 * preference getters use context and prefs, so both must be assigned before those run. The
 * location array, laps and gears are each guarded by locking on themselves.
 */
package com.fenmeno.cycling.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;

import app.ble.SensorStore;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.type.Gear;
import com.fenmeno.cycling.type.Lap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppPreferences {
	@SuppressWarnings("unused")
	private static final String TAG = AppPreferences.class.getSimpleName();

	/**
	 * Created when the class loads, so getInstance returns the same object every time without
	 * locking.
	 */
	private static final AppPreferences INSTANCE = new AppPreferences();

	public static AppPreferences getInstance() {
		return INSTANCE;
	}

	private AppPreferences() {
	}

	public Context context;

	private int deviceNumber;
	public String name;
	public String altName;
	public String label;
	public int response;
	public int status;
	private int flags;

	// getStateFlags() が返すフラグ
	public static int FLAG_MATCH = 0x01;
	public static int FLAG_AUTO = 0x02;
	public static int FLAG_PREFERRED = 0x04;
	public static int FLAG_PAIRED = 0x08;

	public String address;
	public int sensorType;
	public int sensorMode;
	public int settings;
	public String cachedValue;

	/**
	 * Holds latitude, longitude and altitude in that order; altitude is NaN when the last fix had
	 * none.
	 */
	public double[] location = new double[3];

	public boolean active;
	public boolean recording;
	public boolean paused;
	public boolean enabled;
	public boolean lapSpeedFix;
	public RecordingStatus recordingStatus;

	public int batteryLevel;
	public final List<Integer> batteryLevels = new ArrayList<>();

	public Uri uri;
	public SharedPreferences prefs;

	public final ArrayList<Lap> laps = new ArrayList<>();
	public final ArrayList<Gear> gears = new ArrayList<>();

	public enum RecordingStatus {
		Ready, Run, Pause, AutoPause,
	}

	public final void setDevice(String name, int deviceNumber) {
		this.name = name;
		this.deviceNumber = deviceNumber;
	}

	public final void setConnection(String address, int type, int settings) {
		this.address = address;
		this.sensorType = type;
		this.settings = settings;
		cachedValue = null;
	}

	public final void copyLocation(double[] location) {
		// Locks the same array the location handler writes under, so the caller never mixes
		// coordinates from two different fixes.
		synchronized (this.location) {
			location[0] = this.location[0];
			location[1] = this.location[1];
			location[2] = this.location[2];
		}
	}

	public final boolean isAddress(String value) {
		// value must be non-null; a null address simply yields false.
		return value.equals(address);
	}

	public final Pair<String, Integer> getDeviceInfo() {
		return Pair.create(name, deviceNumber);
	}

	public final boolean isName(String value) {
		return value.equals(name);
	}

	public final boolean isRecordingFlag() {
		// Tests bit 0x08 of the byte stored from the last device-status broadcast.
		return (flags & 0x08) != 0;
	}

	public final boolean isAltName(String value) {
		return value.equals(altName);
	}

	public final int getStateFlags(String name) {
		// FLAG_MATCH is set when name equals altName, and only then, if settings has the status
		// bit, the other flags are added from device status; e.g. recording bit clear and status 2
		// give 1 | 2 | 4 | 8 = 15, while status 7 with the recording bit set gives just 1.
		int f = 0;
		if (name.equals(altName)) {
			f |= FLAG_MATCH;
		}
		if ((settings & DeviceKeys.ComputerId.STATUS_FLAG) != 0 && f != 0) {
			f |= (isRecordingFlag() ? 0 : FLAG_AUTO);
			f |= (status == 7 ? 0 : FLAG_PREFERRED);
			f |= (status == 2 ? FLAG_PAIRED : 0);
		}
		return f;
	}

	public final boolean isDeviceAvailable() {
		// With no address set, any device loaded from SensorStore that has feature 0x20 counts;
		// otherwise only the configured address is checked.
		if (address == null) {
			for (Object device : SensorStore.loadDevices(true)) {
				if (new DeviceInfo(((app.sensor.DeviceInfo) device).address).hasFeature(0x20)) {
					return true;
				}
			}
			return false;
		}
		final DeviceInfo info = new DeviceInfo(address);
		return info.hasFeature(0x20);
	}

	public final boolean isBluetoothAvailable() {
		return prefs.getBoolean("bluetooth_availability", true);
	}

	public final boolean isAltitudeAvailable() {
		return prefs.getBoolean("altitude_availability", true);
	}

	public final long getKeyCode() {
		return prefs.getLong("key_code", 0L);
	}

	private void sendLapsBroadcast() {
		Intent i = new Intent(Actions.ACTION_LAPS_UPDATED);
		// laps is copied into a new list for the intent; both callers hold the laps lock while
		// this runs.
		i.putParcelableArrayListExtra("laps", new ArrayList<>(laps));
		i.putExtra("file", false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	private void sendGearsBroadcast() {
		Intent i = new Intent(Actions.ACTION_GEARS_UPDATED);
		i.putParcelableArrayListExtra("gears", gears);
		i.putExtra("file", false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	private void clearLapSpeeds() {
		// When lapSpeedFix is set, the speed average and maximum of every stored lap become NaN,
		// including laps received earlier.
		if (lapSpeedFix) {
			for (Lap lap : laps) {
				lap.average.speed = Float.NaN;
				lap.maximum.speed = Float.NaN;
			}
		}
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Start, pause, resume and stop change state only when the result extra is OK; the
			// lap, gear, location, battery and status actions apply unconditionally.
			if (action.equals(Actions.ACTION_START)) {
				if (intent.getStringExtra("result").equals("OK")) {
					recordingStatus = RecordingStatus.Run;
					// A fake start keeps the existing laps and gears, while a real start begins
					// with empty lists.
					if (!intent.getBooleanExtra("fake", false)) {
						synchronized (laps) {
							laps.clear();
						}
						synchronized (gears) {
							gears.clear();
						}
					}
				}
			} else if (action.equals(Actions.ACTION_PAUSE)) {
				if (intent.getStringExtra("result").equals("OK")) {
					boolean autoPause = intent.getBooleanExtra("auto", false);
					recording = intent.getBooleanExtra("recording", false);
					paused = intent.getBooleanExtra("pause", false);
					// The auto extra chooses AutoPause over Pause; recording and paused are copied
					// from the extras either way.
					recordingStatus = autoPause ? RecordingStatus.AutoPause : RecordingStatus.Pause;
				}
			} else if (action.equals(Actions.ACTION_RESUME)) {
				if (intent.getStringExtra("result").equals("OK")) {
					recordingStatus = RecordingStatus.Run;
				}
			} else if (action.equals(Actions.ACTION_STOP)) {
				if (intent.getStringExtra("result").equals("OK")) {
					synchronized (laps) {
						laps.clear();
					}
					synchronized (gears) {
						gears.clear();
					}
					recordingStatus = RecordingStatus.Ready;
				}
			} else if (action.equals(Actions.ACTION_LAP)) {
				Lap lap = intent.getParcelableExtra("lap");
				synchronized (laps) {
					laps.add(lap);
					clearLapSpeeds();
					sendLapsBroadcast();
				}
				new StringBuilder("lap ").append(lap.number);
			} else if (action.equals(Actions.ACTION_LAPS)) {
				// The received list replaces the stored one inside the lock, so readers holding
				// the lock never see a half-updated list.
				final ArrayList<Lap> laps = intent.getParcelableArrayListExtra("laps");
				synchronized (AppPreferences.this.laps) {
					AppPreferences.this.laps.clear();
					AppPreferences.this.laps.addAll(laps);
					clearLapSpeeds();
					sendLapsBroadcast();
				}
			} else if (action.equals(Actions.ACTION_GEAR)) {
				Gear gear = intent.getParcelableExtra("gear");
				synchronized (gears) {
					gears.add(gear);
					sendGearsBroadcast();
				}
				new StringBuilder("recv gear ").append(gear.front).append(" ").append(gear.rear)
						.append(" ").append(gear.time);
			} else if (action.equals(Actions.ACTION_GEARS)) {
				final ArrayList<Gear> gears = intent.getParcelableArrayListExtra("gears");
				synchronized (AppPreferences.this.gears) {
					AppPreferences.this.gears.clear();
					AppPreferences.this.gears.addAll(gears);
					sendGearsBroadcast();
				}
			} else if (action.equals(Actions.ACTION_LOCATION)) {
				final Location loc = intent.getParcelableExtra("location");
				double latitude = loc.getLatitude();
				double longitude = loc.getLongitude();
				double altitude;
				if (loc.hasAltitude()) {
					altitude = loc.getAltitude();
				} else {
					altitude = Double.NaN;
				}
				synchronized (location) {
					location[0] = latitude;
					location[1] = longitude;
					location[2] = altitude;
				}
				// The last fix is also persisted as strings, so a missing altitude is saved as the
				// text NaN.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("last_location_latitude", String.valueOf(latitude));
				editor.putString("last_location_longitude", String.valueOf(longitude));
				editor.putString("last_location_altitude", String.valueOf(altitude));
				editor.apply();

			} else if (action.equals(Actions.ACTION_BATTERY)) {
				final int status = intent.getIntExtra("status", -1);
				final int battery = intent.getIntExtra("level", -1);
				// Only readings with status 0 are kept; each one becomes the current level and is
				// appended to batteryLevels.
				if (status == 0) {
					AppPreferences.this.batteryLevel = battery;
					batteryLevels.add(battery);
				}
			} else if (action.equals(Actions.ACTION_DEVICE_STATUS)) {
				// Each extra is narrowed to a byte, so values above 127 wrap negative; e.g. 200
				// becomes -56.
				response = (byte) intent.getIntExtra("response", 0);
				status = (byte) intent.getIntExtra("status", 0);
				flags = (byte) intent.getIntExtra("flagSet", 0);
			}
		}
	};

	public static String formatPercent(int p) {
		// e.g. 42 formats as 42%, and Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%d%%", p);
	}
}
