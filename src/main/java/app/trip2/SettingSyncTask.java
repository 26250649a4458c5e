/*
 * Delivers one setting to the bound cycling service, with kind choosing which service call
 * receives the payload. Kind 1 rebuilds the service's whole configuration from stored preferences:
 * after resetAll and stopRide it sends the waypoint pages, course, security bits, lap and
 * countdown values, alert and route marks, device list, fixed flags and debug parameters. Kinds 2
 * to 7 cast the payload and apply it in one call. Every other kind, including the 0 used by the
 * shared instance, sends the enabled mail packages as the course.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;
import app.ble.SensorStore2;

import com.fenmeno.cycling.debug.type.DebugParams;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.LocationMark;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;
import java.util.HashSet;

public final class SettingSyncTask implements ServiceCallback {
    /**
     * Built with kind 0, so it takes the default branch. Its payload, which is not final, must
     * hold a MailAccountStore before the instance is queued.
     */
    public static final SettingSyncTask instance = new SettingSyncTask();
    public final int kind;
    public Object payload;

    public SettingSyncTask() {
        kind = 0;
    }

    /**
     * The payload type must match the kind: 1 BaseController, 2 ComputerSetting, 3 ComputerSetting2,
     * 4 ScreenSetting, 5 LapScreenSetting, 6 Waypoints, 7 Notifications, and any other kind
     * MailAccountStore. A mismatch throws ClassCastException only when the task runs, not when it
     * is built.
     */
    public SettingSyncTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onServiceReady(CyclingService service) throws RemoteException {
        switch (kind) {
            case 1:
                // Pushes the full stored configuration to the service
                service.resetAll();
                service.stopRide();
                RideState rideState = RideState.INSTANCE;
                rideState.isBluetoothAvailable();
                SettingsStore settings = SettingsStore.INSTANCE;
                int units = settings.getUnits();
                SensorStore2 sensorStore2 = SensorStore2.INSTANCE;
                // Uses SensorStore2's accessorySensors and sensorSets. This is the same call
                // ListSyncTask makes with lists supplied by a caller.
                service.setWaypointPages(units, sensorStore2.accessorySensors, sensorStore2.sensorSets);
                settings.prefs.getBoolean("incoming_call_alert", true);
                settings.prefs.getBoolean("battery_capacity_alert", true);
                settings.prefs.getInt("notification_value", 10);
                settings.prefs.getBoolean("sms_notification", true);
                settings.prefs.getBoolean("email_notification", true);
                settings.prefs.getInt("interval", 5);
                BaseController baseService = (BaseController) payload;
                // When the notification listener is not enabled for the payload's context, an
                // empty list is still sent in place of loadDefaults.
                service.setCourse(AndroidCompatHelper.isNotificationListenerEnabled(baseService.context) ? baseService.loadDefaults() : new ArrayList());
                // Bit 0: computer security, bit 1: sensor security
                int interval = 0;
                // If both keys are true, interval becomes 1 and then 1|2 = 3. Sensor only gives 2,
                // and neither gives 0. Both keys default to false when unset.
                if (settings.prefs.getBoolean("computer_security_availability", false)) {
                    interval = 1;
                }
                if (settings.prefs.getBoolean("sensor_security_availability", false)) {
                    interval |= 2;
                }
                service.setInterval(interval);
                service.setAutoLap(settings.getAutoLap());
                service.setCountdown(settings.getCountdown());
                service.setTargetAltitude(settings.getTargetAltitude());
                service.setVolume(settings.prefs.getInt("recording_interval", 1));
                ArrayList marks = new ArrayList();
                // The destination is optional: when no bytes are stored, or fromBytes yields null,
                // no goal mark is built.
                byte[] bytes = AndroidCompatHelper.loadBytesPref(settings.prefs, "destination_for_sc100b");
                LocationMark locationMark = null;
                Destination destination = bytes != null ? Destination.fromBytes(bytes) : null;
                if (destination != null) {
                    locationMark = new LocationMark();
                    locationMark.name = "goal";
                    locationMark.latitude = destination.latitude;
                    locationMark.longitude = destination.longitude;
                }
                // The goal mark, when present, always comes before the auto-lap mark, so the list
                // holds zero, one or two marks in that order. For example, a stored destination
                // with no auto-lap mark gives just [goal].
                if (locationMark != null) {
                    marks.add(locationMark);
                }
                LocationMark autoLapMark = settings.getAutoLapMark();
                if (autoLapMark != null) {
                    marks.add(autoLapMark);
                }
                service.setAlerts(marks);
                service.setRoutes(settings.getPresetMarks());
                service.setBacklight(rideState.preferences.getBoolean("altitude_availability", true));
                // Defaults to an empty set when nothing is stored. The copy into an ArrayList
                // follows HashSet iteration, so the device order is not fixed.
                HashSet changedDevices = (HashSet) sensorStore2.prefs.getStringSet("service_changed_devices", new HashSet());
                ArrayList devices = new ArrayList();
                devices.addAll(changedDevices);
                service.setFileList(devices);
                // Defaults to 0 when no value is stored.
                service.setStartTime(rideState.preferences.getLong("key_code", 0L));
                PushPreferences fieldWriter = PushPreferences.secondary;
                // The remaining flags come from PushPreferences.secondary, whose prefs must
                // already be assigned. setLocked, setSound and setGps get fixed values regardless
                // of what is stored.
                service.setLight(fieldWriter.prefs.getBoolean("interval_optimization_availability", false));
                service.setLocked(true);
                service.setSound(false);
                service.setGps(true);
                service.setWakeLock(fieldWriter.prefs.getBoolean("location_alert_availability", false));
                service.setDebugMode(fieldWriter.prefs.getBoolean("force_close_availability", true));
                // Debug flags come from the secondary PushPreferences's prefs, so its prefs must be
                // set before kind 1 runs. Every flag defaults to false except that `enabled` is
                // always false.
                DebugParams debugParams = new DebugParams();
                debugParams.enabled = false;
                debugParams.fakePa400b = fieldWriter.prefs.getBoolean("fake_pa400b_availability", false);
                debugParams.elapsedTime99990 = fieldWriter.prefs.getBoolean("elapsed_time_99990_availability", false);
                debugParams.distance99900 = fieldWriter.prefs.getBoolean("distance_999_00_availability", false);
                debugParams.maxTempTrip3 = fieldWriter.prefs.getBoolean("max_temp_trip_3_availability", false);
                debugParams.maxPairing2 = fieldWriter.prefs.getBoolean("max_pairing_2_availability", false);
                debugParams.fakeSuperSensor = fieldWriter.prefs.getBoolean("fake_super_sensor_availability", false);
                debugParams.fakeBatteryLow = fieldWriter.prefs.getBoolean("fake_battery_low_availability", false);
                debugParams.fakeClearBleCache = fieldWriter.prefs.getBoolean("fake_clear_ble_cache_availability", false);
                debugParams.summaryDataProtection = fieldWriter.prefs.getBoolean("summary_data_protection_availability", false);
                debugParams.endlessTripInfo = fieldWriter.prefs.getBoolean("endless_trip_info_availability", false);
                debugParams.stopAndGo = fieldWriter.prefs.getBoolean("stop_and_go_availability", false);
                // Reads the same key as fakePa400b, so the two fields always hold the same value.
                debugParams.fakePa400b2 = fieldWriter.prefs.getBoolean("fake_pa400b_availability", false);
                service.setDebugParams(debugParams);
                break;
            case 2:
                // Each of kinds 2 to 7 makes one service call with the cast payload; a null
                // payload passes the cast and is sent as null.
                service.applyComputerSetting((ComputerSetting) payload);
                break;
            case 3:
                service.applyComputerSetting2((ComputerSetting2) payload);
                break;
            case 4:
                service.applyScreen((ScreenSetting) payload);
                break;
            case 5:
                service.applyLapScreen((LapScreenSetting) payload);
                break;
            case 6:
                service.setWaypoints((Waypoints) payload);
                break;
            case 7:
                service.setNotifications((Notifications) payload);
                break;
            default:
                // Every kind not listed above lands here, including 0 from the shared instance.
                // The same notification-listener check as kind 1 chooses between the store's
                // enabled mail packages and an empty list.
                MailAccountStore store = (MailAccountStore) payload;
                ArrayList list;
                if (AndroidCompatHelper.isNotificationListenerEnabled(store.context)) {
                    list = store.getEnabledMailPackages();
                } else {
                    list = new ArrayList();
                }
                service.setCourse(list);
                break;
        }
    }
}
