/*
 * Keeps the app's view of one bike computer's settings and sensor registrations, and drives the
 * multi-step BLE exchanges that bring the computer and the app into line. Each operation creates a
 * BroadcastWaiter tagged TAG and adds listeners for the GATT result broadcasts. It then issues one
 * read or write through bleManager and lets each acknowledgement trigger the next request, until a
 * state object broadcasts the outcome and unregisters the waiter. syncSensors reads the setting,
 * status bytes and sensor list into computerSetting, lastData and ccSensors, and compares
 * ccSensors with appSensors. When they differ it starts applySensorSettings, which unregisters and
 * then registers sensors one at a time. The listeners and callers share these fields, and the
 * setting and list updates are made under this object's lock.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.ble.GattManager;
import app.sensor.ByteQuad;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.BleConstants.Uuids;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.debug.DebugLog;
import com.fenmeno.cycling.debug.type.DebugParams;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TripCC;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.BroadcastWaiter;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class CC_CommonHandler {
    /**
     * Tag given to every BroadcastWaiter created in this file and to the constructor's
     * unregisterAll call.
     */
    static final String TAG = CC_CommonHandler.class.getSimpleName();

    /**
     * Outcome holder for the sensor sync driven by CC_CommonHandler$16; sensors starts null and is
     * filled on the first SETTING acknowledgement. Both succeed and fail broadcast
     * SENSOR_SYNC_FINISHED with status 0, the device address and the handler's characteristics,
     * then unregister the waiter so no later broadcast reaches the listener.
     */
    final class SyncResult {
        final BroadcastWaiter waiter;
        public ArrayList<Sensor> sensors;

        SyncResult(BroadcastWaiter waiter) {
            this.waiter = waiter;
        }

        private void broadcastResult() {
            Intent intent = new Intent(Actions.SENSOR_SYNC_FINISHED);
            intent.putExtra("status", 0);
            intent.putExtra("address", deviceAddress);
            intent.putExtra("CEDSCharacteristics", characteristics);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public final void succeed() {
            broadcastResult();
            waiter.unregister();
        }

        public final void fail() {
            broadcastResult();
            waiter.unregister();
        }
    }
    /**
     * Progress of applySensorSettings. sensors is a working copy of ccSensors that each
     * acknowledged register or unregister updates, and sensor is the entry whose write is in
     * flight, so the listener knows what to add or remove. sentOnce separates the first COMMIT
     * acknowledgement from the closing one. characteristics is the bitmask given to
     * applySensorSettings, sent out with the result.
     */
    final class SensorSyncState {
        final int characteristics;
        final BroadcastWaiter waiter;
        public ArrayList<Sensor> sensors;
        public Sensor sensor;
        public boolean sentOnce;

        SensorSyncState(BroadcastWaiter waiter, int characteristics) {
            this.waiter = waiter;
            this.characteristics = characteristics;
        }

        private void broadcastResult() {
            // The working list becomes ccSensors on failure as well as on success, so ccSensors
            // then holds exactly the changes the computer acknowledged so far.
            ccSensors = sensors;
            Intent intent = new Intent(Actions.SENSOR_SYNC_FINISHED);
            intent.putExtra("status", 0);
            intent.putExtra("address", deviceAddress);
            intent.putExtra("CEDSCharacteristics", characteristics);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public final void succeed() {
            broadcastResult();
            waiter.unregister();
        }

        // Unregisters the first sensor of ccOnlySensors, else registers the first of diffSensors, else finishes
        public final void process(String address, ArrayList<Sensor> diffSensors, ArrayList<Sensor> ccOnlySensors) {
            // Filtering runs on every call, so app sensors of a type outside the computer's range
            // are dropped before they can be registered. It uses the handler's characteristics
            // field, not this state's copy.
            filterByUnits(diffSensors, CC_CommonHandler.this.characteristics);
            if (!ccOnlySensors.isEmpty()) {
                // sensor is set before the entry leaves the list, so the UNREGISTER_SENSOR
                // acknowledgement can find it in sensors by name and drop it.
                sensor = ccOnlySensors.get(0);
                Sensor removed = ccOnlySensors.get(0);
                ccOnlySensors.remove(0);
                new StringBuilder("unregisterSensor ").append(removed.name);
                new StringBuilder("unregisterSensor ").append(removed.name).append("").append(removed.identity.quadByteA).append("")
                        .append(removed.identity.quadByteB).append("").append(removed.identity.quadByteC).append("").append(removed.identity.quadByteD);
                if (!bleManager.writeCharacteristic(address, Uuids.Computer.UNREGISTER_SENSOR, toSensorBytes(removed.name, removed.identity))) {
                    fail();
                }
            } else if (!diffSensors.isEmpty()) {
                // registerSensor removes this same first entry and writes it, so sensor has to be
                // taken first or the REGISTER_SENSOR handler would record a different one.
                sensor = diffSensors.get(0);
                if (!registerSensor(address, diffSensors)) {
                    fail();
                }
            } else {
                succeed();
            }
        }

        public final void fail() {
            broadcastResult();
            waiter.unregister();
        }
    }
    /**
     * Collects what syncSensors reads: setting from COMPUTER_SETTING_RECEIVED, firstValue and
     * secondValue from the SETTING and File.STATUS reads, and sensors from SENSOR_RECEIVED.
     * flagSet, status, retries and finished track the FLAG_SET_RECEIVED wait. sensorIndex holds
     * the last sensor index seen and is set to 255 before each listing, so an index of 0 still
     * counts as new.
     */
    final class SettingSyncState {
        final int characteristics;
        final CC_CommonHandler.ResultCallback callback;
        final BroadcastWaiter waiter;
        final String address;
        public ComputerSetting setting;
        public byte[] firstValue;
        public byte[] secondValue;
        public ArrayList<Sensor> sensors;
        public int flagSet;
        public int status;
        public boolean finished;
        public int retries;
        public int sensorIndex;

        SettingSyncState(int characteristics, ResultCallback callback, BroadcastWaiter waiter, String address) {
            this.characteristics = characteristics;
            this.callback = callback;
            this.waiter = waiter;
            this.address = address;
            this.sensors = new ArrayList<>();
        }

        public final void finish() {
            // On a commit computer whose flagSet has bit 3 (value 8), the local time-zone offset
            // is written to SETTING2 before the results are handed on. If that write is refused,
            // the whole sync reports failure instead.
            if ((characteristics & DeviceKeys.ComputerId.USES_COMMIT) != 0 && (flagSet & 8) != 0) {
                ComputerSetting2 timeSetting;
                timeSetting = new ComputerSetting2();
                timeSetting.shortSetting = 256;
                // The offset is counted in quarter hours. UTC+9 gives 32,400,000 ms / 900,000 =
                // 36, and UTC-3:30 gives -14. Real offsets of up to 14 hours give at most 56 in
                // size, which fits the byte.
                timeSetting.byteSetting8 = (byte)(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 15));//15分
                new StringBuilder("time zone offset ").append(timeSetting.byteSetting8);
                if (!bleManager.writeNoResponse(address, Uuids.Computer.SETTING2, timeSetting)) {
                    fail();
                    return;
                }
            }
            // The data handed on is secondValue, the File.STATUS bytes, which syncCallback reads
            // as a file count. sensors already includes everything collected by SENSOR_RECEIVED.
            callback.onResult(setting, secondValue, sensors);
            waiter.unregister();
        }

        // A failure hands on no setting, data or sensors, so nothing partly read replaces what
        // is known.
        public final void fail() {
            callback.onResult(null, null, null);
            waiter.unregister();
        }
    }
    /**
     * Collects trips while CC_CommonHandler$5 and $6 step through the computer's files with
     * File.LIST and File.INFO. lastIndex is the index of the last trip added and is used to skip a
     * repeated index.
     */
    final class TripCollector {
        final BroadcastWaiter waiter;
        public int lastIndex;
        public ArrayList<TripCC> trips;

        TripCollector(BroadcastWaiter waiter) {
            this.waiter = waiter;
            this.trips = new ArrayList<>();
        }

        /**
         * Ends an interrupted collection with a null list, which a receiver can tell apart from a
         * completed run that sends the collected list, even an empty one.
         */
        public final void finish() {
            broadcastTrips((ArrayList<TripCC>)null);
            waiter.unregister();
        }

        final void broadcastTrips(ArrayList<TripCC> trips) {
            Intent intent = new Intent(Actions.TRIPS_RECEIVED);
            intent.putParcelableArrayListExtra("", trips);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /**
         * Only trips with attribute bit 2 (value 4) are checked. Such a trip is a duplicate when a
         * collected trip also has that bit and all six record keys are equal. A trip without the
         * bit is always new, even if it is identical to one already held.
         */
        final boolean isNew(TripCC trip) {
            if ((trip.attributes & 4) != 0) {
                Iterator<TripCC> it = this.trips.iterator();

                while (it.hasNext()) {
                    TripCC t = it.next();
                    if ((t.attributes & 4) != 0) {
                        if (t.recordKey1 == trip.recordKey1 &&
                                t.recordKey2 == trip.recordKey2 &&
                                t.recordKey3 == trip.recordKey3 &&
                                t.recordKey4 == trip.recordKey4 &&
                                t.recordKey5 == trip.recordKey5 &&
                                t.recordKey6 == trip.recordKey6) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }
    /**
     * State for registering a list of sensors in CC_CommonHandler$2. notified separates the first
     * COMMIT acknowledgement from the final one, and the outcome goes out as SENSORS_REGISTERED
     * with status 0 or -1.
     */
    final class ListResult {
        final BroadcastWaiter waiter;
        public ArrayList<Sensor> sensors;
        public boolean notified;

        ListResult(BroadcastWaiter waiter) {
            this.waiter = waiter;
        }

        private void broadcastStatus(int status) {
            Intent intent = new Intent(Actions.SENSORS_REGISTERED);
            intent.putExtra("status", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public final void succeed() {
            broadcastStatus(0);
            waiter.unregister();
        }

        public final void fail() {
            broadcastStatus(-1);
            waiter.unregister();
        }
    }
    /**
     * State for removing one sensor through CC_CommonHandler$8 and $9; notified records that a
     * COMMIT has already been acknowledged once.
     */
    final class SensorUpdate {
        final Sensor sensor;
        final BroadcastWaiter waiter;
        public boolean notified;

        SensorUpdate(Sensor sensor, BroadcastWaiter waiter) {
            this.sensor = sensor;
            this.waiter = waiter;
        }

        private void broadcastStatus(int status) {
            Intent intent = new Intent(Actions.SENSOR_UPDATED);
            intent.putExtra("status", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public final void succeed() {
            // Success drops the first ccSensors entry with this sensor's exact name, so the local
            // list matches the computer; any later entry with the same name stays.
            ArrayList<Sensor> sensors = ccSensors;
            for (int i = 0; i < sensors.size(); i++) {
                Sensor sensor = sensors.get(i);
                if (this.sensor.name.equals(sensor.name)) {
                    sensors.remove(i);
                    break;
                }
            }
            broadcastStatus(0);
            waiter.unregister();
        }

        public final void fail() {
            broadcastStatus(-1);
            waiter.unregister();
        }
    }
    /**
     * Outcome of a File.RESET write. Success is sent by CC_CommonHandler$7 calling
     * broadcastStatus(0) directly, and failure goes through fail with -1.
     */
    final class ResetCallback {
        final BroadcastWaiter waiter;

        ResetCallback(BroadcastWaiter waiter) {
            this.waiter = waiter;
        }

        public final void fail() {
            broadcastStatus(-1);
            waiter.unregister();
        }

        final void broadcastStatus(int status) {
            Intent intent = new Intent(Actions.RESET_RESULT);
            intent.putExtra("status", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    /**
     * Forwards a setting read, handled in CC_CommonHandler$3, as COMPUTER_SETTING_RESULT. finish()
     * with no argument sends a null setting, and both forms unregister the waiter afterwards.
     */
    final class SettingNotifier {
        final BroadcastWaiter waiter;

        SettingNotifier(BroadcastWaiter waiter) {
            this.waiter = waiter;
        }

        private void broadcast(ComputerSetting setting) {
            Intent intent = new Intent(Actions.COMPUTER_SETTING_RESULT);
            intent.putExtra("computerSetting", (Parcelable) setting);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            new BroadcastWaiter(context, TAG);
        }

        public final void finish() {
            broadcast(null);
            waiter.unregister();
        }

        public final void finish(ComputerSetting setting) {
            broadcast(setting);
            waiter.unregister();
        }
    }

    /**
     * Chooses which side's Sensor findMatchingSensors adds to its result when a same-named pair
     * differs.
     */
    enum Type {
        CC,//自転車コンピュータが保持しているデータ
        App//アプリが保持しているデータ
    }

    /**
     * Shared instance that the constructor and reset use as the starting computerSetting.
     */
    private static final ComputerSetting DEFAULT_SETTING = new ComputerSetting();

    public CC_CommonHandler(Context context, GattManager bleManager) {
        this.context = context;
        this.bleManager = bleManager;
        this.computerSetting = DEFAULT_SETTING;
        // Calls BroadcastWaiter.unregisterAll with TAG, the same tag every waiter made here
        // carries, before any operation registers new ones.
        BroadcastWaiter.unregisterAll(this.context, TAG);
    }

    // Parses two hex digits into a byte
    private static byte parseAddress(String address) {
        byte[] digits = new byte[2];
        // Only the first two characters are read; a shorter string throws
        // StringIndexOutOfBoundsException. Only 0–9 and uppercase A–F are recognised, and any
        // other character, lowercase included, leaves that nibble at 0. So "3F" gives 0x3F, but
        // "3f" gives 0x30.
        for (int i = 0; i < 2; i++) {
            char ch = address.charAt(i);
            if (ch >= '0' && ch <= '9') {
                ch -= '0';
                digits[i] = (byte)ch;
            } else if (ch >= 'A' && ch <= 'F') {
                ch -= 'A';
                digits[i] = (byte)(ch + 10);
            }
        }
        // The shift and OR happen in int and the cast keeps the low 8 bits, so "FF" becomes
        // (byte)0xFF, which is -1.
        return (byte)(digits[0] << 4 | digits[1]);
    }

    private ArrayList<Sensor> findSensors(Type type, boolean ignoreLabel, boolean ignoreUnit) {
        return findMatchingSensors(type, ignoreLabel, ignoreUnit, false);
    }

    // Removes sensors whose type is outside the range supported by the computer
    static void filterByUnits(ArrayList<Sensor> sensors, int unit) {
        boolean extended = (unit & DeviceKeys.ComputerId.EXTENDED_SENSOR_TYPES) != 0;
        boolean limited = (unit & DeviceKeys.ComputerId.LIMITED_SENSOR_TYPES) != 0;

        // The LIMITED bit wins over the EXTENDED bit: with both set the limit is 5, with only
        // EXTENDED it is 7, and with neither it is 6.
        int maxUnits = limited ? 5 : extended ? 7 : 6;

        Iterator<Sensor> it = sensors.iterator();
        while (it.hasNext()) {
            Sensor sensor = it.next();
            ByteQuad stats = sensor.identity;
            // Keeps sensors whose quadByteB lies in 1..maxUnits. quadByteB is a byte, so raw
            // values 128–255 read as negative and are removed too. Removal goes through the
            // iterator, because removing from the list during the loop would throw
            // ConcurrentModificationException.
            if (stats.quadByteB <= 0 || stats.quadByteB > maxUnits) it.remove();
        }
    }

    /**
     * Builds the 10-byte sensor record written to UNREGISTER_SENSOR. Bytes 0–5 come from the first
     * six pieces that MessageFormat parses out of the given string (callers pass the sensor name),
     * each turned into a byte by parseAddress. Bytes 6–9 are quadByteA to quadByteD. If parsing
     * throws ParseException, the first six bytes are zero and the identity bytes are still filled
     * in.
     */
    static byte[] toSensorBytes(String address, ByteQuad sensorTypes) {
        byte[] arg = new byte[10];
        MessageFormat format;
        format = new MessageFormat("");
        Object[] obj;
        try {
            obj = format.parse(address);
            for (int i = 0; i < 6; i++) arg[i] = parseAddress((String)obj[i]);
        }
        catch (ParseException ex) {
            for (int i = 0; i < 6; i++) arg[i] = 0;
        }
        arg[6] = sensorTypes.quadByteA;
        arg[7] = sensorTypes.quadByteB;
        arg[8] = sensorTypes.quadByteC;
        arg[9] = sensorTypes.quadByteD;
        return arg;
    }

    public final ComputerSetting getComputerSetting() {
        ComputerSetting computerSetting = null;
        if (this.computerSetting != null) {
            // Returns a clone of the held setting with apiFlags replaced by 6144 (0x1800, bits 11
            // and 12). Those are the bits setComputerSetting uses to copy kilometer and mile. The
            // result is null only when no setting is held.
            computerSetting = (ComputerSetting) this.computerSetting.clone();
            computerSetting.apiFlags = 6144;
        }
        return computerSetting;
    }

    /**
     * Lists the CC sensors whose name no app sensor shares, compared exactly with String.equals.
     * systemUnit 0 keeps all of them, and any other value keeps only those whose quadByteC equals
     * it. For example, syncSensors passes 2 to get the CC-only sensors with quadByteC 2.
     */
    public final ArrayList<Sensor> getSensorsForUnit(int systemUnit) {
        ArrayList<Sensor> sensors = new ArrayList<Sensor>();
        ArrayList<Sensor> ccSensors = this.ccSensors;
        Iterator<Sensor> it = ccSensors.iterator();
        while (it.hasNext()) {
            Sensor ccS = it.next();
            boolean found;
            found = false;
            Iterator<Sensor> appit = appSensors.iterator();
            while (appit.hasNext()) {
                Sensor appS = appit.next();
                if (appS.name.equals(ccS.name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (systemUnit == 0) {
                    sensors.add(ccS);
                } else {
                    if (ccS.identity.quadByteC == systemUnit) {
                        sensors.add(ccS);
                    }
                }
            }
        }
        return sensors;
    }

    /**
     * Checks every app/CC pair that shares a name and, if the pair differs, adds its CC or App
     * sensor according to type. type, interval, battery and status are compared, plus settings
     * when both types have bit 0x20. Each pair is checked separately, so repeated names can add
     * one sensor more than once.
     */
    public final ArrayList<Sensor> findMatchingSensors(Type type, boolean ignoreLabel, boolean ignoreUnit, boolean log) {
        ArrayList<Sensor> diff = new ArrayList<Sensor>();
        ArrayList<Sensor> appSensors = this.appSensors;
        for (Sensor appSensor : appSensors) {
            for (Sensor ccSensor : ccSensors) {
                if (appSensor.name.equals(ccSensor.name)) {
                    boolean same = true;
                    if (log) new StringBuilder("address ").append(ccSensor.name).append(" CC App");
                    if (ccSensor.type != appSensor.type) {
                        if (log) new StringBuilder("").append(ccSensor.type).append(" ").append(appSensor.type);
                        same = false;
                    }
                    if (ccSensor.interval != appSensor.interval) {
                        if (log) new StringBuilder("").append(ccSensor.interval).append(" ").append(appSensor.interval);
                        same = false;
                    }
                    if (ccSensor.battery != appSensor.battery) {
                        if (log) new StringBuilder(" WheelLengthが違う ").append(ccSensor.battery).append(" ").append(appSensor.battery);
                        same = false;
                    }
                    if (ccSensor.status != appSensor.status) {
                        if (log) new StringBuilder("").append(ccSensor.status).append(" ").append(appSensor.status);
                        same = false;
                    }
                    if ((ccSensor.type & appSensor.type & 0x20) != 0) {
                        if (!ccSensor.settings.equals(appSensor.settings)) {
                            if (log) new StringBuilder(" Di2Settingが違う ").append(ccSensor.settings.blockByteB).append(" ").append(appSensor.settings.blockByteB);
                            same = false;
                        }
                    }
                    // ignoreLabel cancels only the field comparisons above; the identity check
                    // that follows can still mark the pair as different.
                    if (ignoreLabel) same = true;
                    ByteQuad stats = appSensor.identity;
                    // quadByteA to quadByteC must always match, and quadByteD counts only without
                    // ignoreUnit. Example: for two sensors with equal fields and quadByteD 3 and
                    // 4, the pair differs when ignoreUnit is false and stays the same when it is
                    // true.
                    if (ccSensor.identity.quadByteA != stats.quadByteA ||
                        ccSensor.identity.quadByteB != stats.quadByteB ||
                        ccSensor.identity.quadByteC != stats.quadByteC ||
                        (!ignoreUnit && ccSensor.identity.quadByteD != stats.quadByteD)) {
                        if (log) new StringBuilder("").append(ccSensor.identity.quadByteA).append(" ").append(stats.quadByteA).append("")
                                .append(ccSensor.identity.quadByteB).append(" ").append(stats.quadByteB).append("")
                                .append(ccSensor.identity.quadByteC).append(" ").append(stats.quadByteC).append("")
                                .append(ccSensor.identity.quadByteD).append(" ").append(stats.quadByteD);
                        same = false;
                    } else if (ignoreUnit && ccSensor.identity.quadByteD != stats.quadByteD) {
                        if (log) new StringBuilder(" Labelが違う（無視） m ").append(ccSensor.identity.quadByteA).append(" ").append(appSensor.identity.quadByteA).append("")
                                .append(ccSensor.identity.quadByteB).append(" ").append(appSensor.identity.quadByteB).append("")
                                .append(ccSensor.identity.quadByteC).append(" ").append(appSensor.identity.quadByteC).append("")
                                .append(ccSensor.identity.quadByteD).append(" ").append(appSensor.identity.quadByteD);
                    }
                    if (!same) {
                        if (type == Type.CC) {
                            diff.add(ccSensor);
                        } else if (type == Type.App) {
                            diff.add(appSensor);
                        }
                    }
                }
            }
        }
        return diff;
    }

    //自転車コンピュータにない（CC not registered）
    public final ArrayList<Sensor> getMissingSensors(boolean imperialUnit) {
        ArrayList<Sensor> missing = new ArrayList<Sensor>();
        ArrayList<Sensor> appSensors = this.appSensors;
        Iterator<Sensor> it = appSensors.iterator();

        while (it.hasNext()) {
            Sensor appS = it.next();
            // Without imperialUnit, app sensors with quadByteB 7 are skipped, in line with
            // filterByUnits, which allows 7 only with the EXTENDED bit. Both callers pass that bit
            // here.
            if (imperialUnit || appS.identity.quadByteB != 7) {
                boolean found = false;
                for (Sensor ccS : ccSensors) {
                    if (appS.name.equals(ccS.name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    missing.add(appS);
                }
            }
        }
        return missing;
    }

    public final void setUnitMode(int units, String action, int systemUnit, boolean useSetting) {
        if (computerSetting != null) {
            ComputerSetting newSetting;
            // Changes only the units bit on a clone of the held setting: units 0 clears mode bit 0
            // and any other value sets it. Bits 11–12 (0x1800) are cleared so setComputerSetting
            // skips kilometer and mile, and bit 0 is set so it copies mode bit 0. Any other flag
            // bits the clone carries copy their fields across as well.
            newSetting = (ComputerSetting)computerSetting.clone();
            if (units == 0) {
                newSetting.mode &= ~1;
            } else {
                newSetting.mode |= 1;
            }
            newSetting.apiFlags &= ~0x1800;
            newSetting.apiFlags |= 1;
            setComputerSetting(newSetting, action, systemUnit, useSetting);
        } else if (action != null) {
            Intent intent = new Intent(action);
            intent.putExtra("status", -1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * systemUnit is a characteristics bitmask here, as syncSensors passes its characteristics: the
     * READ_ONLY, CHECK_LABEL, EXTENDED_SENSOR_TYPES and USES_COMMIT bits are read from it.
     * useSetting decides whether the held setting is broadcast and written before the sensor queue
     * starts.
     */
    final void applySensorSettings(int systemUnit, boolean useSetting) {
        int units = systemUnit;
        boolean useSetting1 = (systemUnit & DeviceKeys.ComputerId.READ_ONLY) != 0;
        boolean systemUnit1 = (systemUnit & DeviceKeys.ComputerId.CHECK_LABEL) != 0;
        boolean imperial = (units & DeviceKeys.ComputerId.EXTENDED_SENSOR_TYPES) != 0;
        // Differences in quadByteD are ignored only on READ_ONLY computers without CHECK_LABEL.
        boolean ignoreLabel2 = useSetting1 && !systemUnit1;

        ArrayList<Sensor> missingSensors = getMissingSensors(imperial);
        ArrayList<Sensor> differenceSensors = findSensors(Type.App, false, ignoreLabel2);
        // missingSensors becomes the queue of app sensors to register: those the computer lacks,
        // plus the app's version of each same-named pair that differs.
        missingSensors.addAll(differenceSensors);

        ArrayList<Sensor> matchedSensors = new ArrayList<Sensor>();
        // Any CC sensor that shares all four identity bytes with a sensor about to be registered
        // is queued for unregistering as well.
        for (Sensor sensor : missingSensors) {
            for (Sensor ccSensor : ccSensors) {
                if (ccSensor.identity.quadByteA == sensor.identity.quadByteA &&
                        ccSensor.identity.quadByteB == sensor.identity.quadByteB &&
                        ccSensor.identity.quadByteC == sensor.identity.quadByteC &&
                        ccSensor.identity.quadByteD == sensor.identity.quadByteD) {
                    matchedSensors.add(ccSensor);
                }
            }
        }

        // Unregister queue: CC sensors the app lacks, then the CC version of each differing pair
        // (field differences ignored), then the identity matches above. Entries can repeat, and a
        // repeated entry is unregistered again.
        ArrayList<Sensor> unregisteredSensors = getSensorsForUnit(0);
        unregisteredSensors.addAll(findSensors(Type.CC, true, ignoreLabel2));
        unregisteredSensors.addAll(matchedSensors);

        // currentUnits replaces mode bit 0 further down. For example, mode 0x05 with defaultUnits
        // 0 becomes 0x04.
        int currentUnits = defaultUnits;
        // On commit computers a COMMIT write is sent instead of the SETTING write, and the
        // finished pass ends with one more COMMIT.
        boolean unitsOnly = (systemUnit & DeviceKeys.ComputerId.USES_COMMIT) != 0;

        BroadcastWaiter waiter = new BroadcastWaiter(context, TAG);
        Intent intent = new Intent(Actions.SENSOR_SYNC_STARTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        final SensorSyncState state = new SensorSyncState(waiter, systemUnit);
        state.sensors = new ArrayList<Sensor>(ccSensors);
        final String address = this.deviceAddress;
        // Failing here still broadcasts SENSOR_SYNC_FINISHED, which matches the
        // SENSOR_SYNC_STARTED just sent.
        if (address == null) {
            state.fail();
            return;
        }

        // Each write acknowledgement for this address triggers the next step, and a nonzero status
        // fails. Example on a commit computer with one sensor to drop and one to add: COMMIT ack,
        // unregister A, its ack, register B, its ack, a second COMMIT, and its ack finds sentOnce
        // set and succeeds. Without commit, the SETTING acknowledgement starts the same queue and
        // the last register or unregister ends it.
        waiter.addListener(Actions.CHARACTERISTIC_WRITE, new BroadcastWaiter.Listener() {
            public final void onReceive(Context context, Intent intent) {
                String addr = intent.getStringExtra("address");
                UUID uuid = (UUID) intent.getSerializableExtra("uuid");
                int st = intent.getIntExtra("status", -1);
                if (addr.equals(address)) {
                    if (uuid.equals(Uuids.Computer.SETTING)) {
                        if (st != 0) {
                            state.fail();
                            return;
                        }
                        state.process(address, missingSensors, unregisteredSensors);
                    } else if (uuid.equals(Uuids.Computer.COMMIT)) {
                        if (st != 0) {
                            state.fail();
                            return;
                        }
                        if (state.sentOnce) {
                            state.succeed();
                            return;
                        }
                        state.sentOnce = true;
                        state.process(address, missingSensors, unregisteredSensors);
                    } else if (uuid.equals(Uuids.Computer.REGISTER_SENSOR)) {
                        if (st != 0) {
                            state.fail();
                            return;
                        }
                        int i = -1;
                        // The registered sensor replaces the entry with the same name in the
                        // working list, or is appended if no entry has that name.
                        for (int j = 0; j < state.sensors.size(); j++) {
                            if (state.sensor.name.equals(state.sensors.get(j).name)) {
                                i = j;
                                break;
                            }
                        }
                        if (i >= 0) {
                            state.sensors.set(i, state.sensor);
                        } else {
                            state.sensors.add(state.sensor);
                        }
                        // Registering starts only after the unregister queue is empty, so an empty
                        // missingSensors means the pass is done. Commit computers then get a
                        // closing COMMIT, and the others succeed at once.
                        if (missingSensors.isEmpty()) {
                            if (unitsOnly) {
                                if (!bleManager.writeCharacteristic(address, Uuids.Computer.COMMIT, new byte[]{})) {
                                    state.fail();
                                }
                            } else {
                                state.succeed();
                            }
                        } else {
                            state.sensor = missingSensors.get(0);
                            if (!registerSensor(address, missingSensors)) {
                                state.fail();
                            }
                        }
                    } else if (uuid.equals(Uuids.Computer.UNREGISTER_SENSOR)) {
                        if (st != 0) {
                            state.fail();
                            return;
                        }
                        for (int j = 0; j < state.sensors.size(); j++) {
                            if (state.sensor.name.equals(state.sensors.get(j).name)) {
                                state.sensors.remove(j);
                                break;
                            }
                        }
                        // The remaining unregister entries are drained before any registration
                        // starts.
                        if (!unregisteredSensors.isEmpty()) {
                            state.sensor = unregisteredSensors.get(0);
                            Sensor sensor = unregisteredSensors.get(0);
                            unregisteredSensors.remove(0);
                            new StringBuilder("unregisterSensor ").append(sensor.name);
                            new StringBuilder("unregisterSensor ").append(sensor.name).append("").append(sensor.identity.quadByteA).append("")
                                    .append(sensor.identity.quadByteB).append("").append(sensor.identity.quadByteC).append("").append(sensor.identity.quadByteD);
                            byte[] bytes = toSensorBytes(sensor.name, sensor.identity);
                            if (!bleManager.writeCharacteristic(address, Uuids.Computer.UNREGISTER_SENSOR, bytes)) {
                                state.fail();
                            }
                        } else if (missingSensors.isEmpty()) {
                            if (unitsOnly) {
                                if (!bleManager.writeCharacteristic(address, Uuids.Computer.COMMIT, new byte[]{})) {
                                    state.fail();
                                }
                            } else {
                                state.succeed();
                            }
                        } else {
                            state.sensor = missingSensors.get(0);
                            if (!registerSensor(address, missingSensors)) {
                                state.fail();
                            }
                        }
                    }
                }
            }
        });
        // Listeners are registered before the first write so that no acknowledgement can arrive
        // unheard.
        waiter.register();
        // The held setting is read and changed under the lock shared with setComputerSetting and
        // syncSensors.
        synchronized (this) {
            ComputerSetting setting = this.computerSetting;
            if (setting == null) {
                state.fail();
            } else {
                // With useSetting, the changed setting is broadcast as COMPUTER_SETTING_CHANGED
                // and written to SETTING, or COMMIT on commit computers, and its acknowledgement
                // starts the queue. Without it, only READ_ONLY computers get the units bit
                // changed, in memory only. Commit computers then send COMMIT, and others start the
                // queue at once.
                if (useSetting) {
                    new StringBuilder("setComputerSettingX ")
                            .append(String.format("Flags %04x ", Integer.valueOf(setting.apiFlags)))
                            .append(String.format("FlagSet %02x", Byte.valueOf(setting.mode)));
                    setting.mode = (byte)(setting.mode & 0xfe | currentUnits);
                    Intent comSetintent = new Intent(Actions.COMPUTER_SETTING_CHANGED);
                    comSetintent.putExtra("computerSetting", (Parcelable)setting);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(comSetintent);
                    new StringBuilder("setComputerSetting0 ")
                            .append(String.format("Flags %04x ", Integer.valueOf(setting.apiFlags)))
                            .append(String.format("FlagSet %02x", Byte.valueOf(setting.mode)));
                    if (unitsOnly) {
                        if (!this.bleManager.writeCharacteristic(address, Uuids.Computer.COMMIT, new byte[]{})) {
                            state.fail();
                        }
                    } else if (!this.bleManager.writeCharacteristic(address, Uuids.Computer.SETTING, setting)) {
                        state.fail();
                    }
                } else {
                    if (useSetting1) {
                        setting.mode = (byte)(setting.mode & 0xfe | currentUnits);
                    }
                    if (unitsOnly) {
                        if (!bleManager.writeCharacteristic(address, Uuids.Computer.COMMIT, new byte[]{})) {
                            state.fail();
                        }
                    } else {
                        state.process(address, missingSensors, unregisteredSensors);
                    }
                }
            }
        }
    }

    /**
     * Merges the fields marked in setting's apiFlags into the held computerSetting. With
     * sensorReset it also broadcasts setting and writes it to SETTING. action, if not null, gets
     * status 0 or -1 with the address and characteristics: after the write is acknowledged or
     * refused, or straight after the merge when sensorReset is false.
     */
    final void setComputerSetting(ComputerSetting setting, String action, int characteristics, boolean sensorReset) {
        new StringBuilder("setComputerSetting ")
                .append(String.format("Flags %04x ", Integer.valueOf(setting.apiFlags)))
                .append(String.format("FlagSet %02x", Byte.valueOf(setting.mode)));
        final String address = this.deviceAddress;
        final boolean sensorFiltered = (characteristics & DeviceKeys.ComputerId.USES_COMMIT) != 0;
        final BroadcastWaiter waiter = new BroadcastWaiter(context, TAG);
        // Local outcome helper: both outcomes unregister the waiter, and a null action only skips
        // the broadcast.
        final class Completion {
            private void broadcastStatus(int status) {
                if (action != null) {
                    Intent intent = new Intent(action);
                    intent.putExtra("status", status);
                    intent.putExtra("address", address);
                    intent.putExtra("CEDSCharacteristics", characteristics);
                    LocalBroadcastManager.getInstance(CC_CommonHandler.this.context).sendBroadcast(intent);
                }
            }
            public final void success() {
                broadcastStatus(0);
                waiter.unregister();
            }
            public final void fail() {
                broadcastStatus(-1);
                waiter.unregister();
            }
        }
        final Completion completion = new Completion();
        if (address == null) {
            completion.fail();
            return;
        }
        // Commit computers get apiFlags bits 6 and 7 (0xc0) set on the passed setting, and through
        // the merge on the held one too.
        if (sensorFiltered) {
            setting.apiFlags |= 0xc0;
        }

        synchronized (this) {
            if (this.computerSetting != null) {
                ComputerSetting current = this.computerSetting;

                boolean bit8 = (setting.apiFlags & 0x100) != 0;
                boolean bit9 = (setting.apiFlags & 0x200) != 0;
                boolean bit10 = (setting.apiFlags & 0x400) != 0;
                boolean bit11 = (setting.apiFlags & 0x800) != 0;
                boolean bit12 = (setting.apiFlags & 0x1000) != 0;

                boolean bit0 = (setting.apiFlags & 1) != 0;
                boolean bit1 = (setting.apiFlags & 2) != 0;
                boolean bit2 = (setting.apiFlags & 4) != 0;
                boolean bit3 = (setting.apiFlags & 8) != 0;
                boolean bit4 = (setting.apiFlags & 0x10) != 0;
                boolean bit13 = (setting.apiFlags & 0x2000) != 0;
                boolean bit15 = (setting.apiFlags & 0x8000) != 0;

                // Flags accumulate, so bits once set in the held setting stay set. Each flag bit
                // then copies its own field. For example, apiFlags 0x0801 copies kilometer and
                // mode bit 0 only, and keeps the other mode bits as held.
                current.apiFlags |= setting.apiFlags;

                byte printSet;

                if (bit8) current.option0 = setting.option0;
                if (bit9) current.option1 = setting.option1;
                if (bit10) current.option2 = setting.option2;
                if (bit11) current.kilometer = setting.kilometer;
                if (bit12) current.mile = setting.mile;
                if (bit0) {
                    printSet = (byte)(setting.mode & 1);
                    current.mode &= ~1;
                    current.mode |= printSet;
                }
                if (bit1) {
                    printSet = (byte)(setting.mode & 2);
                    current.mode &= ~2;
                    current.mode |= printSet;
                }
                if (bit2) {
                    printSet = (byte)(setting.mode & 4);
                    current.mode &= ~4;
                    current.mode |= printSet;
                }
                if (bit3) {
                    printSet = (byte)(setting.mode & 8);
                    current.mode &= ~8;
                    current.mode |= printSet;
                    current.trip0 = setting.trip0;
                    current.trip1 = setting.trip1;
                    current.trip2 = setting.trip2;
                    current.trip3 = setting.trip3;
                }
                if (bit4) {
                    // Bit 4 covers the two-bit mode field 0x30, and both bits are copied together.
                    printSet = (byte)(setting.mode & 0x30);
                    current.mode &= ~0x30;
                    current.mode |= printSet;
                }
                if (bit13) {
                    current.height = setting.height;
                }
                if (bit15) {
                    current.target = setting.target;
                }
            } else {
                completion.fail();
                return;
            }
        }
        // Something is written only with sensorReset; the listener waits for this address's
        // SETTING write result.
        if (sensorReset) {
            waiter.addListener(Actions.CHARACTERISTIC_WRITE, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    String addr = intent.getStringExtra("address");
                    UUID uuid = (UUID)intent.getSerializableExtra("uuid");
                    int st = intent.getIntExtra("status", -1);
                    if (addr.equals(address) && uuid.equals(Uuids.Computer.SETTING)) {
                        if (st == 0) {
                            completion.success();
                        } else {
                            completion.fail();
                        }
                    }
                }
            });
            waiter.register();

            //通知機能 // 設定変更、ユニット切替など
            Intent comSetintent = new Intent(Actions.COMPUTER_SETTING_CHANGED);
            // The passed setting, not the merged held one, is the object that is broadcast and
            // written.
            comSetintent.putExtra("computerSetting", (Parcelable)setting);
            LocalBroadcastManager.getInstance(context).sendBroadcast(comSetintent);
            boolean result = this.bleManager.writeCharacteristic(address, Uuids.Computer.SETTING, setting);
            new StringBuilder("setComputerSetting1 ").append(result).append(" ")
                    .append(String.format("Flags %04x ", Integer.valueOf(setting.apiFlags)))
                    .append(String.format("FlagSet %02x", Byte.valueOf(setting.mode)));
            // A refused write fails at once; an accepted one finishes when the listener sees its
            // acknowledgement.
            if (!result) {
                completion.fail();
            }
        } else {
            completion.success();
        }
    }

    /**
     * Reads the computer's state as a chain of requests, each started by the listener for the
     * previous result: setting, File.STATUS, then one sensor per index until index 255.
     * SettingSyncState.finish then hands everything to syncCallback. On commit computers nothing
     * is requested here, and the chain begins when a COMPUTER_SETTING_RECEIVED or
     * FLAG_SET_RECEIVED broadcast arrives. callback gets the results, or three nulls when any step
     * fails.
     */
    public final void syncSensors(String address, int characteristics, final CC_CommonHandler.ResultCallback callback) {
        // Stores the results, compares the lists and starts the follow-up, then broadcasts
        // DEVICE_SYNCED and calls callback, all under the handler lock.
        final CC_CommonHandler.ResultCallback syncCallback = new CC_CommonHandler.ResultCallback() {
            public final void onResult(ComputerSetting setting, byte[] data, ArrayList<Sensor> sensors) {
                if (sensors == null) {
                    callback.onResult(null, null, null);
                    return;
                }
                synchronized(CC_CommonHandler.this) {
                    // The file count is read only when data[0] bit 0 is set, as a little-endian
                    // 16-bit value: data {0x01, 0x2C, 0x01} gives 0x012C = 300. Otherwise it is 0.
                    int fileCount = data != null && (data[0] & 1) != 0 ? data[1] & 0xff | (data[2] & 0xff) << 8 : 0;
                    if (setting != null) {
                        new StringBuilder("").append(setting.kilometer);
                        new StringBuilder("").append(setting.mile);
                        new StringBuilder("ComputerSetting ")
                                .append(String.format("Flags %04x ", Integer.valueOf(setting.apiFlags)))
                                .append(String.format("FlagSet %02x", Byte.valueOf(setting.mode)));
                    }
                    // A null setting keeps the previous one, while lastData and ccSensors are
                    // replaced in any case.
                    if (setting != null) {
                        computerSetting = setting;
                    }
                    lastData = data;
                    ccSensors = sensors;
                    int systemUnit;
                    // systemUnit is mode bit 0, or -1 when no setting came back; commit computers
                    // fall back to 0.
                    if (setting != null) {
                        systemUnit = setting.mode & 1;
                    } else {
                        systemUnit = -1;
                    }
                    boolean isCompautil = (characteristics & DeviceKeys.ComputerId.READ_ONLY) != 0;
                    boolean extended = (characteristics & DeviceKeys.ComputerId.EXTENDED_SENSOR_TYPES) != 0;
                    boolean unitsOnly = (characteristics & DeviceKeys.ComputerId.USES_COMMIT) != 0;
                    if (unitsOnly && systemUnit < 0) {
                        systemUnit = 0;
                    }

                    if (ccSensors == null) ccSensors = new ArrayList<Sensor>();

                    new StringBuilder("sensor CC ").append(ccSensors.size()).append(" App ").append(appSensors.size());

                    int appSensorsSize = appSensors.size();
                    ArrayList<Sensor> commonSensors = getCommonSensors();
                    // diffSensors holds the CC version of each differing same-named pair, ignoring
                    // quadByteD on READ_ONLY computers. missingSensors holds app sensors the
                    // computer lacks. filteredSensors holds CC-only sensors whose quadByteC is 2.
                    ArrayList<Sensor> diffSensors = findMatchingSensors(Type.CC, false, isCompautil, true);
                    if (isCompautil) {
                        diffSensors.size();
                    }
                    new StringBuilder("").append(commonSensors.size())
                            .append(" パラメータが同じsensor ")
                            .append(commonSensors.size() - diffSensors.size());
                    ArrayList<Sensor> missingSensors = getMissingSensors(extended);
                    ArrayList<Sensor> filteredSensors = getSensorsForUnit(2);
                    if (isCompautil) {
                        filteredSensors.size();
                    }
                    new StringBuilder("片方にしかないsensor CC ").append(filteredSensors.size())
                            .append(" App ").append(missingSensors.size());

                    // The units sent out are defaultUnits only when both lists are empty and the
                    // read units differ. For example, read 1, default 0 and no sensors on either
                    // side gives 0.
                    int units = systemUnit != defaultUnits && ccSensors.size() == 0 && appSensors.size() == 0 ? defaultUnits : systemUnit;
                    diffSensors.size();
                    if (ccSensors.size() > 0 && appSensors.size() > 0 && ccSensors.size() == appSensors.size()
                            && filteredSensors.size() <= 0) {
                        missingSensors.size();
                    }
                    // When the app has sensors and any list is non-empty, applySensorSettings
                    // starts, writing the setting unless READ_ONLY. Otherwise, commit computers
                    // just report SENSOR_SYNC_FINISHED, and other computers rewrite the units bit
                    // from defaultUnits, with setUnitMode reporting SENSOR_SYNC_FINISHED. With no
                    // app sensors, no sensor is registered or removed.
                    if (appSensorsSize > 0 && (filteredSensors.size() > 0 || missingSensors.size() > 0 || diffSensors.size() > 0)) {
                        applySensorSettings(characteristics, !isCompautil);
                    } else if (unitsOnly) {
                        Intent intent = new Intent(Actions.SENSOR_SYNC_FINISHED);
                        intent.putExtra("status", 0);
                        intent.putExtra("address", address);
                        intent.putExtra("CEDSCharacteristics", characteristics);
                        LocalBroadcastManager.getInstance(CC_CommonHandler.this.context).sendBroadcast(intent);
                    } else {
                        setUnitMode(defaultUnits, Actions.SENSOR_SYNC_FINISHED, characteristics, !isCompautil);
                    }

                    // The ccOnlySensors sent out is empty when the app has sensors. Otherwise it
                    // lists every CC sensor, because with no app sensors none matches by name.
                    if (appSensorsSize > 0) {
                        filteredSensors.clear();
                    } else {
                        filteredSensors = getSensorsForUnit(0);
                    }

                    Intent intent = new Intent(Actions.DEVICE_SYNCED);
                    intent.putExtra("address", address);
                    intent.putExtra("units", units);
                    intent.putExtra("fileCount", fileCount);
                    intent.putExtra("dialog", false);
                    intent.putExtra("CEDSCharacteristics", characteristics);
                    intent.putParcelableArrayListExtra("ccSensors", CC_CommonHandler.this.ccSensors);
                    intent.putParcelableArrayListExtra("diffSensors", diffSensors);
                    intent.putParcelableArrayListExtra("appOnlySensors", missingSensors);
                    intent.putParcelableArrayListExtra("ccOnlySensors", filteredSensors);
                    LocalBroadcastManager.getInstance(CC_CommonHandler.this.context).sendBroadcast(intent);
                    // callback is called after both broadcasts, and ccSensors is now the same list
                    // object as sensors.
                    callback.onResult(setting, data, sensors);
                }
            }
        };

        final String connectedAddress = this.deviceAddress;
        final BroadcastWaiter broadcastWaiter = new BroadcastWaiter(context, TAG);
        SettingSyncState settingSyncState = new SettingSyncState(characteristics, syncCallback, broadcastWaiter, connectedAddress);
        final SettingSyncState state = settingSyncState;

        if (connectedAddress == null) {
            state.fail();
        } else {
            // The received setting is stored and broadcast again as COMPUTER_SETTING_CHANGED. Then
            // commit computers start the sensor listing from index 255 with a SENSOR_INDEX write,
            // and the others read File.STATUS.
            broadcastWaiter.addListener(Actions.COMPUTER_SETTING_RECEIVED, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    int firstStatus = intent.getIntExtra("status", -1);

                    if (firstStatus == 0) {
                        ComputerSetting received = (ComputerSetting)intent.getParcelableExtra("computerSetting");
                        state.setting = received;

                        Intent intents = new Intent(Actions.COMPUTER_SETTING_CHANGED);
                        intents.putExtra("computerSetting", (Parcelable) received);
                        LocalBroadcastManager.getInstance(CC_CommonHandler.this.context).sendBroadcast(intents);

                        boolean writeResult;
                        if ((characteristics & DeviceKeys.ComputerId.USES_COMMIT) != 0) {
                            state.sensorIndex = 255;
                            writeResult = bleManager.writeCharacteristic(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{});
                        } else {
                            writeResult = bleManager.readCharacteristic(connectedAddress, Uuids.File.STATUS);
                        }

                        if (!writeResult) {
                            state.fail();
                        }
                    } else {
                        state.fail();
                    }
                }
            });

            // Waits for a flag set with bit 3 (value 8). A flag set without it writes REFRESH and
            // waits for the next FLAG_SET_RECEIVED; on the fifth miss, finished is set and the
            // chain moves on. Once bit 3 is seen or finished is set, later flag sets are ignored.
            // In both cases the battery level is read next.
            broadcastWaiter.addListener(Actions.FLAG_SET_RECEIVED, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    boolean readNext = true;
                    if ((state.flagSet & 8) == 0 && !state.finished) {
                        intent.getIntExtra("response", 0);
                        state.status = intent.getIntExtra("status", 0);
                        state.flagSet = intent.getIntExtra("flagSet", 0);
                        if ((state.flagSet & 8) == 0) {
                            bleManager.writeNoResponse(connectedAddress, Uuids.Control.REFRESH, new byte[]{});
                            state.retries++;
                            if (state.retries > 4) {
                                state.finished = true;
                            } else {
                                readNext = false;
                            }
                        }
                        if (readNext && !bleManager.readCharacteristic(connectedAddress, Uuids.Battery.LEVEL)) {
                            state.fail();
                        }
                    }
                }
            });
            // Only a read result (notify false) moves the chain on. If finished is set, the flag
            // wait gave up, so the app sensors are added and the sync finishes without reading the
            // computer's sensors. Otherwise the sensor listing starts. A result for another
            // address fails the sync, while the other listeners here just ignore one.
            broadcastWaiter.addListener(Actions.BATTERY_LEVEL, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    boolean notify = intent.getBooleanExtra("notify", false);
                    int status3 = intent.getIntExtra("status", -1);
                    String addr = intent.getStringExtra("address");
                    intent.getIntExtra("level", -1);
                    if (connectedAddress.equals(addr)) {
                        if (status3 == 0) {
                            if (!notify) {
                                if (state.finished) {
                                    state.sensors.addAll(appSensors);
                                    state.finish();
                                } else {
                                    state.sensorIndex = 255;
                                    if (!bleManager.writeCharacteristic(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{})) {
                                        state.fail();
                                    }
                                }
                            }
                        } else {
                            state.fail();
                        }
                    } else {
                        state.fail();
                    }
                }
            });
            // The SETTING read stores its raw bytes as firstValue and then moves on in the same
            // way as the setting broadcast. The File.STATUS read stores secondValue, later the
            // data argument, and starts the sensor listing from index 255.
            broadcastWaiter.addListener(Actions.CHARACTERISTIC_READ, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    String addr = intent.getStringExtra("address");
                    UUID uuid = (UUID)intent.getSerializableExtra("uuid");
                    int status5 = intent.getIntExtra("status", -1);
                    if (addr.equals(connectedAddress)) {
                        if (uuid.equals(Uuids.Computer.SETTING)) {
                            if (status5 == 0) {
                                state.firstValue = intent.getByteArrayExtra("value");
                                boolean result;
                                if ((characteristics & DeviceKeys.ComputerId.USES_COMMIT) != 0) {
                                    result = bleManager.writeCharacteristic(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{});
                                } else {
                                    result = bleManager.readCharacteristic(connectedAddress, Uuids.File.STATUS);
                                }
                                if (!result) {
                                    state.fail();
                                }
                            } else {
                                state.fail();
                            }
                        } else if (uuid.equals(Uuids.File.STATUS)) {
                            byte[] bytes = intent.getByteArrayExtra("value");
                            if (status5 == 0) {
                                state.secondValue = bytes;
                                state.sensorIndex = 255;
                                boolean result;
                                if ((DeviceKeys.ComputerId.READ_ONLY & 0) != 0) {
                                    result = bleManager.writeNoResponse(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{});
                                    if (result) {
                                        result = bleManager.readCharacteristic(connectedAddress, Uuids.Computer.SENSOR);
                                    }
                                } else {
                                    result = bleManager.writeCharacteristic(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{});
                                }
                                if (!result) {
                                    state.fail();
                                }
                            } else {
                                state.fail();
                            }
                        }
                    }
                }
            });

            // Every acknowledged SENSOR_INDEX write is followed by a SENSOR read, whose result
            // arrives as SENSOR_RECEIVED.
            broadcastWaiter.addListener(Actions.CHARACTERISTIC_WRITE, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    String addr = intent.getStringExtra("address");
                    UUID uuid = (UUID)intent.getSerializableExtra("uuid");
                    int status6 = intent.getIntExtra("status", -1);
                    if (addr.equals(connectedAddress) && uuid.equals(Uuids.Computer.SENSOR_INDEX)) {
                        if (status6 == 0) {
                            if (!bleManager.readCharacteristic(connectedAddress, Uuids.Computer.SENSOR)) {
                                state.fail();
                            }
                        } else {
                            state.fail();
                        }
                    }
                }
            });
            // One sensor arrives per index, and index 255 ends the listing through finish. A new
            // index with a valid sensor not yet known is added, and a repeated index or an invalid
            // sensor is not added.
            broadcastWaiter.addListener(Actions.SENSOR_RECEIVED, new BroadcastWaiter.Listener() {
                public final void onReceive(Context context, Intent intent) {
                    int status7 = intent.getIntExtra("status", -1);
                    int index = intent.getIntExtra("index", -1);
                    Sensor sensor = (Sensor) intent.getParcelableExtra("sensor");
                    boolean result = false;
                    if (status7 == 0) {
                        if (index != 255) {
                            boolean added;
                            if (state.sensorIndex != index) {
                                ByteQuad s;
                                // Valid means quadByteB above 0, quadByteC in 1..2 and quadByteD
                                // in 1..9: identity (x, 3, 2, 9) passes, (x, 3, 3, 1) fails. Known
                                // means the same name and all four identity bytes equal.
                                boolean valid = sensor != null && (s = sensor.identity).quadByteB > 0 && s.quadByteC > 0 && s.quadByteC <= 2 && s.quadByteD > 0 && s.quadByteD <= 9;
                                if (valid) {
                                    added = true;
                                    for (Sensor known : state.sensors) {
                                        if (known.name.equals(sensor.name) && known.identity.quadByteA == sensor.identity.quadByteA
                                                && known.identity.quadByteB == sensor.identity.quadByteB && known.identity.quadByteC == sensor.identity.quadByteC
                                                && known.identity.quadByteD == sensor.identity.quadByteD) {
                                            added = false;
                                            break;
                                        }
                                    }
                                    if (added) {
                                        state.sensors.add(sensor);
                                    }
                                } else {
                                    if (sensor != null) {
                                        new StringBuilder("invalid sensor ").append(sensor.name);
                                    }
                                    added = false;
                                }
                                state.sensorIndex = index;
                            } else {
                                added = false;
                            }

                            if (sensor != null) {
                                new StringBuilder()
                                        .append(String.format(Locale.US, "index %d address %s ", Integer.valueOf(index), sensor.name))
                                        .append(added);
                            }
                            // Without USES_COMMIT the next index is always requested. With it, the
                            // next index is requested only after an added sensor; otherwise result
                            // stays false and the sync fails. So a repeated, invalid or known
                            // entry ends a commit computer's listing with failure.
                            if ((DeviceKeys.ComputerId.USES_COMMIT & characteristics) == 0 || added) {
                                if ((DeviceKeys.ComputerId.READ_ONLY & 0) != 0) {
                                    result = bleManager.writeNoResponse(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{0, 0});
                                    if (result) {
                                        result = bleManager.readCharacteristic(connectedAddress, Uuids.Computer.SENSOR);
                                    }
                                } else if ((DeviceKeys.ComputerId.USES_COMMIT & characteristics) != 0) {
                                    result = bleManager.writeCharacteristic(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{});
                                } else {
                                    result = bleManager.writeCharacteristic(connectedAddress, Uuids.Computer.SENSOR_INDEX, new byte[]{});
                                }
                            }
                            if (!result) {
                                state.fail();
                            }
                        } else {
                            state.finish();
                        }
                    } else {
                        state.fail();
                    }
                }
            });

            // All listeners are in place before the first request is issued.
            broadcastWaiter.register();
            boolean writeResult;
            // Commit computers start nothing here and wait for the setting or flag-set broadcast.
            if ((characteristics & DeviceKeys.ComputerId.USES_COMMIT) != 0) {
                writeResult = true;
            } else {
                writeResult = bleManager.readCharacteristic(connectedAddress, Uuids.Computer.SETTING);
            }
            if (!writeResult) {
                state.fail();
            }
        }

        // Records whether the address passed in has Control.EXTENSION under Control.SERVICE. This
        // runs whether the sync started or failed at once.
        this.notifyEnabled = this.bleManager.hasCharacteristic(address, Uuids.Control.SERVICE, Uuids.Control.EXTENSION);
    }

    final void mergeSensors(ArrayList<Sensor> newSensors) {
        // Updates ccSensors from newSensors: each sensor replaces the first entry with its name,
        // or is appended if none matches. The labelled continue goes to the next new sensor after
        // a replacement, so a replaced sensor is not appended too. CC_CommonHandler$16 calls this
        // while holding the handler lock.
        sensorLoop:
        for (Sensor sensor : newSensors) {
            for (int i = 0; i < ccSensors.size(); i++) {
                if (ccSensors.get(i).name.equals(sensor.name)) {
                    ccSensors.set(i, sensor);
                    continue sensorLoop;
                }
            }
            ccSensors.add(sensor);
        }
    }

    final boolean registerSensor(String address, ArrayList<Sensor> sensors) {
        // Consumes the list: removes its first sensor and writes it to REGISTER_SENSOR, returning
        // whether the write was accepted. The acknowledgement comes later to the
        // CHARACTERISTIC_WRITE listeners. The list must not be empty, since get(0) throws
        // IndexOutOfBoundsException.
        Sensor sensor = sensors.get(0);
        sensors.remove(0);
        new StringBuilder("registerSensor ").append(sensor.name);
        new StringBuilder("registerSensor ").append(sensor.name).append("").append(sensor.identity.quadByteA).append("")
                .append(sensor.identity.quadByteB).append("").append(sensor.identity.quadByteC).append("").append(sensor.identity.quadByteD);
        return this.bleManager.writeCharacteristic(address, Uuids.Computer.REGISTER_SENSOR, sensor);
    }
    public final void reset() {
        // Forgets the connected device: its address, characteristics, setting, status bytes and CC
        // sensors. appSensors and defaultUnits are kept.
        this.deviceAddress = null;
        this.characteristics = 0;
        this.computerSetting = DEFAULT_SETTING;
        this.lastData = null;
        this.ccSensors = new ArrayList<Sensor>();
    }

    public final ArrayList<Sensor> getCommonSensors() {
        // Returns the CC side of each same-named pair; a name repeated on either side adds more
        // than one entry.
        ArrayList<Sensor> common = new ArrayList<Sensor>();
        ArrayList<Sensor> appSensors = this.appSensors;
        for (Sensor appSensor : appSensors) {
            for (Sensor ccSensor : ccSensors) {
                if (appSensor.name.equals(ccSensor.name)) {
                    common.add(ccSensor);
                }
            }
        }
        return common;
    }

    /**
     * Receives the setting, the File.STATUS bytes and the sensor list; all three are null when the
     * sync failed.
     */
    public interface ResultCallback {
        void onResult(ComputerSetting setting, byte[] data, ArrayList<Sensor> sensors);
    }
    GattManager bleManager;
    ComputerSetting computerSetting;
    Context context;
    /**
     * Units value put into mode bit 0 by applySensorSettings and passed to setUnitMode from
     * syncSensors; 0 clears that bit.
     */
    int defaultUnits;
    String deviceAddress;
    /**
     * Capability bits read by filterByUnits in SensorSyncState.process and in CC_CommonHandler$16,
     * and for a trip's display mode; reset sets it to 0.
     */
    int characteristics;

    /**
     * Sensors as last known on the computer. syncSensors and SensorSyncState replace the list, and
     * mergeSensors, SensorUpdate and registerSensor's callers edit it in place.
     */
    ArrayList<Sensor> ccSensors = new ArrayList<Sensor>();
    /**
     * The app's own sensor list, compared with ccSensors by exact name.
     */
    ArrayList<Sensor> appSensors = new ArrayList<Sensor>();
    private boolean notifyEnabled;
    DebugParams debugParams = new DebugParams();
    DebugLog debugLog;
    private byte[] lastData;
}
