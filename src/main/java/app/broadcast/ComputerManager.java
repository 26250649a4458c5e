/*
 * Keeps the app's view of a cycling computer's setting and sensor lists, and drives the Bluetooth
 * exchanges that read and rewrite them. requestSensors, writeComputerSetting and applySensors each
 * register receivers on a fresh LocalReceiverManager, then start a GATT read or write whose
 * replies those receivers handle. synchronizeSettings compares the app's sensors with ccSensors
 * through sensorsNotInCc, sensorsOnlyInCc and findDifferences. It then either hands the
 * differences to applySensors or reports no change, and ends by broadcasting the comparison in
 * ACTION_CC_RD500B_SETTINGS. applySensors and writeComputerSetting hold the manager's own lock
 * while they read or change setting.
 */
package app.broadcast;

import android.content.Intent;
import android.os.Parcelable;

import app.ble.GattManager;
import app.ble.cycling.SensorWriteReceiver;
import app.ble.trip.TripCommandTask;
import app.cache.ActionDispatcher;
import app.core2.LocalReceiverManager;
import app.request.SettingRequest;
import app.sensor.ByteQuad;
import ble.protocol.CustomUuids;
import ble.protocol.StatusUuids;
import ble.protocol.TypeFlags;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.CCSensorSet;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Sensor;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

public final class ComputerManager
{

    /**
     * GATT link through which the characteristic reads and writes here are sent.
     */
    public GattManager connection;
    /**
     * Context passed to LocalReceiverManager and AndroidCompatHelper for local broadcasts.
     */
    public LoggerService logger;
    /**
     * The computer's current setting. When it is null, sendSettingUpdate, writeComputerSetting and
     * applySensors report failure. writeComputerSetting merges into it, and applySensors changes
     * its trip bit in place.
     */
    public ComputerSetting setting;
    /**
     * Address of the connected computer; when null, each request method fails or finishes at once
     * without a GATT read or write.
     */
    public String address;
    /**
     * Sensors as stored on the computer, matched against app sensors by name; mergeSensors changes
     * it and SyncCallback.sendResult replaces it.
     */
    public ArrayList<Sensor> ccSensors;
    /**
     * The app's sensors, narrowed by sensorsInSet to the set named by a session.
     */
    public ArrayList<Sensor> appSensors;
    public ArrayList<CCSensorSet> ccSensorSets;
    /**
     * Placed into bit 0 of setting.mode by applySensors, so only 0 or 1 leaves the other mode bits
     * alone; synchronizeSettings compares it with the requested trip flag.
     */
    public int tripFlag;
    /**
     * Bit mask read by filterSensorTypes to choose the highest sensor type kept.
     */
    public int mode;
    public int sensorMode;

    public static final ComputerSetting BLANK_SETTING = new ComputerSetting();

    /**
     * Sends a trip-flag change through writeComputerSetting, or broadcasts status -1 with
     * sessionId as the action when no setting is known. The clone gets mode bit 0 from tripFlag,
     * loses apiFlags bits 0x800 and 0x1000 and gains bit 0x1. As a result, mergeSettings copies
     * the trip bit but skips kilometer and mile. Any non-zero tripFlag, 2 for example, sets bit 0.
     */
    public final void sendSettingUpdate(boolean saveSettings, String sessionId, int tripFlag, int settingFlags)
    {
        if(this.setting != null)
        {
            ComputerSetting setting = (ComputerSetting) this.setting.clone();
            if(tripFlag == 0)
            {
                setting.mode &= ~1;
            }
            else
            {
                setting.mode |= 1;
            }

            setting.apiFlags &= ~0x1800;
            setting.apiFlags |= 0x1;

            writeComputerSetting(setting, sessionId, settingFlags, saveSettings);
        }
        else
        {
            Intent status = new Intent(sessionId);
            status.putExtra("status", -1);
            AndroidCompatHelper.getLocalBroadcaster(this.logger).sendBroadcast(status);
        }
    }

    /**
     * Starts reading the computer's setting and sensor list into a SensorSyncTask. The six
     * receivers are registered before any GATT call, so the first reply is caught. StatusReceiver
     * modes 0, 1 and 2 handle the response status, the battery level and the read/write status.
     * For known types, no read of 4022 is started here. Otherwise 4022 is read from this.address,
     * and a refused read fails the task.
     */
    public final void requestSensors(String deviceAddress, int flags, SettingListener listener)
    {
        SettingRequest request = new SettingRequest(this, deviceAddress, flags, listener);

        String address = this.address;
        LocalReceiverManager receiver = new LocalReceiverManager(this.logger, "");

        SensorSyncTask task = new SensorSyncTask(this, flags, request, receiver, address);

        if (address == null) {
            task.fail();
        } else {
            receiver.register("ACTION_CC_RD500B_CCCS_COMPUTER_SETTING",
                    new CharacteristicReceiver(this, task, flags, address, 0));

            receiver.register("ACTION_CC_CCCS_RESPONSE_STATUS",
                    new StatusReceiver(this, task, address));

            receiver.register("ACTION_CC_BATTERY_LEVEL",
                    new StatusReceiver(this, address, task, 1));

            receiver.register("ACTION_BLE_CHARACTERISTIC_READ",
                    new CharacteristicReceiver(this, address, task, flags));

            receiver.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new StatusReceiver(this, address, task, 2));

            receiver.register("ACTION_CC_RD500B_CCCS_SENSOR_ID_LIST",
                    new CharacteristicReceiver(this, task, flags, address, 2));

            receiver.registerWithSystem();

            boolean isKnownType = TypeFlags.isKnownType(flags);

            boolean res = isKnownType;
            if (!isKnownType) {
                res = this.connection.readCharacteristic(address,
                        CustomUuids.characteristic4022);
            }

            if (!res)
                task.fail();
        }

        // Runs on every path, after task.fail as well, and uses deviceAddress rather than
        // this.address.
        this.connection.hasCharacteristic(deviceAddress,
                StatusUuids.service4005,
                StatusUuids.characteristic405b);

    }

    /**
     * Replaces the first ccSensors entry whose name equals each incoming sensor's, or appends the
     * sensor when none matches; ccSensors must be non-null. Example: computer [A, B] merged with
     * [B', C] gives [A, B', C].
     */
    public final void mergeSensors(ArrayList<Sensor> sensors2)
    {
        for (Sensor appSensor : sensors2)
        {
            boolean found = false;
            for (int i = 0; !found && i < this.ccSensors.size(); i++)
            {
                String name = this.ccSensors.get(i).name;
                if (name.equals(appSensor.name))
                {
                    this.ccSensors.set(i, appSensor);
                    found = true;
                }
            }
            if (!found)
            {
                this.ccSensors.add(appSensor);
            }
        }
    }

    /**
     * Writes the differences between sensors and ccSensors to the computer. Settings bit 0x4 with
     * bit 0x8 clear makes findDifferences ignore the fourth identity byte, and bit 0x20 keeps
     * type-7 sensors in the app-side list. appOnlySensors, later written to 4027, holds app
     * sensors that are missing from the computer or differ from it. ccOnly, written to 4028, holds
     * computer sensors that are missing from the app, differ strictly, or share an identity with a
     * sensor about to be written.
     */
    public final void applySensors(ArrayList sensors, int settings, boolean mode, String title1, String title2) {
        boolean fl1 = (settings & 4) != 0;
        boolean flag = (settings & 0x20) != 0;

        boolean skip = false;
        if (fl1 && (settings & 8) == 0) {
            skip = true;
        }

        ArrayList<Sensor> appOnlySensors = this.sensorsNotInCc(sensors, flag);
        ArrayList<Sensor> appDiffs = this.findDifferences(sensors, SensorSource.App, false, skip, false);
        appOnlySensors.addAll(appDiffs);

        // CC sensors whose identity matches a sensor that is about to be written
        ArrayList<Sensor> ccMatches = new ArrayList<>();
        // A computer sensor is added once per pending sensor that shares its identity, so it can
        // appear more than once.
        for (Sensor item : appOnlySensors) {
            for (Sensor item2 : this.ccSensors) {
                if (item2.identity.quadByteA == item.identity.quadByteA
                        && item2.identity.quadByteB == item.identity.quadByteB
                        && item2.identity.quadByteC == item.identity.quadByteC
                        && item2.identity.quadByteD == item.identity.quadByteD) {
                    ccMatches.add(item2);
                }
            }
        }

        ArrayList<Sensor> ccOnly = this.sensorsOnlyInCc(sensors);
        ArrayList<Sensor> ccDiffs = this.findDifferences(sensors, SensorSource.CC, true, skip, false);
        ccOnly.addAll(ccDiffs);
        ccOnly.addAll(ccMatches);

        int flag3 = this.tripFlag;
        boolean knownType = TypeFlags.isKnownType(settings);
        LocalReceiverManager rec = new LocalReceiverManager(this.logger, "");

        // Sent before the address check, so the start notice goes out even when the sync finishes
        // at once.
        if (title1 != null)
            AndroidCompatHelper.getLocalBroadcaster(this.logger).sendBroadcast(new Intent(title1));

        // title2 becomes the action of the final result broadcast.
        SyncCallback callback = new SyncCallback(this, rec, title2, settings, knownType);
        // Copy of the list as it is now; sendResult puts it back into the manager when the
        // exchange ends.
        callback.ccSensors = new ArrayList<>(this.ccSensors);

        String addr = this.address;
        if (addr == null) {
            callback.finish();
            return;
        }

        // Registered before any characteristic write below, so the first RW status reaches the
        // write receiver.
        rec.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new SensorWriteReceiver(this, addr, callback, appOnlySensors, ccOnly, knownType));
        rec.registerWithSystem();

        // The same lock guards writeComputerSetting's merge, so the trip-bit change can't
        // interleave with it.
        synchronized (this) {
            ComputerSetting setting = this.setting;
            if (setting != null) {
                if (mode) {
                    String.format("Flags %04x ", setting.apiFlags);
                    String.format("FlagSet %02x", setting.mode);

                    // set tripFlag
                    setting.mode = (byte) ((setting.mode & 0xFE) | flag3);

                    Intent intent = new Intent("ACTION_CC_RD500B_COMPUTER_SETTING_UPDATE");
                    intent.putExtra("computerSetting", (Parcelable) setting);
                    AndroidCompatHelper.getLocalBroadcaster(this.logger).sendBroadcast(intent);

                    String.format("Flags %04x ", setting.apiFlags);
                    String.format("FlagSet %02x", setting.mode);

                    // Known types start by writing 1 to 4095; others send the whole setting to
                    // 4022. A refused write ends the exchange through finish.
                    if(knownType)
                    {
                        boolean written = this.connection.writeCharacteristic(addr,
                                CustomUuids.characteristic4095, new byte[]{1});
                        if(!written) callback.finish();
                    }
                    else
                    {
                        boolean written = this.connection.writeCharacteristic(addr,
                                CustomUuids.characteristic4022, setting);
                        if(!written) callback.finish();
                    }
                } else {
                    // Without mode, the trip bit changes only when settings bit 0x4 is set. For
                    // types that aren't known, the sensor writes start at once with no setting
                    // write.
                    if(fl1)
                        setting.mode = (byte) ((setting.mode & 0xFE) | flag3);

                    if(knownType)
                    {
                        boolean written = this.connection.writeCharacteristic(addr,
                                CustomUuids.characteristic4095, new byte[]{1});
                        if(!written) callback.finish();
                    }
                    else
                    {
                        callback.onSensorsLoaded(addr, appOnlySensors, ccOnly);
                    }
                }
            } else {
                // With no setting the result is still broadcast and the receivers are released.
                callback.finish();
            }
        }

    }


    /**
     * The computer's sensors as they were before loadEntries, and the merged list that a sensor
     * list exchange writes.
     */
    public ArrayList<Sensor> registered;
    public ArrayList<Sensor> entries;

    /**
     * The given sensors replace the computer's sensors of the same name or are added. The
     * untouched ones stay the same objects, so filterEntries can tell them apart.
     */
    public final void loadEntries(ArrayList<Sensor> sensors)
    {
        // ccSensors must be non-null; mergeSensors changes it in place, so one copy is taken
        // before that call and one after.
        this.registered = new ArrayList<>(this.ccSensors);
        mergeSensors(sensors);
        this.entries = new ArrayList<>(this.ccSensors);
    }

    /**
     * Leaves in entries only what loadEntries added or replaced; removeAll compares with
     * Sensor.equals.
     */
    public static void filterEntries(ArrayList<Sensor> registered, ArrayList<Sensor> entries)
    {
        entries.removeAll(registered);
    }

    /**
     * Takes the head off slots and writes it to 4027, returning whether the link accepted the
     * write; slots must be non-empty. Each call shortens the list by one, which is how
     * SyncCallback.onSensorsLoaded works through it.
     */
    public final boolean writeSensor(String deviceAddress, ArrayList<Sensor> slots)
    {
        Sensor sensor = slots.get(0);
        slots.remove(0);

        byte a3 = sensor.identity.quadByteA;
        byte b3 = sensor.identity.quadByteB;
        byte c3 = sensor.identity.quadByteC;
        byte d3 = sensor.identity.quadByteD;

        return this.connection.writeCharacteristic(deviceAddress,
                CustomUuids.characteristic4027, sensor);
    }

    /**
     * Like writeSensor, but it writes to 4028 the ten-byte form that encodeSensorId builds from
     * the sensor's name and identity.
     */
    public static boolean writeFirstSensor(ComputerManager service, String deviceAddress, ArrayList<Sensor> slots)
    {
        Sensor sensor = slots.get(0);
        slots.remove(0);

        byte a = sensor.identity.quadByteA;

        byte[] bytes = encodeSensorId(
                sensor.name,
                sensor.identity);

        return service.connection.writeCharacteristic(deviceAddress,
                CustomUuids.characteristic4028, bytes);
    }

    /**
     * Merges setting into this.setting. When loadCallback is set, it also writes setting to 4022,
     * and the TripCommandTask reports the outcome. Without loadCallback the merge stays local and
     * status 0 is broadcast at once. Failure paths broadcast -1 and release the receivers. For
     * known types, bits 0x40 and 0x80 are added to setting.apiFlags before the merge, so
     * mergeSettings ORs them into the stored setting too.
     */
    public final void writeComputerSetting(ComputerSetting setting, String sessionId, int flags, boolean loadCallback)
    {
        String flagz = String.format("Flags %04x ", setting.apiFlags);
        String flagsz = String.format("FlagSet %02x", setting.mode);

        String address = this.address;

        boolean knownType = TypeFlags.isKnownType(flags);

        LocalReceiverManager receivers = new LocalReceiverManager(this.logger, "");

        TripCommandTask task = new TripCommandTask(this, receivers, sessionId, address, flags);

        if(address == null)
        {
            task.broadcastStatus(-1);
            receivers.unregisterFromSystem();
            return;
        }

        if(knownType)
        {
            setting.apiFlags |= 0xC0;
        }

        // The merge reads and changes this.setting, so it takes the same lock as applySensors.
        synchronized (this)
        {
            ComputerSetting acSetting = this.setting;
            if (acSetting != null)
            {
                mergeSettings(acSetting, setting);
            }
            else
            {
                task.broadcastStatus(-1);
                receivers.unregisterFromSystem();
                return;
            }
        }

        // The dispatcher is registered before the broadcast and the write, so it receives the
        // write's RW status.
        if(loadCallback)
        {
            receivers.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ActionDispatcher(this, address, task, 15, false));

            receivers.registerWithSystem();

            Intent intent = new Intent("ACTION_CC_RD500B_COMPUTER_SETTING_UPDATE");
            intent.putExtra("computerSetting", (Parcelable) setting);
            AndroidCompatHelper.getLocalBroadcaster(logger).sendBroadcast(intent);

            // What is sent is the setting argument; this.setting holds the merged result.
            boolean result = connection.writeCharacteristic(address,
                    CustomUuids.characteristic4022, setting);

            flagz = String.format("Flags %04x ", setting.apiFlags);
            flagsz = String.format("FlagSet %02x", setting.mode);

            if(!result)
            {
                task.broadcastStatus(-1);
                receivers.unregisterFromSystem();
            }

        }
        else
        {
            task.broadcastStatus(0);
            receivers.unregisterFromSystem();
        }


    }

    // six address bytes followed by the four identity bytes
    public static byte[] encodeSensorId(String macAddress, ByteQuad identity) {
        // Byte i of the first six comes from address part i, whose first two characters are read
        // as upper-case hex digits. Any other character, lower case included, gives 0 for that
        // digit, and each part needs at least two characters. Example: part "1B" gives 1 and 11,
        // so (1 << 4) | 11 = 0x1B.
        byte[] out = new byte[10];
        MessageFormat format = new MessageFormat("{0}:{1}:{2}:{3}:{4}:{5}");
        try {
            // A name that doesn't fit the six-part pattern throws ParseException, which leaves the
            // first six bytes zero.
            Object[] parsed = format.parse(macAddress);
            for (int i = 0; i < 6; ++i) {
                String part = (String) parsed[i];
                byte[] bytes = new byte[2];
                for (int j = 0; j < 2; j++) {
                    int ch = part.charAt(j);
                    if (ch >= '0' && ch <= '9') {
                        ch = ch - '0';
                        bytes[j] = (byte) ch;
                    } else if (ch >= 'A' && ch <= 'F') {
                        ch = (ch - 'A') + 10;
                        bytes[j] = (byte) ch;
                    }
                }

                out[i] = (byte) (bytes[0] << 4 | bytes[1]);
            }
        } catch (ParseException e) {
            for(int i = 0; i < 6; ++i)
            {
                out[i] = 0;
            }
        }

        out[6] = identity.quadByteA;
        out[7] = identity.quadByteB;
        out[8] = identity.quadByteC;
        out[9] = identity.quadByteD;
        return out;
    }

    /**
     * Removes only the first sensor in dest whose name equals item's, and does nothing when none
     * matches.
     */
    public static void removeSensor(ComputerManager context, ArrayList<Sensor> dest, Sensor item)
    {
        for (int i = 0; i < dest.size(); i++)
        {
            String name = dest.get(i).name;
            if (item.name.equals(name))
            {
                dest.remove(i);
                return;
            }
        }
    }

    /**
     * Compares the app sensors of the set named by sessionId with ccSensors. When that set is
     * non-empty and something differs, it starts applySensors. Otherwise it reports success
     * directly for known types, or sends only the trip flag through sendSettingUpdate. Settings
     * bit 0x4 makes findDifferences ignore the fourth identity byte and turns off applySensors'
     * mode and sendSettingUpdate's save. Bit 0x20 lets sensorsNotInCc include sensors it would
     * skip by type.
     */
    public static void synchronizeSettings(ComputerManager manager, String sessionId, int tripFlag, int fileCount, int settingFlags) {
        boolean ccSupportsRename = (settingFlags & 0x4) != 0;
        boolean ccInferSensors = (settingFlags & 0x20) != 0;

        boolean knownType = TypeFlags.isKnownType(settingFlags);
        // A known type's negative trip flag counts as 0.
        if(knownType && tripFlag < 0)
            tripFlag = 0;

        // Either a new filtered list or manager.appSensors itself.
        ArrayList<Sensor> sensors = manager.sensorsInSet(
                sessionId,
                manager.appSensors);
        // Created so the comparisons can run before anything has been read from the computer.
        if(manager.ccSensors == null)
            manager.ccSensors = new ArrayList<>();

        manager.ccSensors.size();
        sensors.size();
        // Number of app-side sensors; with zero, applySensors is never called and ccOnly is
        // recomputed below.
        int ccSensorCount = sensors.size();

        ArrayList<Sensor> ccMatching = new ArrayList<>();

        for(Sensor item : sensors)
        {
            for (Sensor item2 : manager.ccSensors)
            {
                if(item.name.equals(item2.name))
                {
                   ccMatching.add(item2);
                }
            }
        }

        ArrayList<Sensor> diffSensors = manager.findDifferences(sensors, SensorSource.CC, false, ccSupportsRename, true);
        if(ccSupportsRename)
        {
            diffSensors.size();
        }
        ccMatching.size();
        ccMatching.size();
        diffSensors.size();

        ArrayList<Sensor> appOnly = manager.sensorsNotInCc(sensors, ccInferSensors);
        ArrayList<Sensor> ccOnly = manager.sensorsOnlyInCc(sensors);

        if(ccSupportsRename)
        {
            ccOnly.size();
        }
        ccOnly.size();
        appOnly.size();
        // With both lists empty, a differing trip flag falls back to the manager's, so the dialog
        // extra stays false.
        if(tripFlag != manager.tripFlag)
        {
            if(manager.ccSensors.size() == 0 && sensors.size() == 0)
            {
                tripFlag = manager.tripFlag;
            }
        }

        diffSensors.size();

        if(manager.ccSensors.size() > 0 && sensors.size() > 0 && manager.ccSensors.size() == sensors.size())
        {
            if(ccOnly.size() <= 0)
            {
                appOnly.size();
            }
        }


        // Example: two app sensors, one of them missing from the computer, go to applySensors; an
        // empty set never does, whatever ccOnly holds.
        if(ccSensorCount > 0 && (ccOnly.size() > 0 || appOnly.size() > 0 || diffSensors.size() > 0))
        {
            manager.applySensors(sensors, settingFlags,
                    !ccSupportsRename, "ACTION_CC_SYNCHRONIZE_SETTINGS",
                    "ACTION_CC_SYNCHRONIZED_SETTINGS");
        }
        else
        {
            if(knownType)
            {
                Intent intent = new Intent("ACTION_CC_SYNCHRONIZED_SETTINGS");
                intent.putExtra("status", 0);
                intent.putExtra("address", sessionId);
                intent.putExtra("CEDSCharacteristics", settingFlags);
                AndroidCompatHelper.getLocalBroadcaster(manager.logger).sendBroadcast(intent);
            }
            else
            {
                // Passes the manager's own trip flag, and the result action as sendSettingUpdate's
                // session id.
                int tripFlag2 = manager.tripFlag;
                manager.sendSettingUpdate(!ccSupportsRename,
                        "ACTION_CC_SYNCHRONIZED_SETTINGS", tripFlag2, settingFlags);
            }
        }

        // After a sync the reported computer-only list is empty. With no app sensors,
        // sensorsOnlyInCc returns every computer sensor, because nothing can match an empty list.
        if(ccSensorCount > 0)
        {
            ccOnly.clear();
        }
        else
        {
            ccOnly = manager.sensorsOnlyInCc(sensors);

        }

        Intent settingsIntent = new Intent("ACTION_CC_RD500B_SETTINGS");
        settingsIntent.putExtra("address", sessionId);
        settingsIntent.putExtra("units", tripFlag);
        settingsIntent.putExtra("fileCount", fileCount);
        // True when the requested trip flag still differs from the manager's after the adjustments
        // above.
        settingsIntent.putExtra("dialog", tripFlag != manager.tripFlag);
        settingsIntent.putExtra("CEDSCharacteristics", settingFlags);
        settingsIntent.putParcelableArrayListExtra("ccSensors", manager.ccSensors);
        settingsIntent.putParcelableArrayListExtra("diffSensors", diffSensors);
        settingsIntent.putParcelableArrayListExtra("appOnlySensors", appOnly);
        settingsIntent.putParcelableArrayListExtra("ccOnlySensors", ccOnly);
        AndroidCompatHelper.getLocalBroadcaster(manager.logger).sendBroadcast(settingsIntent);


    }

    /**
     * Computer sensors whose name matches none in sensors, in ccSensors order; each one is checked
     * against the whole list.
     */
    public final ArrayList<Sensor> sensorsOnlyInCc(ArrayList<Sensor> sensors)
    {
        ArrayList<Sensor> out = new ArrayList<Sensor>();
        ArrayList<Sensor> iterable = this.ccSensors;
        for(Sensor sensor : iterable)
        {
            boolean found = false;
            Iterator<Sensor> iterator = sensors.iterator();
            while(iterator.hasNext())
            {
                Sensor sensor1 = iterator.next();
                if(sensor1.name.equals(sensor.name))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                out.add(sensor);
            }
        }
        return out;
    }

    /**
     * Returns those of the given sensors, in their given order, whose names the first set labelled
     * sessionId lists. With no such set, or a set whose names are all null, the given list itself
     * comes back, so changes to the result reach the caller's list. A set whose names match
     * nothing yields an empty list.
     */
    public final ArrayList<Sensor> sensorsInSet(String sessionId, ArrayList<Sensor> sensors)
    {
        CCSensorSet targetSet = null;
        for (CCSensorSet set : this.ccSensorSets)
        {
            boolean found = false;
            // Reset on each pass and kept only by the break, so after the loop it is the match or
            // null.
            targetSet = null;
            if (set.label.equals(sessionId)) {
                found = true;
                targetSet = set;
            }
            if (found) {
                break;
            }
        }

        ArrayList<Sensor> out = sensors;
        if (targetSet != null)
        {
            // This loop only checks that some name is non-null; the inner loops do the filtering,
            // then it stops.
            for (String sensorName : targetSet.sensorNames) {
                if (sensorName != null) {
                    out = new ArrayList<>();
                    for(Sensor sensor : sensors) {
                        for (String name : targetSet.sensorNames) {
                            if (sensor.name.equals(name)) {
                                out.add(sensor);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        return out;
    }

    /**
     * App sensors whose name is absent from ccSensors. Unless ignoreSensorType is set, sensors
     * whose identity byte B is 7 are left out entirely, whether or not the computer has them.
     */
    public final ArrayList<Sensor> sensorsNotInCc(ArrayList<Sensor> sensors, boolean ignoreSensorType)
    {
        ArrayList<Sensor> out = new ArrayList<Sensor>();
        for(Sensor sensor : sensors)
        {
            boolean inList = false;
            if(!ignoreSensorType)
            {
                int deviceType = sensor.identity.quadByteB;
                if(deviceType == 7)
                {
                    continue;
                }
            }
            for(Sensor temp : this.ccSensors)
            {
                if(sensor.name.equals(temp.name))
                {
                    inList = true;
                    break;
                }
            }
            if(!inList)
            {
                out.add(sensor);
            }
        }
        return out;
    }

    // Returns, from the chosen side, the sensors present on both sides whose identity differs
    // or, unless strict, whose attributes differ.
    public final ArrayList<Sensor> findDifferences(ArrayList<Sensor> sensors, SensorSource disregard, boolean strict, boolean careAboutType4, boolean verbose)
    {
        // Pairs are matched by name, so a name repeated on either side gives one comparison for
        // each pair.
        ArrayList<Sensor> out = new ArrayList<>();
        for(Sensor sensor : sensors)
        {
            for(Sensor ccSensor : this.ccSensors)
            {
                if(sensor.name.equals(ccSensor.name))
                {
                    // diff stays true only while type, interval, battery and status match, and,
                    // when both types have bit 0x20, the settings block matches too.
                    boolean diff = ccSensor.type == sensor.type;
                    if(ccSensor.interval != sensor.interval)
                    {
                        diff = false;
                    }
                    if(ccSensor.battery != sensor.battery)
                    {
                        diff = false;
                    }
                    if(ccSensor.status != sensor.status)
                    {
                        diff = false;
                    }

                    if((ccSensor.type & sensor.type & 0x20) != 0)
                    {
                        if(!ccSensor.settings.equals(sensor.settings))
                        {
                            if(verbose)
                            {
                                byte settingA2 = ccSensor.settings.blockByteA;
                                byte settingB2 = sensor.settings.blockByteA;
                            }
                            diff = false;
                        }
                    }
                    // Strict mode discards the attribute result, so only identity decides.
                    if(strict)
                    {
                        diff = true;
                    }

                    boolean identical = false;
                    byte sensorA = ccSensor.identity.quadByteA;
                    byte sensorB = ccSensor.identity.quadByteB;
                    byte sensorC = ccSensor.identity.quadByteC;
                    byte sensorD = ccSensor.identity.quadByteD;
                    byte sensor2A = sensor.identity.quadByteA;
                    byte sensor2B = sensor.identity.quadByteB;
                    byte sensor2C = sensor.identity.quadByteC;
                    byte sensor2D = sensor.identity.quadByteD;
                    // identical takes diff only when the first three identity bytes match and the
                    // fourth also matches, unless careAboutType4 is set. Example: same identity
                    // with a different battery, not strict: diff is false, so the pair is
                    // reported.
                    if(sensorA == sensor2A)
                    {
                        if(sensorB == sensor2B)
                        {
                            if(sensorC == sensor2C)
                            {
                                if(careAboutType4)
                                {
                                    identical = diff;
                                }
                                else if(sensorD == sensor2D)
                                {
                                    identical = diff;
                                }
                            }
                        }
                    }
                    // The reported sensor comes from the side named by disregard.
                    if (!identical)
                    {
                        if(disregard == SensorSource.CC)
                        {
                            out.add(ccSensor);
                        }
                        else if(disregard == SensorSource.App)
                        {
                            out.add(sensor);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Removes each sensor whose identity byte B lies outside 1 to a limit set by mode. The limit
     * is 5 when bit 0x10 is set (it takes precedence over 0x20), 7 when only 0x20 is set, and 6
     * otherwise. Example: mode 0x30 keeps types 1 to 5. The byte is signed, so values above 127
     * are negative and removed.
     */
    public static void filterSensorTypes(int mode, ArrayList removed) {
        int typeFilter;
        if ((mode & 16) != 0) { // 0x10
            typeFilter = 0x5;
        } else {
            boolean powerFlag = (mode & 32) != 0; // 0x20
            if (powerFlag) {
                typeFilter = 0x7;
            } else {
                typeFilter = 0x6;
            }
        }

        Iterator<Sensor> it = removed.iterator();
        while (it.hasNext()) {
            Sensor s = it.next();
            byte type = s.identity.quadByteB;
            if (type < 1 || type > typeFilter) {
                it.remove();
            }
        }
    }

    /**
     * Copies into dest the fields that source's apiFlags select and ORs those flags into dest's,
     * so dest's flags only gain bits. Bits 0x100, 0x200 and 0x400 select option0 to option2, 0x800
     * kilometer, 0x1000 mile, 0x2000 height and 0x8000 target. Bits 0x1, 0x2 and 0x4 copy one mode
     * bit each, 0x8 copies mode bit 3 with trip0 to trip3, and 0x10 copies mode bits 4 and 5.
     * Example: 0x0101 copies option0 and mode bit 0.
     */
    public static void mergeSettings(ComputerSetting dest, ComputerSetting source)
    {
        int flags = source.apiFlags;
        boolean trip = (flags & 256) != 0; // 0x100
        boolean trip2 = (flags & 512) != 0; // 0x200
        boolean trip3 = (flags & 1024) != 0; // 0x400
        boolean trip4 = (flags & 2048) != 0; // 0x800
        boolean trip5 = (flags & 4096) != 0; // 0x1000
        boolean flag1 = (flags & 0x0001) != 0;
        boolean flag2 = (flags & 0x0002) != 0;
        boolean flag3 = (flags & 0x0004) != 0;
        boolean flag4 = (flags & 0x0008) != 0;
        boolean flag5 = (flags & 0x0010) != 0;
        boolean flag6 = (flags & 0x2000) != 0;
        boolean flag7 = (flags & 0x8000) != 0;

        dest.apiFlags |= source.apiFlags; // Apply the flags mask

        if(trip)
        {
            dest.option0 = source.option0;
        }
        if(trip2)
        {
            dest.option1 = source.option1;
        }
        if(trip3)
        {
            dest.option2 = source.option2;
        }
        if(trip4)
        {
            dest.kilometer = source.kilometer;
        }
        if(trip5)
        {
            dest.mile = source.mile;
        }
        // Each mode bit is cleared first and then taken from source, so a 0 in source clears it in
        // dest.
        if(flag1)
        {
            dest.mode &= ~1;
            dest.mode |= (source.mode & 1);
        }
        if(flag2)
        {
            dest.mode &= ~2;
            dest.mode |= (source.mode & 2);
        }
        if(flag3)
        {
            dest.mode &= ~4;
            dest.mode |= (source.mode & 4);
        }
        if(flag4)
        {
            dest.mode &= ~8;
            dest.mode |= (source.mode & 8);
            dest.trip0 = source.trip0;
            dest.trip1 = source.trip1;
            dest.trip2 = source.trip2;
            dest.trip3 = source.trip3;
        }
        if(flag5)
        {
            dest.mode &= ~0x30;
            dest.mode |= (source.mode & 0x30);
        }
        if(flag6) {
            dest.height = source.height;
        }
        if(flag7) {
            dest.target = source.target;
        }

    }


}
