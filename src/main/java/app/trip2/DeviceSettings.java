/*
 * Reads per-device settings from SensorStore2 preferences, under keys made of the device id plus a
 * suffix, and packs them with app-wide values from SettingsStore and RideState into the
 * ScreenSetting, LapScreenSetting, ComputerSetting, ComputerSetting2, Notifications, Waypoints and
 * ExternalDisplaySetting objects. Getters fall back to a fixed default when a key is absent.
 * Setters write only when the preferences already hold a string under the bare device id, so
 * nothing is stored for a device that was never registered there. Static helpers turn bitmasks and
 * type codes into localized labels. An instance is also a ServiceCallback: once queued through a
 * dispatcher, as BaseController.sendDevice does, it passes its string to the CyclingService setter
 * picked by kind.
 */
package app.trip2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.style.TextAppearanceSpan;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Waypoints;

import app.ble.SensorModel;
import app.ble.SensorStore2;
import app.ble.cycling.SettingCodec;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;
import app.cycling.callback.PermissionHelper;
import app.intent.Utils;
import app.sensor.Bounds;
import app.sensor.Channel;
import ble.protocol.TypeFlags;
import geo.SegmentMapping;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The deviceId field serves two roles: for the builders it is the prefix of every preference key,
 * and in onServiceReady it is the string argument handed to whichever service setter kind selects.
 */
public final class DeviceSettings implements ServiceCallback {

	public final int kind;
	public final String deviceId;

	public DeviceSettings(String deviceId, int kind) {
		this.kind = kind;
		this.deviceId = deviceId;
	}

	public static TextAppearanceSpan createTextSpan(Context context, boolean enabled) {
		if (enabled) {
			return new TextAppearanceSpan(context, R.style.TextAppearanceBlackS);
		}
		return new TextAppearanceSpan(context, R.style.TextAppearanceGrayS);
	}

	public static Waypoints buildWaypoints() {
		SettingsStore settingsStore = SettingsStore.INSTANCE;
		Waypoints waypoints = new Waypoints();
		ArrayList<Destination> destinations = settingsStore.getDestinations();
		// The destination count is cast to a byte and the loop runs that many times, taking
		// destinations in iterator order, so waypoints.waypoints must already hold at least that
		// many slots.
		waypoints.count = (byte) destinations.size();
		Iterator<Destination> iterator = destinations.iterator();
		for (int i = 0; i < waypoints.count; i++) {
			Destination destination = iterator.next();
			SegmentMapping mapping = waypoints.waypoints[i];
			// Degrees are scaled by 10,000,000 and truncated, for example 35.6812345 becomes
			// 356812345.
			mapping.latitude = (int) (destination.latitude * 10000000.0);
			mapping.longitude = (int) (destination.longitude * 10000000.0);
		}
		return waypoints;
	}

	/**
	 * Unit 1 takes page.last as feet and derives metres, so 1000 ft gives right 304 and bottom
	 * 1000. Any other unit takes page.first as metres and derives feet, so 300 m gives right 300
	 * and bottom 984. The casts truncate.
	 */
	public static void fillAltitude(RideMetrics page, Bounds bounds, int unit) {
		if (unit == 1) {
			float altitudeFt = page.last;
			bounds.right = (int) (altitudeFt * 0.3048f);
			bounds.bottom = (int) altitudeFt;
		} else {
			float altitudeM = page.first;
			bounds.right = (int) altitudeM;
			bounds.bottom = (int) (altitudeM / 0.3048f);
		}
	}

	// Sunset and sunrise (HHmm) at the current position.
	public static int[] computeSunTimes() {
		// XmlParser returns epoch seconds, hence the multiplication by 1000. Each time is
		// formatted as HHmm and parsed, so "0645" becomes 645 and the leading zero is lost. Index
		// 0 of the result comes from sunTimes[1] and index 1 from sunTimes[0];
		// buildComputerSetting reads them in that order as start and end.
		int[] result = new int[2];
		double[] position = new double[3];
		RideState.INSTANCE.copyPosition(position);
		long[] sunTimes = XmlParser.getArray(System.currentTimeMillis(), position[0], position[1], 90.583333);
		DateFormat format = new SimpleDateFormat("HHmm", Locale.US);
		int sunrise = Integer.parseInt(format.format(new Date(sunTimes[0] * 1000)));
		result[0] = Integer.parseInt(format.format(new Date(sunTimes[1] * 1000)));
		result[1] = sunrise;
		return result;
	}

	/**
	 * Labels appear in bit order, joined by newlines, and mask 0 gives an empty string. Mask 5
	 * gives the distance label, a newline, then the average label. Bit 2 reuses the distance label
	 * with "2" appended.
	 */
	public static String describeFunctions(Context context, int mask) {
		StringBuilder sb = Utils.newBuilderWith("");
		if ((mask & 1) != 0) {
			sb.append(context.getString(R.string.function_list_distance));
		}
		if ((mask & 2) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.function_list_distance) + "2");
		}
		if ((mask & 4) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.average));
		}
		if ((mask & 8) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.maximum));
		}
		if ((mask & 16) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.function_list_odo));
		}
		if ((mask & 32) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.function_list_clock));
		}
		return sb.toString();
	}

	/**
	 * The same idea as describeFunctions, but bit 4 is temperature, which shifts average, maximum,
	 * odo and clock up one bit each, to 8, 16, 32 and 64.
	 */
	public static String describeFunctionsWithTemperature(Context context, int mask) {
		StringBuilder sb = Utils.newBuilderWith("");
		if ((mask & 1) != 0) {
			sb.append(context.getString(R.string.function_list_distance));
		}
		if ((mask & 2) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.function_list_distance) + "2");
		}
		if ((mask & 4) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.function_list_temperature));
		}
		if ((mask & 8) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.average));
		}
		if ((mask & 16) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.maximum));
		}
		if ((mask & 32) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.function_list_odo));
		}
		if ((mask & 64) != 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(context.getString(R.string.function_list_clock));
		}
		return sb.toString();
	}

	/**
	 * Codes 1 to 3 map to clock, distance and elapsed time; any other code gives an empty string.
	 * getSensorLabel below follows the same scheme.
	 */
	public static String getTimerLabel(Context context, int timerType) {
		if (timerType == 1) {
			return context.getString(R.string.function_list_clock);
		}
		if (timerType == 2) {
			return context.getString(R.string.function_list_distance);
		}
		if (timerType == 3) {
			return context.getString(R.string.function_list_elapsed_time);
		}
		return "";
	}

	public static String getSensorLabel(Context context, int sensorType) {
		if (sensorType == 1) {
			return context.getString(R.string.function_list_speed);
		}
		if (sensorType == 2) {
			return context.getString(R.string.function_list_cadence);
		}
		if (sensorType == 3) {
			return context.getString(R.string.function_list_heart_rate);
		}
		return "";
	}

	public ScreenSetting loadScreenSetting(int screenId) {
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		// The model used for the fallback depends on the device's stored characteristics.
		SensorModel model = TypeFlags.isKnownType(sensorStore.getCedsCharacteristics(this.deviceId)) ? SensorModel.GPS200 : SensorModel.SC100B;
		// Screen 0 has no numeric suffix; screen 2 uses "<id>-CCCSScreenSetting2".
		// saveScreenSetting builds the same key, and the two must stay in step or saved screens
		// will not be found.
		String key = this.deviceId + "-CCCSScreenSetting" + (screenId > 0 ? String.valueOf(screenId) : "");
		byte[] raw = AndroidCompatHelper.loadBytesPref(sensorStore.prefs, key);
		// Stored bytes win; without them the store's default for this screen and model is
		// returned.
		if (raw != null) {
			return SettingCodec.decodeScreen(raw);
		}
		return sensorStore.getScreenSetting(screenId, model);
	}

	public static int toMicroDegrees(float value) {
		// NaN is written as Integer.MAX_VALUE, which stands in for a missing coordinate; other
		// values are scaled by 10,000,000 and truncated.
		if (Float.isNaN(value)) {
			return Integer.MAX_VALUE;
		}
		return (int) (value * 10000000.0);
	}

	public ScreenSetting buildFiveScreenSetting() {
		// The source is the screen chosen by the stored screen set id, which is 0 when none was
		// saved.
		ScreenSetting source = this.loadScreenSetting(this.getScreenSetId());
		ScreenSetting result = new ScreenSetting(5);
		result.count = (byte) result.items.length;
		int dstIndex = 0;
		for (int i = 0; i < source.items.length; i++) {
			Channel sourceEntry = source.items[i];
			// Only enabled entries are copied, packed toward the front, and copying stops once the
			// result is full. channelByteA gets the 1-based slot number. With enabled source
			// entries at 0, 2 and 3, result slots 0 to 2 get A = 1, 2, 3.
			if (sourceEntry.enabledFlag && dstIndex < result.count) {
				ScreenSetting.copyEntry(sourceEntry, result.items[dstIndex]);
				Channel resultEntry = result.items[dstIndex];
				dstIndex++;
				resultEntry.channelByteA = (byte) dstIndex;
			}
		}
		// Unfilled slots are disabled, keep a 1-based channelByteA, get channelByteB = 1 and have
		// their data zeroed. In the example above, slots 3 and 4 get A = 4 and 5.
		while (dstIndex < result.count) {
			Channel padEntry = result.items[dstIndex];
			padEntry.enabledFlag = false;
			dstIndex++;
			padEntry.channelByteA = (byte) dstIndex;
			padEntry.channelByteB = 1;
			for (int b = 0; b < padEntry.channelData.length; b++) {
				padEntry.channelData[b] = 0;
			}
		}
		return result;
	}

	public ScreenSetting buildEightScreenSetting(int screenId) {
		ScreenSetting source = this.loadScreenSetting(screenId);
		ScreenSetting result = new ScreenSetting(8);
		result.count = (byte) result.items.length;
		int dstIndex;
		// Unlike the five-slot version, every entry up to source.count is copied as is, enabled or
		// not, so source.count must not exceed the result's eight slots.
		for (dstIndex = 0; dstIndex < source.count; dstIndex++) {
			ScreenSetting.copyEntry(source.items[dstIndex], result.items[dstIndex]);
		}
		while (dstIndex < result.count) {
			Channel padEntry = result.items[dstIndex];
			padEntry.enabledFlag = false;
			dstIndex++;
			padEntry.channelByteA = (byte) dstIndex;
			padEntry.channelByteB = 1;
			for (int b = 0; b < padEntry.channelData.length; b++) {
				padEntry.channelData[b] = 0;
			}
		}
		return result;
	}

	public LapScreenSetting loadLapScreenSetting() {
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		byte[] raw = AndroidCompatHelper.loadBytesPref(sensorStore.prefs, this.deviceId + "-CCCSLapScreenSetting");
		if (raw != null) {
			return SettingCodec.decodeLapScreen(raw);
		}
		return sensorStore.getLapScreenSetting();
	}

	public void saveScreenSetting(ScreenSetting setting, int screenId) {
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		String id = this.deviceId;
		SharedPreferences prefs = sensorStore.prefs;
		// The write happens only if a string is stored under the bare device id; otherwise the
		// call does nothing. The setters below repeat this check.
		if (prefs.getString(id, null) != null) {
			SharedPreferences.Editor editor = sensorStore.prefs.edit();
			String key = Utils.concat3(id, "-CCCSScreenSetting", screenId > 0 ? String.valueOf(screenId) : "");
			AndroidCompatHelper.putBytesPref(editor, key, SettingCodec.encodeScreen(setting));
			editor.commit();
		}
	}

	public boolean hasSwitch(int mask) {
		// Returns true if any bit of mask is set in the stored switch word.
		return (mask & SensorStore2.INSTANCE.getSwitches(this.deviceId)) != 0;
	}

	public int getScreenSetId() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-ScreenSetID", 0);
	}

	public int getDeviceType() {
		return SensorStore2.INSTANCE.getCedsCharacteristics(this.deviceId);
	}

	public int getBatteryLevel() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-BatteryLevel", 10);
	}

	public void setBatteryLevel(int level) {
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		String id = this.deviceId;
		SharedPreferences prefs = sensorStore.prefs;
		if (prefs.getString(id, null) != null) {
			SharedPreferences.Editor editor = sensorStore.prefs.edit();
			editor.putInt(id + "-BatteryLevel", level);
			editor.commit();
		}
	}

	public Notifications buildNotifications() {
		Notifications notifications = new Notifications();
		notifications.phoneStateAllowed = this.isPhoneStateAllowed();
		notifications.switch1Enabled = this.hasSwitch(1);
		notifications.batteryLevel = this.getBatteryLevel();
		notifications.smsAllowed = this.isSmsAllowed();
		notifications.switch65536Enabled = this.hasSwitch(65536);
		// Switch 8 counts only while READ_CONTACTS is granted, which checkPermission reports as 0.
		notifications.switch8Enabled = PermissionHelper.instance.checkPermission("android.permission.READ_CONTACTS") == 0 ? this.hasSwitch(8) : false;
		notifications.mailFetchInterval = this.getMailFetchInterval();
		return notifications;
	}

	public boolean isSmsAllowed() {
		PermissionHelper permissionHelper = PermissionHelper.instance;
		boolean hasContacts = permissionHelper.checkPermission("android.permission.READ_CONTACTS") == 0;
		boolean hasReceiveSms = permissionHelper.checkPermission("android.permission.RECEIVE_SMS") == 0;
		// Switch 4 is honoured only if both permissions are granted and the "sms" long in
		// PushPreferences is above 0; an absent value reads as -1 and fails.
		boolean hasSmsCount = PushPreferences.primary.prefs.getLong("sms", -1) > 0;
		if (hasContacts && hasReceiveSms && hasSmsCount) {
			return this.hasSwitch(4);
		}
		return false;
	}

	public boolean isPhoneStateAllowed() {
		PermissionHelper permissionHelper = PermissionHelper.instance;
		boolean hasContacts = permissionHelper.checkPermission("android.permission.READ_CONTACTS") == 0;
		boolean hasReadPhoneState = permissionHelper.checkPermission("android.permission.READ_PHONE_STATE") == 0;
		// Switch 2 requires both READ_CONTACTS and READ_PHONE_STATE to be granted.
		if (hasContacts && hasReadPhoneState) {
			return this.hasSwitch(2);
		}
		return false;
	}

	public int getMailFetchInterval() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-MailFetchInterval", 5);
	}

	public void setMailFetchInterval(int value) {
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		String id = this.deviceId;
		SharedPreferences prefs = sensorStore.prefs;
		if (prefs.getString(id, null) != null) {
			SharedPreferences.Editor editor = sensorStore.prefs.edit();
			editor.putInt(id + "-MailFetchInterval", value);
			editor.commit();
		}
	}

	public void setSwitch(int mask, boolean enabled) {
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		String id = this.deviceId;
		// Read-modify-write of the whole switch word: enabling ORs mask in, disabling clears its
		// bits. Switches 0b0110 with mask 4 disabled give 0b0010. The value is read even when the
		// registration check below then skips the write.
		int switches = sensorStore.getSwitches(id);
		int newValue = enabled ? mask | switches :  ~mask & switches;
		SharedPreferences prefs = sensorStore.prefs;
		if (prefs.getString(id, null) != null) {
			SharedPreferences.Editor editor = sensorStore.prefs.edit();
			editor.putInt(id + "-Switches", newValue);
			editor.commit();
		}
	}

	public int getRecordingInterval() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-RecordingInterval", 1);
	}

	public int getNightModeStartTime() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-NightModeStartTime", 0);
	}

	public int getNightModeEndTime() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-NightModeEndTime", 0);
	}

	public int getCustomAvrPowerTime() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-CustomAvrPowerTime", 1);
	}

	public void setCustomAvrPowerTime(int timeMs) {
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		String id = this.deviceId;
		SharedPreferences prefs = sensorStore.prefs;
		if (prefs.getString(id, null) != null) {
			SharedPreferences.Editor editor = sensorStore.prefs.edit();
			editor.putInt(id + "-CustomAvrPowerTime", timeMs);
			editor.commit();
		}
	}

	public int getFtpValue() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-FTPValue", 0);
	}

	public int getLanguage() {
		return SensorStore2.INSTANCE.prefs.getInt(this.deviceId + "-Language", 0);
	}

	public ComputerSetting buildComputerSetting() {
		ComputerSetting setting = new ComputerSetting();
		byte timeMode = 0;
		byte unitFlag = (SettingsStore.INSTANCE.getUnits() == 1) ? (byte) 1 : 0;
		boolean hasBleFormat = this.hasSwitch(64);
		// Bit 0 marks imperial units and bit 3 reflects switch 64.
		byte options = (byte) (unitFlag | (hasBleFormat ? (byte) 8 : 0));
		setting.apiFlags = 0x8B;
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		String deviceAddress = this.deviceId;
		int capabilityFlags = sensorStore.getCedsCharacteristics(deviceAddress);
		boolean hasBit4 = (capabilityFlags & 4) != 0;
		boolean hasBit8 = (capabilityFlags & 8) != 0;
		boolean hasBit20 = (capabilityFlags & 32) != 0;
		boolean isKnownType = TypeFlags.isKnownType(capabilityFlags);
		boolean hasBit80 = TypeFlags.isBit80Set(capabilityFlags);
		boolean hasBit100 = TypeFlags.isBit100Set(capabilityFlags);
		// apiFlags starts from a fixed base, and further bits are ORed in for each capability
		// combination found in the stored characteristics.
		if ((hasBit4 && hasBit8) || isKnownType) {
			setting.apiFlags |= 0x4000;
		}
		if (hasBit4 && hasBit20) {
			setting.apiFlags |= 0xA000;
		}
		if (hasBit80 || hasBit100) {
			setting.apiFlags |= 0x600;
			// The saved int is split into its low byte and its second byte. With the default
			// 0x1017F, option1 is 0x7F and option2 is 0x01.
			int saved = sensorStore.prefs.getInt(deviceAddress + "-ComputerSettingDisplay", 0x1017F);
			setting.option1 = (byte) saved;
			setting.option2 = (byte) (saved >> 8);
		}
		setting.mode = options;
		int nightModeStart = this.getNightModeStartTime();
		int nightModeEnd = this.getNightModeEndTime();
		// Switch 4096 replaces the stored night-mode times with today's sun times.
		if (this.hasSwitch(4096)) {
			int[] times = DeviceSettings.computeSunTimes();
			nightModeStart = times[0];
			nightModeEnd = times[1];
		}
		// HHmm values are split into hours and minutes: 2130 becomes 21 and 30.
		setting.trip0 = (byte) (nightModeStart / 100);
		setting.trip1 = (byte) (nightModeStart % 100);
		setting.trip2 = (byte) (nightModeEnd / 100);
		setting.trip3 = (byte) (nightModeEnd % 100);
		// The lighting time is sent only for devices without either of these two type bits; those
		// devices get 0.
		if (hasBit80 || hasBit100) {
			timeMode = 0;
		} else {
			timeMode = (byte) sensorStore.prefs.getInt(this.deviceId + "-NightModeLightingTime", 5);
		}
		setting.weight = timeMode;
		setting.height = sensorStore.prefs.getInt(this.deviceId + "-CustomAvrPowerTimeForCC", 5);
		setting.target = this.getFtpValue();
		return setting;
	}

	public ComputerSetting2 buildComputerSetting2() {
		SettingsStore settings = SettingsStore.INSTANCE;
		SensorStore2 sensorStore = SensorStore2.INSTANCE;
		long features = sensorStore.getFeatures(this.deviceId);
		int unit = settings.getUnits();
		ComputerSetting2 s = new ComputerSetting2();
		int capabilityFlags = sensorStore.getCedsCharacteristics(this.deviceId);

		// For this device type the base value is 7793, or 7803 if feature bit 1 is set. Bit 0x2000
		// is then added when feature bit 0 and switch 16384 are both set, so it can combine with
		// either base. Other devices get 0x801.
		if (TypeFlags.isBit40Set(capabilityFlags)) {
			s.shortSetting = 7793;
			if ((features & 0x02L) != 0) {
				s.shortSetting = 7803;
			}
			if ((features & 0x01L) != 0 && this.hasSwitch(16384)) {
				s.shortSetting |= 0x2000;
			}
		} else {
			s.shortSetting = 0x801;
		}
		s.byteSetting1 = (byte) this.getRecordingInterval();

		AutoLap autoLap = settings.getAutoLap();
		int bVal = 0;
		// Auto-lap modes 0, 1 and 2 map to 1, 2 and 3; a disabled auto-lap or any other mode gives
		// 0.
		if (autoLap.enabled) {
			if (autoLap.mode == 0) {
				bVal = 1;
			} else if (autoLap.mode == 1) {
				bVal = 2;
			} else if (autoLap.mode == 2) {
				bVal = 3;
			}
		}
		s.byteSetting2 = (byte) bVal;
		// These paired values, and the countdown and altitude pairs below, are provisional; the
		// unit branch further down overwrites them.
		s.intSetting2 = s.intSetting1 = autoLap.distance * 100;

		int autoLapTime = autoLap.time;
		// HHmm to seconds: 130 gives (1*60 + 30)*60 = 5400.
		s.intSetting3 = ((autoLapTime / 100) * 60 + autoLapTime % 100) * 60;

		double autoLapLatitude = autoLap.latitude;
		s.intSetting4 = Double.isNaN(autoLapLatitude) ? Integer.MAX_VALUE : (int) (autoLapLatitude * 10000000.0);

		double autoLapLongitude = autoLap.longitude;
		s.intSetting5 = !Double.isNaN(autoLapLongitude) ? (int) (autoLapLongitude * 10000000.0) : Integer.MAX_VALUE;

		Countdown countdown = settings.getCountdown();
		int cdVal = 0;
		if (countdown.enabled) {
			// The countdown mapping is not the same as the auto-lap one: mode 0 gives 2 and mode 1
			// gives 1.
			if (countdown.mode == 0) {
				cdVal = 2;
			} else if (countdown.mode == 1) {
				cdVal = 1;
			} else if (countdown.mode == 2) {
				cdVal = 3;
			}
		}
		s.byteSetting4 = (byte) cdVal;

		int cdTime = countdown.time;
		s.intSetting6 = ((cdTime / 100) * 60 + cdTime % 100) * 60;

		s.intSetting8 = s.intSetting7 = countdown.distance * 100;
		s.intSetting10 = s.intSetting9 = countdown.altitude;

		int targetAltitude = settings.getTargetAltitudeValue();
		s.intSetting11 = targetAltitude;
		s.intSetting12 = targetAltitude;

		int autoLapMeters = autoLap.distance * 100;
		int countdownMeters = countdown.distance * 100;
		int countdownMeters2 = countdown.altitude;

		// Distances are the stored value times 100. With auto-lap distance 5, imperial gives
		// intSetting1 = (int)(500 * 1.609344) = 804 and intSetting2 = 500, while metric gives 500
		// and (int)(500 * 0.6213712) = 310.
		if (unit == 1) {
			// Imperial input: derive the metric values
			s.intSetting1 = (int) (autoLapMeters * (double) 1.609344f);
			s.intSetting2 = autoLapMeters;
			s.intSetting7 = (int) (countdownMeters * (double) 1.609344f);
			s.intSetting8 = countdownMeters;
			s.intSetting9 = (int) (countdownMeters2 * (double) 0.3048f);
			s.intSetting10 = countdownMeters2;
			s.intSetting11 = (int) (targetAltitude * (double) 0.3048f);
			s.intSetting12 = targetAltitude;
		} else {
			// Metric input: derive the imperial values
			s.intSetting1 = autoLapMeters;
			s.intSetting2 = (int) (autoLapMeters * (double) 0.6213712f);
			s.intSetting7 = countdownMeters;
			s.intSetting8 = (int) (countdownMeters * (double) 0.6213712f);
			s.intSetting9 = countdownMeters2;
			s.intSetting10 = (int) (countdownMeters2 / (double) 0.3048f);
			s.intSetting11 = targetAltitude;
			s.intSetting12 = (int) (targetAltitude / (double) 0.3048f);
		}

		byte flags4 = 0;
		if (this.hasSwitch(128)) flags4 |= 1;
		if (this.hasSwitch(256)) flags4 |= 2;
		if (this.hasSwitch(512)) flags4 |= 4;
		s.byteSetting5 = flags4;

		byte flags5 = 0;
		if (this.hasSwitch(1024)) flags5 |= 1;
		s.byteSetting6 = flags5;

		s.byteSetting9 = (byte) this.getLanguage();
		s.byteSetting10 = (byte) (settings.prefs.getBoolean("preset_availability", false) ? 1 : 0);

		// At least three presets are required. For each one, left and top hold the scaled min and
		// max values, and fillAltitude adds metres and feet.
		RideMetrics[] presets = settings.getPresets();

		s.settingsGroupX.left = DeviceSettings.toMicroDegrees(presets[0].minValue);
		s.settingsGroupX.top = DeviceSettings.toMicroDegrees(presets[0].maxValue);
		DeviceSettings.fillAltitude(presets[0], s.settingsGroupX, unit);

		s.settingsGroupY.left = DeviceSettings.toMicroDegrees(presets[1].minValue);
		s.settingsGroupY.top = DeviceSettings.toMicroDegrees(presets[1].maxValue);
		DeviceSettings.fillAltitude(presets[1], s.settingsGroupY, unit);

		s.settingsGroupZ.left = DeviceSettings.toMicroDegrees(presets[2].minValue);
		s.settingsGroupZ.top = DeviceSettings.toMicroDegrees(presets[2].maxValue);
		DeviceSettings.fillAltitude(presets[2], s.settingsGroupZ, unit);

		s.byteSetting11 = (byte) (this.hasSwitch(8192) ? 1 : 0);
		s.byteSetting12 = (byte) (this.hasSwitch(2048) ? 1 : 0);

		double[] currentPosition = new double[3];
		RideState.INSTANCE.copyPosition(currentPosition);
		// Latitude and longitude are narrowed to float before scaling, and NaN becomes
		// Integer.MAX_VALUE. A NaN altitude is written as 0 m and 0 ft.
		int latCurrent = DeviceSettings.toMicroDegrees((float) currentPosition[0]);
		s.settingsGroupC.left = latCurrent;
		s.settingsGroupC.top = DeviceSettings.toMicroDegrees((float) currentPosition[1]);
		double currentAlt = currentPosition[2];
		if (Double.isNaN(currentAlt)) currentAlt = 0.0;
		s.settingsGroupC.right = (int) currentAlt;
		s.settingsGroupC.bottom = (int) (currentAlt / 0.3048f);

		return s;
	}

	public ExternalDisplaySetting buildExternalDisplaySetting() {
		ExternalDisplaySetting s = new ExternalDisplaySetting();
		SettingsStore settings = SettingsStore.INSTANCE;
		int unit = settings.getUnits();
		boolean imperialUnits = unit == 1;
		// Bit 5 is always set and bit 0 marks imperial units. Countdown and auto-lap codes take
		// bits 6–7 and 8–9, and switches 2048, 128, 256 and 512 set bits 10 to 13.
		short displayFlags = (short) ((short) 0 | 32);
		displayFlags |= imperialUnits ? 1 : 0;

		int countdownVal = 0;
		Countdown countdown = settings.getCountdown();
		if (countdown.enabled) {
			// Here countdown modes map 0, 1, 2 to 1, 2, 3, which differs from the mapping in
			// buildComputerSetting2.
			if (countdown.mode == 0) countdownVal = 1;
			else if (countdown.mode == 1) countdownVal = 2;
			else if (countdown.mode == 2) countdownVal = 3;
		}
		// Imperial units with countdown mode 1, auto-lap off and only switch 128 give 32 | 1 | (2
		// << 6) | 2048 = 2209.
		displayFlags |= (short) (countdownVal << 6);

		int autoLapVal = 0;
		AutoLap autoLap = settings.getAutoLap();
		if (autoLap.enabled) {
			if (autoLap.mode == 0) autoLapVal = 1;
			else if (autoLap.mode == 1) autoLapVal = 2;
			else if (autoLap.mode == 2) autoLapVal = 3;
		}
		displayFlags |= (short) (autoLapVal << 8);

		displayFlags |= (short) (this.hasSwitch(2048) ? 1024 : 0);
		displayFlags |= (short) (this.hasSwitch(128) ? 2048 : 0);
		displayFlags |= (short) (this.hasSwitch(256) ? 4096 : 0);
		displayFlags |= (short) (this.hasSwitch(512) ? 8192 : 0);

		s.features = 48;
		s.options = displayFlags;

		// The metric and imperial fields both take the same stored value, with no conversion.
		s.countdownDistanceMetric = settings.getCountdownDistance();
		s.countdownDistanceImperial = settings.getCountdownDistance();

		int countdownTime = settings.prefs.getInt("countdown_time", 1);
		// An absent countdown_time reads as 1, which converts to 60 seconds.
		int countdownTimeSec = ((countdownTime / 100) * 60 + countdownTime % 100) * 60;
		s.countdownTime = countdownTimeSec;

		s.countdownAltitudeMetric = settings.getCountdownAltitude();
		s.countdownAltitudeImperial = settings.getCountdownAltitude();

		int autoLapDistCm = settings.getAutoLapDistance();
		s.autoLapDistanceMetric = autoLapDistCm * 100;
		s.autoLapDistanceImperial = autoLapDistCm * 100;

		int autoLapTime = settings.getAutoLapTime();
		int autoLapTimeSec = ((autoLapTime / 100) * 60 + autoLapTime % 100) * 60;
		s.autoLapTime = autoLapTimeSec;

		return s;
	}

	@Override
	public void onServiceReady(CyclingService service) throws RemoteException {
		// Kind 0, as used by BaseController.sendDevice, goes to setLanguage. Kinds 1, 3 and 4 have
		// their own setters, and kind 2 or any other value falls to setDeviceName.
		switch (this.kind) {
		case 0:
			service.setLanguage(this.deviceId);
			break;
		case 1:
			service.setServerUrl(this.deviceId);
			break;
		case 3:
			service.setName(this.deviceId);
			break;
		case 4:
			service.setLabel(this.deviceId);
			break;
		default:
			service.setDeviceName(this.deviceId);
		}
	}
}
