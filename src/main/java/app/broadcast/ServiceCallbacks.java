/*
 * Links a LoggerService to BLE cycling computers and sensors. Connection callbacks set up state
 * for each computer and send Android local broadcasts, while the BufferWriter, PacketSender and
 * DataListener callbacks write outgoing data to GATT characteristics through the service's sensor
 * manager. The `mode` fixed at construction picks the branch of writeTo and onReset. Most data
 * writes check the service's `paused` and `synced` flags first. onTick and send share the
 * `pausedElapsed` timestamp, so the periodic computer-setting write is spaced by the 5 s or 10 s
 * interval across both paths.
 */
package app.broadcast;

import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import app.ble.BleCommand;
import app.ble.GattManager;
import app.ble.CommandType;
import app.cache.ActionDispatcher;
import app.core2.BufferWriter;
import app.core2.LocalReceiverManager;
import app.cycling.core.CyclingComputer;
import app.cycling.core.CyclingComputer2;
import app.cycling.core.DataListener;
import app.cycling.core.DeviceModel;
import app.cycling.core.PacketSender;
import app.cycling.core.SegmentDisplayWriter;
import app.intent.Utils;
import app.sensor.SensorReading;
import app.trip2.JobConfigProvider;
import ble.protocol.ApiEndpoints;
import ble.protocol.CustomCharUuids;
import ble.protocol.CustomUuids;
import ble.protocol.StatusUuids;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.DownloadItem;
import com.fenmeno.cycling.type.FirmwareList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the service reference and mode; all mutable state is read from and written to the
 * service, so instances built with different modes see the same state.
 */
public final class ServiceCallbacks implements BufferWriter, PacketSender, DataListener {
    public final LoggerService service;
    /**
     * Selects the writeTo branch (0 firmware list, 1 file download, anything else temp-file
     * cleanup) and, in onReset, whether 3 disconnects the bridge address or any other value
     * disconnects the device controller.
     */
    public final int mode;

    /**
     * Speed and cadence types ("ISC", "SPD", "CDC") only get the marker call at the bottom. Every
     * other sensor refreshes its device-table entry, and "CC" is set up along one of four paths:
     * bit 4, then bit 0x10, then TypeFlags.isKnownType, then the computerBridge fallback. The
     * tests run in that order, so a flags value that sets several bits takes the first path that
     * matches.
     */
    public void handleConnectRequest(int services, int flags, String address, String device, String sensor) {
        boolean disableSensor = (flags & 0x10) != 0;
        boolean knownType = TypeFlags.isKnownType(flags);
        // Captured before the session's busy flag is cleared further down, so the early return
        // before the connected broadcast still applies after that reset.
        boolean cesConnected = knownType && service.deviceSession.busy;
        // For such a computer, a bonded service drops only this address and stops here; otherwise
        // every sensor is disconnected first and setup continues.
        if (sensor.equals("CC") && (disableSensor || knownType)) {
            if (service.bonded) {
                service.mSensorManager.disconnect(address);
                return;
            }
            if (service.mSensorManager != null) {
                service.mSensorManager.disconnectAll(new JobConfigProvider(4));
            }
        }
        if (!sensor.equals("ISC") && !sensor.equals("SPD") && !sensor.equals("CDC")) {
            service.deviceTable.refreshDevice(sensor);
            service.deviceTable.setDeviceFlag(services, sensor);

            if (sensor.equals("CC")) {
                // Clearing synced makes onStatus, onRecord, onSample, onTick and the other gated
                // writers return early until it is set again.
                service.synced = false;
                service.statusFlags = flags;
                int activity = LoggerService.activityTypeOf(flags);
                service.activityType = activity;
                service.computerManager.address = address;
                service.computerManager.mode = flags;
                // Controller path: the device controller and its computer take the address and
                // flags, and running plus lastEventTime are set before sensors are requested. Each
                // requestSensors call in this method passes its own CommandDispatcher index (0, 1
                // or 2), or JobConfigProvider(5) on the 0x10 path.
                if ((flags & 4) != 0) {
                    DeviceController controller = service.deviceController;
                    controller.address = address;
                    controller.flags = flags;
                    controller.computer.flagsP = flags;
                    controller.computer.lastEventTime = SystemClock.elapsedRealtime();
                    controller.computer.running = true;
                    service.computerManager.requestSensors(address, flags, new CommandDispatcher(this, 0));
                } else if (disableSensor) {
                    service.computerManager.requestSensors(address, flags, new JobConfigProvider(5));
                } else if (TypeFlags.isKnownType(flags)) {
                    DeviceSession session = service.deviceSession;
                    session.address = address;
                    // pending is raised only when there is an address to act on; deviceType is
                    // stored either way.
                    if (address != null) {
                        session.pending = true;
                    }
                    session.deviceType = flags;
                    // This five-byte write-without-response goes out before the busy check, so it
                    // is sent on both of the branches below.
                    session.bleManager.writeNoResponse(address, StatusUuids.characteristic4053,
                            new byte[]{(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
                    // While the session is busy, it is rebooted with a command and a text write,
                    // and busy is then cleared; no sensors are requested on this branch.
                    if (service.deviceSession.busy) {
                        Log.e("LoggerService", "==== DFU reboot ===");
                        DeviceSession session2 = service.deviceSession;
                        session2.pending = true;
                        session2.sendCommand(true);
                        service.deviceSession.sendText(address, service.connectedDeviceName, service.notificationHelper);
                        service.deviceSession.busy = false;
                    } else {
                        service.computerManager.requestSensors(address, flags, new CommandDispatcher(this, 1));
                    }
                } else {
                    service.computerBridge.address = address;
                    service.mSensorManager.hasCharacteristic(address, StatusUuids.service4005,
                            StatusUuids.characteristic4055);
                    CyclingComputer2 cycleComputer = (CyclingComputer2) service.computerBridge.computer;
                    cycleComputer.running = false;
                    cycleComputer.sendTimestamp = SystemClock.elapsedRealtime();
                    // Whether characteristic405b exists on service4005 chooses the model, and
                    // usesPa500 is kept so that send() later writes to 405b rather than 4055.
                    boolean usePa500 = ((GattManager) service.computerBridge.bleManager).hasCharacteristic(
                            address, StatusUuids.service4005, StatusUuids.characteristic405b);
                    service.computerBridge.usesPa500 = usePa500;
                    CyclingComputer2 machine = (CyclingComputer2) service.computerBridge.computer;
                    machine.stateChangedAt = SystemClock.elapsedRealtime();
                    machine.connected = true;
                    // PA500B gives segmentIndex 25, digitIndex 16 and enabled; RD500B gives 24, 15
                    // and disabled. The buffers below are sized from these, e.g. for PA500B buffer
                    // and extraBuffer are 25 bytes and spareBuffer is 16, while scratchBuffer is
                    // always 11.
                    DeviceModel deviceModel = usePa500 ? DeviceModel.PA500B : DeviceModel.RD500B;
                    SegmentDisplayWriter segDisplay = machine.encoder;
                    if (deviceModel == DeviceModel.RD500B) {
                        segDisplay.segmentIndex = 24;
                        segDisplay.digitIndex = 15;
                        segDisplay.enabled = false;
                    } else if (deviceModel == DeviceModel.PA500B) {
                        segDisplay.segmentIndex = 25;
                        segDisplay.digitIndex = 16;
                        segDisplay.enabled = true;
                    }
                    segDisplay.buffer = new byte[segDisplay.segmentIndex];
                    segDisplay.extraBuffer = new byte[segDisplay.segmentIndex];
                    segDisplay.scratchBuffer = new byte[11];
                    segDisplay.spareBuffer = new byte[segDisplay.digitIndex];
                    // flagS is always the opposite of usePa500.
                    if (usePa500) {
                        machine.flagS = false;
                    } else {
                        machine.flagS = true;
                    }
                    service.computerManager.requestSensors(address, flags, new CommandDispatcher(this, 2));
                }
                // locationStarted makes location updates start at most once, whichever computer
                // connects first.
                if (!service.locationStarted) {
                    service.startLocationUpdates();
                    service.locationStarted = true;
                }
            } else if (!sensor.equals("STB-1000") && sensor.equals("DI2")) {
                CyclingComputer cycleComputer1 = service.mCyclingComputer;
                cycleComputer1.sensorId = address;
                cycleComputer1.updateSensorFlags();
                ActionDispatcher actionDispatcher = service.actionDispatcher;
                ((AtomicReference) actionDispatcher.first).getAndSet(address);
                actionDispatcher.resetSlots();
            }

            // A pending DFU reboot reports the connection itself
            if (cesConnected) return;
            // Every sensor that is not speed or cadence is announced here with its flags passed as
            // the CEDS value.
            this.sendDeviceConnected(services, flags, address, device, sensor);
        } else {
            // addMarker is called only when removeMarker returns false for the address.
            if (!LoggerService.removeMarker(service, address))
                LoggerService.addMarker(service, address);
        }
    }

    /**
     * Only "CC" is handled. The receiver key is picked with the same flag order as
     * handleConnectRequest: bit 4 unregisters "y" from the device controller's service, a known
     * type "v" from the session's, and otherwise "s" from the bridge's. "s" is then also
     * unregistered from the computer manager's logger in every case.
     */
    public void handleDeviceType(int flags, String sensor) {
        if (!sensor.equals("CC")) {
            return;
        }
        if ((flags & 4) != 0) {
            DeviceController ownerService = service.deviceController;
            LocalReceiverManager.unregister(ownerService.service, "y");
        } else if (TypeFlags.isKnownType(flags)) {
            DeviceSession ownerService2 = service.deviceSession;
            LocalReceiverManager.unregister(ownerService2.service, "v");
        } else {
            LoggerService ownerService3 = (LoggerService) service.computerBridge.service;
            LocalReceiverManager.unregister(ownerService3, "s");
        }
        LocalReceiverManager.unregister(service.computerManager.logger, "s");
    }

    public ServiceCallbacks(LoggerService service, int variant) {
        this.mode = variant;
        this.service = service;
    }

    /**
     * Linear scan under the list's monitor. Java monitors are reentrant, so addServiceAddress can
     * call this while already holding the same lock.
     */
    public boolean hasService(String address) {
        LoggerService service1 = service;
        synchronized (service1.serviceAddresses) {
            Iterator<String> it = service1.serviceAddresses.iterator();
            while (it.hasNext()) {
                if (it.next().equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the first equal entry and breaks at once, because going on with the for-each after
     * removing would risk a ConcurrentModificationException. The change broadcast is sent even
     * when nothing matched.
     */
    public void removeServiceAddress(String address) {
        synchronized (service.serviceAddresses) {
            for (String existing : (ArrayList<String>) service.serviceAddresses) {
                if (existing.equals(address)) {
                    service.serviceAddresses.remove(existing);
                    break;
                }
            }
            Intent intent = new Intent("ACTION_BLUETOOTH_SERVICE_CHANGED");
            intent.putStringArrayListExtra("addresses", service.serviceAddresses);
            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
        }
    }

    /**
     * Marks a computer whose services change (it is about to take new firmware), so that they are
     * discovered afresh when it reconnects; an address already listed is not broadcast again.
     */
    public void addServiceAddress(String address) {
        // The duplicate check and the add run under one lock, so a concurrent removeServiceAddress
        // cannot slip in between them.
        synchronized (service.serviceAddresses) {
            if (hasService(address)) {
                return;
            }
            service.serviceAddresses.add(address);
            Intent intent = new Intent("ACTION_BLUETOOTH_SERVICE_CHANGED");
            intent.putStringArrayListExtra("addresses", service.serviceAddresses);
            AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
        }
    }

    @Override
    public void onFinish() {
        // A lap is added with 0 and false each time the finish callback fires.
        service.addLap(0, false);
    }

    /**
     * Throttled setting write to the controller's computer. While paused or unsynced,
     * pausedElapsed keeps moving forward, so the first write after resuming comes a full interval
     * later. Example with shortInterval and pausedElapsed 10000: a tick at 15000 gives 5000, which
     * is not due, and one at 15001 is due.
     */
    @Override
    public void onTick() {
        String addr = service.deviceController.address;
        if (addr == null) return;
        long elapsed = SystemClock.elapsedRealtime();
        boolean intervalDue = service.shortInterval
                ? (elapsed - service.pausedElapsed) > 5000
                : (elapsed - service.pausedElapsed) > 10000;
        if (service.paused) { service.pausedElapsed = elapsed; return; }
        if (!service.synced) { service.pausedElapsed = elapsed; return; }
        if (!intervalDue) return;
        service.pausedElapsed = elapsed;
        ComputerSetting setting = null;
        // The setting is cloned under the manager's lock, so the apiFlags override applies only to
        // the copy that is sent and never to the shared setting.
        synchronized (service.computerManager) {
            ComputerSetting s = service.computerManager.setting;
            if (s != null) { Object cloned = s.clone(); setting = (ComputerSetting) cloned; setting.apiFlags = 0x1800; }
        }
        service.mSensorManager.writeComputerSetting(addr, CustomUuids.characteristic4022, setting);
    }

    /**
     * The entry is looked up outside the lock and changed inside it. It is marked invalid, its
     * speed takes the status, and count is added to both the primary and the secondary totals.
     */
    public void updateStatus(String targetId, float status, long count) {
        SensorReading cc = service.deviceTable.getDevice(targetId);
        synchronized (service.deviceTable.devices) {
            cc.timestamp = SystemClock.elapsedRealtime();
            cc.valid = false;
            cc.speed = status;
            cc.primaryTotal += count;
            cc.secondaryTotal += count;
        }
    }

    /**
     * A reading below 20 counts as 0. The smoothed value takes the unclipped reading first, then
     * the reading is capped at the truncated smoothed value plus 30. Example: smoothed 100 and
     * reading 200 give a smoothed value of 110, a cap of 140 and a cadence of 140. A zero reading
     * sets the smoothed value back to 0 and the cadence to 0.
     */
    public void updateSignal(String targetId, float status) {
        SensorReading cc = service.deviceTable.getDevice(targetId);
        synchronized (service.deviceTable.devices) {
            cc.timestamp = SystemClock.elapsedRealtime();
            cc.valid = false;
            if (status < 20) { status = 0.0F; }

            // Smoothed value; a reading may exceed it by at most 30
            cc.altitudeHolder.altitude = 0.1F * status + 0.9F * cc.altitudeHolder.altitude;
            float limit = (int) cc.altitudeHolder.altitude + 30.0F;
            if (status > limit) {
                status = limit;
            }

            if (status <= 0.0F) {
                cc.altitudeHolder.altitude = status;
            }
            cc.cadence = (int) status;
        }
    }

    /**
     * The timestamp is refreshed only for a reading already marked valid; the state (the battery
     * level that a sensor's battery read gives) is stored either way.
     */
    public void setSensorState(int value, String sensorId) {
        SensorReading cc = service.deviceTable.getDevice(sensorId);
        synchronized (service.deviceTable.devices) {
            if (cc.valid) {
                cc.timestamp = SystemClock.elapsedRealtime();
            }
            // The state value is stored in the reading's sensorId field.
            cc.sensorId = value;
        }
    }

    /**
     * connectingServices comes from LoggerService.updateSensorFlags called with true.
     * handleConnectRequest passes the connect flags as ceds, and onDeviceSelected passes 0.
     */
    public void sendDeviceConnected(int services, int ceds, String address, String device, String sensor) {
        Intent intent = new Intent("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        intent.putExtra("address", address);
        intent.putExtra("device", device);
        intent.putExtra("sensor", sensor);
        intent.putExtra("services", services);
        intent.putExtra("connectingServices",
                LoggerService.updateSensorFlags(service, address, sensor, services, true));
        intent.putExtra("CEDSCharacteristics", ceds);
        AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
    }

    /**
     * The extras use different names from the parameters: characteristic is sent as "manufacture"
     * and state as "powerSensorType".
     */
    public void sendDevicePaired(String address, String device, String sensor, int characteristic, int state, int services, int ceds) {
        Intent intent = new Intent("ACTION_BLUETOOTH_SMART_DEVICE_PAIRED");
        intent.putExtra("address", address);
        intent.putExtra("device", device);
        intent.putExtra("sensor", sensor);
        intent.putExtra("manufacture", characteristic);
        intent.putExtra("powerSensorType", state);
        intent.putExtra("services", services);
        intent.putExtra("CEDSCharacteristics", ceds);
        AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
    }

    /**
     * Sent only when the service is bonded and encrypted and bit 0x2 of autoPauseState is set. Bit
     * 0x2 of pauseTicks is set once the alert goes out, so later calls return early while that bit
     * stays set.
     */
    public void sendSecurityAlert() {
        if (!service.bonded) return;
        if (!service.encrypted) return;
        if ((service.autoPauseState & 0x2) == 0) return;
        if ((service.pauseTicks & 0x2) != 0) return;
        service.pauseTicks |= 0x2;
        Intent intent = Utils.createIntentWithExtra(1, "ACTION_SECURITY_ALERT", "type");
        AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
    }

    /**
     * The intent is sent on unchanged to the local broadcaster.
     */
    public void forwardRd500bButtonStatus(Intent intent) {
        intent.getAction().equals("ACTION_CC_RD500B_BUTTON_STATUS");
        AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
    }

    /**
     * Unlike the other data writers, lap data is written without the paused and synced checks:
     * 4054 with count argument 5.
     */
    @Override public void onLap(Object[] data) {
        String addr = service.deviceController.address;
        if (addr != null) {
            service.mSensorManager.writeMultipleNoResponse(addr,
                    StatusUuids.characteristic4054, data, 5);
        }
    }

    /**
     * Status data goes to characteristic4059 as a multi-write with argument 7, and only while
     * recording is active and synced.
     */
    @Override public void onStatus(Object[] data) {
        if (service.paused) return;
        if (!service.synced) return;
        String addr = service.deviceController.address;
        if (addr != null) {
            service.mSensorManager.writeMultipleNoResponse(addr,
                    StatusUuids.characteristic4059, data, 7);
        }
    }

    /**
     * resumeRecording is called for every mode.
     */
    @Override public void onStart() {
        switch (mode) {
            case 3:
                LoggerService.resumeRecording(service);
                break;
            default:
                LoggerService.resumeRecording(service);
                break;
        }
    }

    /**
     * startRecording is called for every mode.
     */
    @Override public void onStop() {
        switch (mode) {
            case 3:
                LoggerService.startRecording(service);
                break;
            default:
                LoggerService.startRecording(service);
                break;
        }
    }

    /**
     * pauseRecording(service, false) is called for every mode.
     */
    @Override public void onClear() {
        switch (mode) {
            case 3:
                LoggerService.pauseRecording(service, false);
                break;
            default:
                LoggerService.pauseRecording(service, false);
                break;
        }
    }

    /**
     * onLocationChanged(service, true) is called for every mode.
     */
    @Override public void onPause() {
        switch (mode) {
            case 3:
                LoggerService.onLocationChanged(service, true);
                break;
            default:
                LoggerService.onLocationChanged(service, true);
                break;
        }
    }

    /**
     * Mode 3 disconnects the bridge's address through the sensor manager when one is set; any
     * other mode disconnects the device controller.
     */
    @Override public void onReset() {
        switch (mode) {
            case 3:
                LoggerService self = service;
                String addr = (String) self.computerBridge.address;
                if (addr != null) {
                    self.mSensorManager.disconnect(addr);
                }
                break;
            default:
                service.deviceController.disconnect();
                break;
        }
    }

    /**
     * Both forms go to characteristic4058: heavy data as one write of data[0], light data as a
     * multi-write with argument 6.
     */
    @Override public void onRecord(Object[] data, boolean isHeavy) {
        if (service.paused) return;
        if (!service.synced) return;
        String addr = service.deviceController.address;
        if (addr != null) {
            if (isHeavy) {
                service.mSensorManager.writeNoResponse(addr,
                        StatusUuids.characteristic4058, data[0]);
            } else {
                service.mSensorManager.writeMultipleNoResponse(addr,
                        StatusUuids.characteristic4058, data, 6);
            }
        }
    }

    /**
     * Light samples go as a multi-write to 4053 with argument 4; heavy samples are queued by hand,
     * as the comment below says.
     */
    @Override public void onSample(Object[] data, boolean isHeavy) {
        if (service.paused) return;
        if (!service.synced) return;
        String addr = service.deviceController.address;
        if (addr == null) return;

        if (isHeavy) {
            // Offered straight to the command queue as a single write-without-response command
            UUID uuid = StatusUuids.characteristic4053;
            // Nothing is queued once the sensor manager has been released, and the sample is
            // dropped silently.
            if (!service.mSensorManager.released) {
                BleCommand cmd = new BleCommand(CommandType.WritesNoResponse, addr, null, uuid, data, 0);
                service.mSensorManager.commandQueue.offer(cmd);
            }
        } else {
            service.mSensorManager.writeMultipleNoResponse(addr,
                    StatusUuids.characteristic4053, data, 4);
        }
    }

    /**
     * Only data[0] is written, to characteristic405a, under the same gates as the other writers.
     */
    @Override public void onSendNotification(Object[] data) {
        if (service.paused) return; if (!service.synced) return;
        String addr = service.deviceController.address;
        if (addr == null) return;
        service.mSensorManager.writeNoResponse(addr,
                StatusUuids.characteristic405a, data[0]);
    }

    /**
     * Only data[0] is written, to characteristic40ff, under the same gates as the other writers.
     */
    @Override public void onDebugPacket(Object[] data) {
        if (service.paused) return; if (!service.synced) return;
        String addr = service.deviceController.address;
        if (addr == null) return;
        service.mSensorManager.writeNoResponse(addr,
                CustomCharUuids.characteristic40ff, data[0]);
    }

    /**
     * Writes the path and content packet for the bridge computer and returns whether it was
     * written. The mtu argument is compared with elapsedRealtime as a timestamp. The write is
     * forced when mtu is within 3 s of now or when more than 11 s have passed since the last data
     * write. Example: now 50000 with mtu 48000 gives 2000, so it writes. Pausing cancels both the
     * write and the setting refresh.
     */
    @Override public boolean send(byte[] path, byte[] content, boolean permFlag, long mtu) {
        String addr = (String) service.computerBridge.address;
        if (addr == null) return false;
        long now = SystemClock.elapsedRealtime();
        boolean intervalDue = service.shortInterval ? (now - service.pausedElapsed) > 5000 : (now - service.pausedElapsed) > 10000;
        if ((now - mtu) < 3000L) {
            permFlag = true;
        }
        if ((now - service.lastDataTime) > 11000) {
            permFlag = true;
        }
        if (service.paused) {
            intervalDue = false;
            permFlag = false;
        }

        boolean sent = true;
        if (permFlag) {
            Object[] tempData = new Object[]{path, content};
            service.mSensorManager.writeMultipleNoResponse(addr,
                    service.computerBridge.usesPa500 ? StatusUuids.characteristic405b : StatusUuids.characteristic4055,
                    tempData, 0);
            service.lastDataTime = now;
        } else {
            sent = false;
        }

        // The setting refresh shares pausedElapsed with onTick. A wait is scheduled only after a
        // data write, and only when none is queued already.
        if (intervalDue) {
            if (permFlag) {
                if (!service.waitCommandQueued) {
                    service.mSensorManager.scheduleWait();
                }
            }
            service.pausedElapsed = now;
            ComputerSetting setting = null;
            synchronized (service.computerManager) {
                ComputerSetting s = service.computerManager.setting;
                if (s != null) {
                    Object cloned = s.clone();
                    setting = (ComputerSetting) cloned;
                    setting.apiFlags = 0x1800;
                }
            }
            // A setting is written only when the manager holds one to clone.
            if (setting != null) {
                service.mSensorManager.writeComputerSetting(addr, CustomUuids.characteristic4022, setting);
            }
        }
        return sent;
    }

    /**
     * Each mode reads the buffer in its own way; modes 0 and the default rewind to position 0
     * first and ignore any earlier position.
     */
    @Override public void writeTo(ByteBuffer buffer) {
        LoggerService self = service;
        switch (mode) {
            case 0: {
                ((Buffer) buffer).position(0);
                // The firmware folder is chosen from this int: isBit40Set is tried before
                // isBit100Set, and CC-GPS100 is used when neither matches.
                int deviceFlags = buffer.getInt();
                String COMservername;

                DispatchHandler downloader = self.locationDispatcher;
                if (TypeFlags.isBit40Set(deviceFlags)) {
                    COMservername = ApiEndpoints.firmwareBase + "CC-GPS200/";
                } else if (TypeFlags.isBit100Set(deviceFlags)) {
                    COMservername = ApiEndpoints.firmwareBase + "CC-GPS100N/";
                } else {
                    COMservername = ApiEndpoints.firmwareBase + "CC-GPS100/";
                }
                boolean downloadSuccess = downloader.downloadFile(Utils.concat2(COMservername, "latest.json"),
                        ((File) downloader.payload).getPath() + "/firmwares/list.json");

                FirmwareList firmwareListApp = new FirmwareList();
                FirmwareList firmwareListNordic = new FirmwareList();
                // A failed download, unreadable file or bad JSON leaves both lists empty, and the
                // broadcast below is sent in every case.
                if (downloadSuccess) {
                    DispatchHandler tp = self.locationDispatcher;
                    LinkedHashMap<String, TreeMap<Integer, String>> fwListApp_File;
                    LinkedHashMap<String, TreeMap<Integer, String>> fwListNordic_File;

                    String listJson = Utils.appendFilePath((File) tp.payload, new StringBuilder(), "/firmwares");

                    File folder = new File(listJson);
                    File file = new File(folder, "list.json");
                    JSONObject listJSON = null;
                    if (file.exists()) {
                        String listFileStr = null;
                        try {
                            FileInputStream listFile = new FileInputStream(file);
                            byte[] fileData = new byte[(int) file.length()];
                            listFile.read(fileData);
                            listFile.close();
                            listFileStr = new String(fileData, "UTF-8");
                        } catch (IOException e) { }
                        if (listFileStr != null) {
                            try {
                                listJSON = new JSONObject(listFileStr);
                            } catch (JSONException e) { }
                        }
                    }

                    fwListApp_File = firmwareListApp.firmwareMap;
                    fwListNordic_File = firmwareListNordic.firmwareMap;
                    fwListApp_File.clear();
                    fwListNordic_File.clear();

                    // "ap"/"en-ja" is read only when isBit40Set holds and is stored at index 1;
                    // "nr" is always read and stored at index 0, each keyed by its version. Both
                    // lookups share one try, so a missing "ap" also skips "nr".
                    if (listJSON != null) {
                        try {
                            if (TypeFlags.isBit40Set(deviceFlags)) {
                                JSONObject apObj = listJSON.getJSONObject("ap").getJSONObject("en-ja");
                                String apVersion = apObj.getString("version");
                                String apURL = apObj.getString("url");
                                if (fwListApp_File.get(apVersion) == null) {
                                    TreeMap<Integer, String> apMap = new TreeMap<>();
                                    apMap.put(1, apURL);
                                    fwListApp_File.put(apVersion, apMap);
                                }
                            }

                            JSONObject nrObj = listJSON.getJSONObject("nr");
                            String nrVersion = nrObj.getString("version");
                            String nrURL = nrObj.getString("url");
                            if (fwListNordic_File.get(nrVersion) == null) {
                                TreeMap<Integer, String> nrMap = new TreeMap<>();
                                nrMap.put(0, nrURL);
                                fwListNordic_File.put(nrVersion, nrMap);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Intent intent = new Intent("ACTION_PACKET_FIRMWARE_LIST");
                intent.putExtra("apList", (Parcelable) firmwareListApp);
                intent.putExtra("nrList", (Parcelable) firmwareListNordic);
                AndroidCompatHelper.getLocalBroadcaster(self).sendBroadcast(intent);
                return;
            }
            case 1: {
                // The second string is read at the first string's length plus one, e.g. source
                // "abc" puts the destination at offset 4.
                String srcPath = LoggerService.readString(buffer, 0);
                String localPath = LoggerService.readString(buffer, srcPath.length() + 1);

                boolean success = service.locationDispatcher.downloadFile(srcPath, localPath);

                DownloadItem item = new DownloadItem();
                item.source = srcPath;
                item.destination = localPath;

                Intent intent = new Intent("ACTION_FILE_DOWNLOAD_RESULT");
                intent.putExtra("item", (Parcelable) item);
                // Status 0 reports a successful download and 1 a failure.
                intent.putExtra("status", success ? 0 : 1);
                AndroidCompatHelper.getLocalBroadcaster(self).sendBroadcast(intent);
                return;
            }
            default: {
                ((Buffer) buffer).position(0);
                // The leading long is formatted as at least 12 zero-padded lowercase hex digits,
                // e.g. 0x1a2b becomes "000000001a2b", and that text is the prefix given to the
                // filter.
                String dbgFilePath = String.format(Locale.US, "%012x", Long.valueOf(buffer.getLong()));

                File tempDir = new File(Utils.appendFilePath(self.getFilesDir(), new StringBuilder(), "/temp"));
                String[] cacheFiles = tempDir.list(new PrefixFileFilter(dbgFilePath, 1));
                String fileName2 = Utils.appendFilePath(self.getFilesDir(), new StringBuilder(), "/temp");
                File file2 = new File(fileName2);

                // File.list returns null when the temp directory is missing or unreadable, and
                // then nothing is deleted.
                for (String fileName : cacheFiles != null ? cacheFiles : new String[0]) {
                    new File(file2, fileName).delete();
                }
                return;
            }
        }
    }

    /**
     * Only "ISC", "SPD" and "CDC" are handled, and other types are ignored. This repeats
     * handleConnectRequest's marker call, refreshes the device-table entry and announces the
     * connection with ceds 0.
     */
    public void onDeviceSelected(String MACaddress, int deviceFlagsOriginate, String deviceName, String deviceFlagsReceivedMaybeMAC) {
        if (deviceFlagsReceivedMaybeMAC.equals("ISC") || deviceFlagsReceivedMaybeMAC.equals("SPD") || deviceFlagsReceivedMaybeMAC.equals("CDC")) {
            LoggerService self = service;
            if (!LoggerService.removeMarker(service, MACaddress))
                LoggerService.addMarker(service, MACaddress);
            self.deviceTable.refreshDevice(deviceFlagsReceivedMaybeMAC);
            self.deviceTable.setDeviceFlag(deviceFlagsOriginate, deviceFlagsReceivedMaybeMAC);
            sendDeviceConnected(deviceFlagsOriginate, 0, MACaddress, deviceName, deviceFlagsReceivedMaybeMAC);
        }
    }
}
