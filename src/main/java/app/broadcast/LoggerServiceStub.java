/*
 * Binder stub for the logger service: onTransact reads each transaction code's arguments from the
 * Parcel in a fixed order and calls the matching operation, which then changes fields of the
 * attached LoggerService or starts BLE work. Each operation, apart from the binder bookkeeping
 * methods, first calls checkCallerAttached, which throws once service is cleared and returns false
 * for callers in another process, so such calls are acknowledged but change nothing. Most BLE
 * requests register a LocalReceiverManager receiver, activate it, then issue the read or write,
 * reporting a -1 or null result and unregistering if it cannot be queued. Many operations choose
 * deviceSession or deviceController by TypeFlags.isKnownType(svc.statusFlags).
 */
package app.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;

import com.fenmeno.cycling.debug.type.DebugParams;
import com.fenmeno.cycling.debug.type.SC100BDebug;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.Binary;
import com.fenmeno.cycling.type.CCSensorSet;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Countdown;
import com.fenmeno.cycling.type.DownloadItem;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.FitInformation;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.LocationMark;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TargetAltitude;
import com.fenmeno.cycling.type.Waypoints;

import app.ble.BleCommand;
import app.ble.CommandType;
import app.ble.CallbackAdapter;
import app.ble.GattConnection;
import app.ble.GattController;
import app.ble.GattManager;
import app.ble.MacAddressUtil;
import app.cache.ActionDispatcher;
import app.cache.ChannelSeries;
import app.core.MultiRoleHelper;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.PayloadBuffer;
import app.crms.FileInfoRequest;
import app.cycling.callback.TaskRunner;
import app.cycling.core.CyclingComputer;
import app.ble.cycling.CcDeviceProfile;
import app.cycling.core.CyclingComputer2;
import app.cycling.core.LogMessage;
import app.cycling.core.MailPoller;
import app.cycling.core.MessageQueue;
import app.cycling.core.RecordEncoder;
import app.cycling.core.RideStateAdapter;
import app.cycling.core.ScreenController;
import app.task.BlinkTask;
import app.intent.Utils;
import app.sensor.DeviceInfo;
import app.sensor.SensorBlock;
import app.trip.AutoLapDetector;
import app.trip.CommandDispatcher;
import app.trip.RingBuffer;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.CcServiceUuids;
import ble.protocol.CustomCharUuids;
import ble.protocol.CustomUuids;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.ExtraUuids;
import ble.protocol.ProtocolUuids;
import ble.protocol.StatusUuids;
import ble.protocol.TypeFlags;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

public final class LoggerServiceStub extends android.os.Binder implements CyclingService {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Every operation reads this through checkCallerAttached, which throws IllegalStateException
     * while it is null, and isBinderAlive and pingBinder report false in that state, so clearing
     * it detaches the whole stub at once.
     */
    public LoggerService service;
    /**
     * Holds at most one recipient: linkToDeath overwrites it whatever the binder state, and
     * unlinkToDeath clears it only while a service is attached, returning false otherwise.
     */
    public DeathRecipient deathRecipient;

    /**
     * true hands the work to a LoggerTask on a new thread and returns at once; false never starts
     * anything and at most broadcasts an OK result marked fake=true, leaving the paused and
     * recording fields as they are.
     */
    @Override public void setAutoStart(boolean twitterFlag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        if (twitterFlag) {
            new Thread(new LoggerTask(svc, 2)).start();
        } else {
            // Nothing is sent unless paused is set. With recording also set the reply is the
            // pause-recording result, otherwise the start-recording result; e.g. paused true and
            // recording false broadcasts ACTION_LOGGER_SERVICE_START_RECORDING_RESULT with result
            // OK.
            if (svc.paused) {
                if (svc.recording) {
                    Intent intent = new Intent("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
                    intent.putExtra("result", "OK");
                    intent.putExtra("fake", true);
                    AndroidCompatHelper.getLocalBroadcaster(svc).sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
                    intent.putExtra("result", "OK");
                    intent.putExtra("fake", true);
                    AndroidCompatHelper.getLocalBroadcaster(svc).sendBroadcast(intent);
                }
            }
        }
    }

    @Override public void setDeviceName(String name) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        boolean useClassicBranch = TypeFlags.isKnownType(svc.statusFlags);
        // stopTransfer is true when the session is transferring or statusFlags is a known type; in
        // that case only session state is touched and the controller address check below is never
        // reached, even if name matches it.
        boolean stopTransfer = svc.deviceSession.transferring ? true : useClassicBranch;
        // Raised before the branch, so both the early-return path and the controller path leave
        // this static flag set.
        CdtsTripSync.sInUse.set(true);
        if (stopTransfer) {
            DeviceSession sm = svc.deviceSession;
            CdtsTripSync connection = sm.connection;
            if (connection != null) {
                // busy is raised and cmdPending dropped on the session's current connection, if
                // there is one; transferring is cleared in either case before returning.
                connection.busy.set(true);
                connection.cmdPending.set(false);
            }
            sm.transferring = false;
            return;
        }
        DeviceController connector = svc.deviceController;
        if (name.equals(connector.address)) {
            CommandDispatcher retry = connector.firmware.listener;
            if (retry != null) {
                FirmwareTransfer transfer = (FirmwareTransfer) retry.target;
                // started makes the delayed task one-shot: the first matching call marks it and
                // posts a BlinkTask to the transfer controller's handler with a 1000 ms delay, and
                // later calls find started already true and post nothing.
                if (!transfer.started) {
                    transfer.started = true;
                    transfer.controller.handler.postDelayed(new BlinkTask(retry, 17), 1000L);
                }
            }
        }
    }

    @Override public void setBrightness(int value) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ServiceCallbacks callbacks = svc.stateCallback;
        MultiTaskHandler th = svc.eventHandler;
        // The int is not applied here: it is written as 4 bytes into a PayloadBuffer obtained for
        // stateCallback and posted to the service's event handler, which processes it later.
        PayloadBuffer pb = th.obtainBuffer(callbacks);
        pb.buffer.putInt(value);
        th.postBuffer(pb);
    }

    @Override public void setTrackFiles(String mac, ArrayList files, boolean twitter) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DeviceController connector = svc.deviceController;
        // Ignored unless mac matches the controller's current address exactly; a null mac throws
        // NullPointerException from equals.
        if (!mac.equals(connector.address)) return;
        CRC32 crc = new CRC32();
        for (Binary f : (ArrayList<Binary>) files) {
            // Reset per file, so each CRC32 covers only that file's data array rather than a
            // running total across all files.
            crc.reset();
            crc.update(f.data, 0, f.data.length);
            String.format("address %08x size %08x crc %08x", f.address, f.data.length, crc.getValue());
        }
        // flagJ and clearAddress are set before the descriptor writes; the two writes put 0 on
        // 405c and then 2 on 40f5 of the same device, in that order.
        connector.computer.flagJ = true;
        connector.clearAddress();
        connector.bleManager.writeDescriptor(mac, StatusUuids.service4005,
                StatusUuids.characteristic405c,
                0);
        connector.bleManager.writeDescriptor(mac, CustomCharUuids.service400f,
                CustomCharUuids.characteristic40f5,
                2);
        // The FirmwareTransfer is built now with the file list, the notification helper and the
        // twitter flag, but it is only started by the TaskRunner posted on the controller's
        // handler.
        FirmwareTransfer sender = new FirmwareTransfer(connector, mac, files, svc.notificationHelper, twitter);
        // The transfer starts 3 s after the unlock writes were queued.
        connector.handler.postDelayed(new TaskRunner(connector, sender, 8), 3000L);
    }

    @Override public void setAlarms(boolean flagChanged, int intervalMinutes,
            ArrayList settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        MailPoller poller = svc.mailPoller;
        // Three independent change tests: enabled flag, interval and account list. If none differs
        // the poller is left alone and no poll is scheduled; e.g. the same accounts with interval
        // 15 changed to 30 updates interval and reschedules but keeps the account list and its
        // listeners.
        boolean flagDiff = flagChanged != poller.enabled;
        boolean intervalDiff = intervalMinutes != poller.interval;
        int sA = settings.size();
        int sB = poller.summaries.size();
        boolean listsDiffer = sA != sB;
        if (!listsDiffer) {
            for (int i = 0; i < settings.size(); i++) {
                MailAccount incoming = (MailAccount) settings.get(i);
                MailAccount current = (MailAccount) poller.summaries.get(i);
                // Accounts are compared by position and by type, hostname, user and password only,
                // so the same accounts in another order count as a change. The incoming account's
                // hostname, user and password must be non-null, since equals is called on them.
                if (incoming.type != current.type || !incoming.hostname.equals(current.hostname)
                    || !incoming.user.equals(current.user) || !incoming.password.equals(current.password)) {
                    listsDiffer = true;
                    break;
                }
            }
        }
        if (flagDiff || intervalDiff || listsDiffer) {
            poller.enabled = flagChanged;
            poller.interval = intervalMinutes;
            if (listsDiffer) {
                // summaries and listeners are rebuilt together under the poller's lock: each
                // account is cloned before storing, and one null listener is added per account so
                // both lists keep the same length and index.
                synchronized (poller) {
                    poller.summaries.clear();
                    poller.listeners.clear();
                    for (MailAccount src : (ArrayList<MailAccount>) settings) {
                        poller.summaries.add((MailAccount) src.clone());
                        poller.listeners.add(null);
                    }
                }
            }
            // Reached on any of the three changes, so a flag-only or interval-only change still
            // reschedules polling.
            poller.schedulePoll();
        }
    }

    /**
     * The Countdown is stored by reference on the controller computer, replacing any earlier one;
     * a null argument clears it.
     */
    @Override public void setCountdown(Countdown countdown) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.deviceController.computer.countdown = countdown;
    }

    @Override public void setStartTime(long startTime) {
        if (!checkCallerAttached()) return;
        // The same timestamp goes to the sensor manager and to the static
        // CcDeviceProfile.lastSeen, which is shared by every user of that class rather than held
        // per service.
        this.service.mSensorManager.timestamp = startTime;
        CcDeviceProfile.lastSeen = startTime;
    }

    @Override public void setPage(int value) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        RingBuffer buf = svc.deviceTable.scanner;
        // Values below 1 become 1; e.g. setPage(0) and setPage(-3) both set step 1. Samples,
        // start, size and total are cleared in the same locked block, so code that also locks buf
        // never sees the new step with old samples.
        synchronized (buf) {
            int count = Math.max(value, 1);
            buf.step = count;
            for (int i = 0; i < buf.values.length; i++) {
                buf.values[i] = 0L;
            }
            buf.start = 0;
            buf.size = 0;
            buf.total = 0L;
        }
    }

    /**
     * Runs only the attach check, which still throws IllegalStateException when the service is
     * detached; there is no other effect.
     */
    @Override public void resetTrip() {
        checkCallerAttached();
    }

    @Override public void setBacklight(boolean flag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // computerBridge.computer must be a CyclingComputer2 or the cast throws
        // ClassCastException; setDisplayFlags, setUnitMetric, setNotifications, setNightMode and
        // setWaypointPages cast it the same way.
        CyclingComputer2 target = (CyclingComputer2) svc.computerBridge.computer;
        target.flagL = flag;
    }

    @Override public void setAutoLap(AutoLap settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.autoLap = settings;
        int rawInterval = settings.time;          // BCD
        // Reads the value as hhmm in decimal: 130 gives 1 * 60 + 30 = 90 minutes, so
        // autoLapTimeInterval becomes 90 * 60,000 = 5,400,000 ms, while 45 gives 45 minutes.
        int totalMinutes = (rawInterval / 100) * 60 + rawInterval % 100;
        // The interval and lap distance are stored even when auto-lap is disabled. Only autoLapMode is
        // forced to 0 in that case.
        svc.autoLapTimeInterval = totalMinutes * 60_000;
        svc.autoLapDistanceCount = settings.distance;
        int mode = 0;
        if (settings.enabled) {
            // The AutoLap mode is remapped: 0 becomes 2, 1 becomes 3, 2 becomes 1, and any other
            // mode, or enabled false, leaves autoLapMode at 0.
            switch (settings.mode) {
                case 0: mode = 2; break;
                case 1: mode = 3; break;
                case 2: mode = 1; break;
                default: mode = 0; break;
            }
        }
        svc.autoLapMode = mode;
    }

    @Override public void setLapList(int phase, List sensors) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ArrayList sensorList = (ArrayList) sensors;
        // synced is set before the write is attempted; the service clears it again on
        // ACTION_CC_SYNCHRONIZE_SETTINGS and sets it on ACTION_CC_SYNCHRONIZED_SETTINGS.
        svc.synced = true;
        // A null list means the manager's stored appSensors are used: they are filtered by
        // sensorsInSet for the current address and handed to applySensors with the synchronize
        // start and finish actions.
        if (sensorList == null) {
            ComputerManager mgr = svc.computerManager;
            ArrayList set = mgr.sensorsInSet(mgr.address, mgr.appSensors);
            mgr.applySensors(set, mgr.mode, true,
                    "ACTION_CC_SYNCHRONIZE_SETTINGS", "ACTION_CC_SYNCHRONIZED_SETTINGS");
        } else {
            ComputerManager mgr = svc.computerManager;
            LocalReceiverManager helper = new LocalReceiverManager(mgr.logger, "s");
            // The start action is broadcast before the address check, so even a call without an
            // address emits ACTION_CC_SYNCHRONIZE_SETTINGS and then fails through finish.
            Intent start = new Intent("ACTION_CC_SYNCHRONIZE_SETTINGS");
            AndroidCompatHelper.getLocalBroadcaster(mgr.logger).sendBroadcast(start);
            ActionDispatcher finish = new ActionDispatcher(mgr, helper);
            String mac = mgr.address;
            if (mac == null) {
                finish.fail();
            } else {
                ArrayList ordered = mgr.sensorsInSet(mac, sensorList);
                // The status receiver is registered and activated before the write is issued, so a
                // status broadcast for that write cannot arrive before anything listens; it is
                // given the address-ordered sensor list.
                helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                        new MultiRoleHelper((Object) mgr, (Object) mac,
                                (Object) finish, (Object) ordered, 12));
                helper.registerWithSystem();
                synchronized (mgr) {
                    if (mgr.setting != null) {
                        // Only bit 0 of mode is replaced: 0xFE keeps bits 1 to 7 and phase is ORed
                        // in, e.g. mode 0x05 with phase 0 becomes 0x04 and mode 0x04 with phase 1
                        // becomes 0x05. phase must be 0 or 1 to touch bit 0 alone.
                        mgr.setting.mode = (byte) ((mgr.setting.mode & 0xFE) | phase);
                        Intent update = new Intent("ACTION_CC_RD500B_COMPUTER_SETTING_UPDATE");
                        // The updated setting is broadcast locally before the write result is
                        // known, and all of this runs under the manager's lock so setting cannot
                        // be swapped between the change and the write.
                        update.putExtra("computerSetting", (Parcelable) mgr.setting);
                        AndroidCompatHelper.getLocalBroadcaster(mgr.logger).sendBroadcast(update);
                        String.format("Flags %04x ", mgr.setting.apiFlags);
                        String.format("FlagSet %02x", mgr.setting.mode);
                        // A write that cannot be queued ends through finish.fail() here; when it
                        // is queued, the registered receiver takes over. A null setting fails the
                        // same way without writing.
                        if (!mgr.connection.writeCharacteristic(mac, CustomUuids.characteristic4022, mgr.setting)) {
                            finish.fail();
                        }
                    } else {
                        finish.fail();
                    }
                }
            }
        }
    }

    @Override public void setOption(String value, boolean flag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Only cmdPending on the session's current connection changes, to flag; with no connection
        // the call has no effect.
        if (svc.deviceSession.connection != null) {
            svc.deviceSession.connection.cmdPending.set(flag);
        }
    }

    public boolean checkCallerAttached() {
        // Throwing rather than returning false makes a detached stub fail at once, both for direct
        // calls and inside onTransact.
        if (this.service == null) {
            throw new IllegalStateException("logger service has been detached!");
        }
        // getCallingPid returns this process's pid outside a binder transaction, so direct
        // in-process calls pass. A transaction from another process gets false, each caller then
        // returns early, and onTransact still writes a normal reply with nothing changed.
        return android.os.Process.myPid() == Binder.getCallingPid();
    }

    @Override public void startRide() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DispatchHandler slot = LoggerService.scheduler;
        // Slot 2 of the scheduler's future array holds the repeating ScanTask also used by
        // setVibration, resumeRide, finishRide and transaction 13. startRide only fills an empty
        // slot and leaves a running scan alone, whereas setVibration always replaces it. The task
        // starts at once and repeats every 1000 ms.
        if (((ScheduledFuture[]) slot.owner)[2] == null) {
            ScanTask t = new ScanTask(svc, false);
            slot.scheduleRepeating(2, t, 0L, 1000L);
        }
    }

    @Override public void setFeature(String currentAddress, boolean enabled) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.mSensorManager.onPairingResult(currentAddress, enabled);
    }

    @Override public void setSound(boolean twitterFlag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.bonded = twitterFlag;
    }

    @Override public void setEnabledFor(String mac, boolean enabled) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DeviceSession sm = svc.deviceSession;
        // The call is dropped unless mac matches the session address under objectsEqual.
        // createConnection runs first because sendControl is called on sm.connection right after;
        // the three booleans passed are false, enabled and false.
        if (!AndroidCompatHelper.objectsEqual(mac, sm.address)) return;
        sm.createConnection();
        sm.connection.sendControl(false, enabled, false, svc.notificationHelper);
    }

    @Override public void setSensors(List sensors) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ArrayList sensorList = (ArrayList) sensors;
        if (sensorList == null) {
            ComputerManager mgr = svc.computerManager;
            ArrayList set = mgr.sensorsInSet(mgr.address, mgr.appSensors);
            mgr.applySensors(set, mgr.mode, false, null, "ACTION_CC_RD500B_SYNC_SENSORS");
        } else {
            ComputerManager mgr = svc.computerManager;
            String mac = mgr.address;
            // twitter chooses the write below: known-type modes write a single 1 byte to 4095,
            // other modes write the merged sensor list itself through writeSensor.
            boolean twitter = TypeFlags.isKnownType(mgr.mode);
            LocalReceiverManager helper = new LocalReceiverManager(mgr.logger, "s");
            ComputerSettingCallback finish = new ComputerSettingCallback(mgr, helper);
            // With no address the call fails before any receiver is registered.
            if (mac == null) { finish.fail(); return; }
            ArrayList ordered = mgr.sensorsInSet(mac, sensorList);
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ComputerSettingCallback(mgr, mac, finish, twitter));
            helper.registerWithSystem();
            synchronized (mgr) {
                // The merged sensor list is built only once per callback, and written from a copy,
                // so the manager keeps the computer's list. A null ccSensors fails the call before
                // anything is written.
                if ((ArrayList) finish.result == null) {
                    synchronized (mgr) {
                        if (mgr.ccSensors == null) { finish.fail(); return; }
                        mgr.mergeSensors(ordered);
                        finish.result = new ArrayList(mgr.ccSensors);
                    }
                }
                ArrayList cur = (ArrayList) finish.result;
                // filterSensorTypes trims the copied list in place for mgr.mode, so the emptiness
                // test sees the filtered list; e.g. if every merged sensor is filtered out, no BLE
                // write is made at all.
                ComputerManager.filterSensorTypes(mgr.mode, cur);
                if (!((ArrayList) finish.result).isEmpty()) {
                    if (twitter) {
                        if (!mgr.connection.writeCharacteristic(mac,
                                CustomUuids.characteristic4095,
                                new byte[] { (byte) 1 })) {
                            finish.fail();
                        }
                    } else {
                        if (!mgr.writeSensor(mac, (ArrayList) finish.result)) finish.fail();
                    }
                } else {
                    // An empty filtered list counts as success with nothing to send: status 0 is
                    // broadcast and the receiver unregistered at once, since no write was issued
                    // whose status could arrive.
                    Intent done = new Intent("ACTION_CC_RD500B_SYNC_SENSORS");
                    done.putExtra("status", 0);
                    AndroidCompatHelper.getLocalBroadcaster(mgr.logger).sendBroadcast(done);
                    helper.unregisterFromSystem();
                }
            }
        }
    }

    @Override public void stopRide() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // startRequested makes this one-shot: the first call starts location updates and sets the
        // flag, and later calls see it set and do nothing. This class never clears the flag.
        if (!svc.startRequested) {
            svc.startLocationUpdates();
            svc.startRequested = true;
        }
    }

    @Override public void setLocked(boolean flag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.bluetoothReady = flag;
        svc.mSensorManager.scanEnabled = flag;
    }

    @Override public void setRoutes(ArrayList routes) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Cleared and refilled under the list's own lock, so code that also locks locationMarks
        // never sees a half-built list; the marks are added as given.
        synchronized (svc.locationMarks) {
            svc.locationMarks.clear();
            for (LocationMark m : (ArrayList<LocationMark>) routes) svc.locationMarks.add(m);
        }
    }

    /**
     * Only raises the shared AtomicBoolean held in locationDispatcher.owner; nothing is paused
     * synchronously by this call.
     */
    @Override public void pauseRide() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ((AtomicBoolean) svc.locationDispatcher.owner).set(true);
    }

    @Override public void setLabel(String currentAddress) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        GattManager m = svc.mSensorManager;
        byte[] value = new byte[] { 0x00 };
        // disconnectingAddress is recorded before the single 0x00 byte is written to 4094, so it
        // is already set when any callback for that write runs.
        m.disconnectingAddress = currentAddress;
        m.writeCharacteristic(currentAddress, CustomUuids.characteristic4094, value);
    }

    @Override public void setKeyValue(String mac, String serverUrl) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DeviceSession sm = svc.deviceSession;
        if (!AndroidCompatHelper.objectsEqual(mac, sm.address)) return;
        // The current address and device type are saved as the last values before the connection
        // is created or changed.
        sm.lastAddress = sm.address;
        sm.lastDeviceType = sm.deviceType;
        sm.createConnection();
        // ackPending is cleared and the listener attached before anything is posted on the
        // response queue.
        sm.connection.ackPending.set(false);
        sm.connection.listener = svc.notificationHelper;
        MultiTaskHandler th = sm.connection.responseQueue;
        PayloadBuffer pb = th.obtainBuffer(sm.connection.resetTask);
        // obtainBuffer can return null; the call then ends silently, with the session fields above
        // already changed.
        if (pb == null) return;
        ByteBuffer bb = pb.buffer;
        // serverUrl goes out as 8-bit chars with a 0 terminator: "http" becomes 4 + 1 = 5 bytes.
        // Each char keeps only its low 8 bits, so U+20AC is sent as 0xAC.
        for (int i = 0; i < serverUrl.length(); i++) {
            bb.put((byte) serverUrl.charAt(i));
        }
        bb.put((byte) 0);
        th.postBuffer(pb);
    }

    @Override public void setGps(boolean flag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.phoneReady = flag;
    }

    @Override public void clearLaps() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        LoggerService.resumeRecording(svc);
    }

    @Override public void setDisplayFlags(boolean flag, boolean darkMode) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        CyclingComputer2 c = (CyclingComputer2) svc.computerBridge.computer;
        if (flag) {
            // Entering the screenH state: the state being left is remembered in pendingState for a
            // later restore, unless darkMode or nightMode is set, which leave it null. Calling
            // with flag true while already in screenH changes nothing on this computer.
            if (c.currentState != c.screenH) {
                c.pendingState = (darkMode) ? null : c.currentState;
                if (c.nightMode) c.pendingState = null;
                c.setState(c.screenH);
            }
        } else if (c.currentState == c.screenH) {
            if (c.nightMode) c.pendingState = null;
            if (c.pendingState != null) {
                c.setState(c.pendingState);
                c.pendingState = null;
            } else if (darkMode) {
                c.setState(c.pausedState);
            }
        }
        // The second computer decides its own transition from the same two flags plus its own
        // nightMode.
        CyclingComputer computer = svc.deviceController.computer;
        computer.changeState(flag, darkMode, computer.nightMode);
        DeviceSession sm = svc.deviceSession;
        // A counter of flag-true calls minus flag-false calls, floored at 0: from 0, false leaves
        // 0 and true gives 1; from 2, false gives 1.
        sm.state = Math.max(flag ? ++sm.state : --sm.state, 0);
    }

    @Override public void setAlerts(ArrayList alerts) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        for (LocationMark m : (ArrayList<LocationMark>) alerts) {
            // Removing first replaces an equal mark already in the set with the new object,
            // because HashSet.add keeps the existing element when an equal one is present. Marks
            // not in alerts stay in the set; this call only adds or refreshes.
            svc.autoLapDetector.marks.remove(m);
            svc.autoLapDetector.marks.add(m);
        }
        AutoLapDetector detector = svc.autoLapDetector;
        Objects.toString(detector.startLocation);
        String s = "";
        for (LocationMark m : (HashSet<LocationMark>) detector.marks) {
            s = Utils.newBuilderWith(s).append(m.kind).append(" ").append(m.latitude).append(" ")
                    .append(m.longitude).append(" ").append(m.radius).append("\n").toString();
        }
        // Without a start location the marks are kept but updateMarks is skipped.
        if (detector.startLocation == null) {
            return;
        }
        detector.updateMarks();
    }

    @Override public void resumeRide() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Same two steps as transaction 13: the repeating scan in slot 2 is cancelled before the
        // sensor manager's scan is stopped.
        LoggerService.scheduler.cancelTask(2);
        svc.mSensorManager.stopScan();
    }

    @Override public void setVibration(boolean vibrateFlag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DispatchHandler h = LoggerService.scheduler;
        // Always restarts the scan: the current slot-2 task is cancelled, ignoredAddresses is
        // emptied, and a new ScanTask carrying vibrateFlag starts at once with a 1000 ms period.
        h.cancelTask(2);
        svc.mSensorManager.ignoredAddresses.clear();
        ScanTask t = new ScanTask(svc, vibrateFlag);
        h.scheduleRepeating(2, t, 0L, 1000L);
    }

    @Override public void setLight(boolean enabled) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.encrypted = enabled;
        svc.mSensorManager.suspended = enabled;
    }

    @Override public void applyComputerSetting(ComputerSetting settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ComputerManager mgr = svc.computerManager;
        mgr.writeComputerSetting(settings, "ACTION_CC_RD500B_COMPUTER_SETTING_WRITE", mgr.mode, true);
    }

    @Override public IBinder asBinder() {
        return this;
    }

    @Override public void setNameAt(int index, String value) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ComputerManager mgr = svc.computerManager;
        String mac = mgr.address;
        boolean twitter = TypeFlags.isKnownType(mgr.mode);
        Sensor sensor = new Sensor();
        sensor.name = value;
        // index is split into four bytes, lowest first: 0x01020304 gives A = 0x04, B = 0x03, C =
        // 0x02, D = 0x01. setWaypointPages later keeps sensors whose B byte is 7.
        sensor.identity.quadByteA = (byte) (index & 0xFF);
        sensor.identity.quadByteB = (byte) ((index >> 8) & 0xFF);
        sensor.identity.quadByteC = (byte) ((index >> 16) & 0xFF);
        sensor.identity.quadByteD = (byte) ((index >> 24) & 0xFF);
        LocalReceiverManager helper = new LocalReceiverManager(mgr.logger, "s");
        ComputerSettingCallback finish = new ComputerSettingCallback(mgr, sensor, helper);
        if (mac == null) { finish.fail(); return; }
        // Two receivers share one finish: the read receiver carries the new Sensor, and the
        // RW-status receiver gets mac and twitter. Both are active before the first BLE request
        // below.
        helper.register("ACTION_BLE_CHARACTERISTIC_READ",
                new MultiRoleHelper((Object) mgr, (Object) mac, (Object) finish, (Object) sensor, 11));
        helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                new ComputerSettingCallback(mgr, mac, twitter, finish));
        helper.registerWithSystem();
        // Known-type modes begin with a write of 1 to 4095, other modes with a read of 4021;
        // either request failing to queue ends through finish.fail().
        if (twitter) {
            if (!mgr.connection.writeCharacteristic(mac, CustomUuids.characteristic4095,
                    new byte[] { (byte) 1 })) {
                finish.fail();
            }
        } else {
            if (!mgr.connection.readCharacteristic(mac, CustomUuids.characteristic4021)) {
                finish.fail();
            }
        }
    }

    @Override public void setRouteFiles(String mac, ArrayList files,
            boolean imperial, boolean metric) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DeviceSession sm = svc.deviceSession;
        if (!AndroidCompatHelper.objectsEqual(mac, sm.address)) return;
        sm.createConnection();
        sm.connection.listener = svc.notificationHelper;
        MultiTaskHandler th = sm.connection.responseQueue;
        PayloadBuffer pb = th.obtainBuffer(sm.connection.startTask);
        // Uses the session's startTask entry; a null buffer ends the call after listener was
        // already set.
        if (pb == null) return;
        ByteBuffer bb = pb.buffer;
        // Payload layout: one byte each for imperial and metric (1 or 0), a short file count, then
        // one short index per file, so 2 files take 1 + 1 + 2 + 2 * 2 = 8 bytes. The count is cast
        // to short, so it must stay below 32768.
        bb.put((byte) (imperial ? 1 : 0));
        bb.put((byte) (metric ? 1 : 0));
        bb.putShort((short) files.size());
        for (FitInformation f : (ArrayList<FitInformation>) files) {
            bb.putShort(f.index);
        }
        th.postBuffer(pb);
    }

    @Override public void applyExternalDisplay(ExternalDisplaySetting setting) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DeviceController connector = svc.deviceController;
        UUID char4024 = CustomUuids.characteristic4024;
        String mac = connector.address;
        LocalReceiverManager helper = new LocalReceiverManager(connector.service, "y");
        CompletionCallback finish = new CompletionCallback(connector, helper);
        // Both failure paths report status -1 for the write action through sendLoggerIntent, which
        // is also handed the helper; on the null-address path that happens before anything was
        // registered.
        if (mac == null) {
            Intent result = Utils.createIntentWithExtra(-1, "ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", "status");
            Utils.sendLoggerIntent(connector.service, result, helper);
            return;
        }
        // The status receiver gets the address and characteristic 4024 along with finish and 0x15,
        // and is active before the write is issued.
        helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                new ActionDispatcher(mac, char4024, finish, 0x15));
        helper.registerWithSystem();
        if (!connector.bleManager.writeCharacteristic(mac, char4024, setting)) {
            Intent result = Utils.createIntentWithExtra(-1, "ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", "status");
            Utils.sendLoggerIntent(connector.service, result, helper);
        }
    }

    @Override public void setFileList(ArrayList paths) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Cleared and refilled under the list's lock so readers locking pendingList never see it
        // half-filled; addAll takes the references from paths.
        synchronized (svc.pendingList) {
            svc.pendingList.clear();
            svc.pendingList.addAll(paths);
        }
    }

    @Override public void reboot() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ComputerManager mgr = svc.computerManager;
        String mac = mgr.address;
        LocalReceiverManager helper = new LocalReceiverManager(mgr.logger, "s");
        FileInfoRequest finish = new FileInfoRequest(mgr, helper);
        // Both receivers, for the write status and for the file-info action, are registered and
        // activated before the address check, so a null address fails through finish with them
        // already live.
        helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                new FitVisitor(mgr, mac, finish));
        helper.register("ACTION_CC_RD500B_CRMS_FILE_INFO",
                new FitVisitor(mgr, finish, mac));
        helper.registerWithSystem();
        if (mac == null) {
            finish.fail();
            return;
        }
        // kind is set on finish after the address check and before {0x01, 0x00} is written to
        // 4048.
        finish.kind = 255;
        if (!mgr.connection.writeCharacteristic(mac, ExtraUuids.characteristic4048,
                new byte[] { 0x01, 0x00 })) {
            finish.fail();
        }
    }

    @Override public void setSettingsMap(Map settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        GattManager m = svc.mSensorManager;
        // For each live connection, tear it down if the new map no longer lists its address.
        if (!m.released && settings != null) {
            // The manager's connection list is locked for the whole update, and one array snapshot
            // serves both passes below. Nothing here runs when the manager is released or settings
            // is null, but serviceMask is refreshed either way.
            ArrayList connections = (ArrayList) m.connections.secondary;
            synchronized (connections) {
                GattConnection[] conns =
                        (GattConnection[]) connections.toArray(new GattConnection[0]);
                for (GattConnection gs : conns) {
                    BluetoothDevice device = gs.gatt.getDevice();
                    String address = device.getAddress();
                    String expected = (String) settings.get(address);
                    // A connection survives only if the map has a non-null entry for its address
                    // and the connection is not ignored. The rest are reported closed here, with
                    // display and sensor names, and closed by address in the second pass.
                    if ((expected != null) && (!gs.ignored)) continue;
                    device.getName();
                    device.getName();
                    String displayName = m.getDeviceDisplayName(device);
                    String sensorName = m.getSensorName(gs.gatt);
                    m.handleConnectionClosed(address, gs.flags, displayName, sensorName);
                }
                synchronized (m) {
                    // The map is stored as deviceProperties under the manager's lock before the
                    // second pass. Plain address keys must map to Strings and the "-Wheel" and
                    // "-Command" keys to Integers, or the casts throw.
                    m.deviceProperties = settings;
                    for (GattConnection gs : conns) {
                        BluetoothGatt gatt = gs.gatt;
                        String address = gatt.getDevice().getAddress();
                        if (((String) m.deviceProperties.get(address) == null) || (gs.ignored)) {
                            m.connections.closeByAddress(address);
                            continue;
                        }
                        GattController controller = gs.controller;
                        if (controller == null) continue;
                        // A missing address + "-Wheel" entry gives width 0; close(width) runs for
                        // every surviving connection with a controller, before the flag check
                        // below.
                        Integer widthNum = (Integer) m.deviceProperties.get(address + "-Wheel");
                        int width = (widthNum != null) ? widthNum.intValue()
                                : 0;
                        controller.close(width);
                        Integer modeNum = (Integer) m.deviceProperties.get(address + "-Command");
                        int mode = (modeNum != null) ? modeNum.intValue()
                                : 0;
                        int flags = gs.flags;
                        boolean flagChanged = false;
                        // Only connections whose flags have bit value 4 set get a command; e.g.
                        // flags 0x05 continues and flags 0x03 stops here.
                        if ((flags & 4) == 0) continue;
                        // A mode of 0 or less is never sent, even when it differs from the
                        // controller's state, so the controller keeps its old state. A positive
                        // new mode is written as {1, mode} to 4012 and then recorded with
                        // setState.
                        if (mode != controller.getState()) {
                            if (mode > 0) {
                                byte[] payload = new byte[] { 1, (byte) mode };
                                m.writeCharacteristic(address, ProtocolUuids.characteristic4012, payload);
                                controller.setState(mode);
                                flagChanged = true;
                            }
                            // else: mode <= 0, nothing sent
                        }
                        if (!(flagChanged) || (m.eventHandler == null)) continue;
                        BluetoothDevice device = gatt.getDevice();
                        // mode 1 adds flag bit 1 and any other sent mode adds bit 2: with flags
                        // 0x05 and mode 2 the connected event carries 0x05 | 2 = 0x07.
                        // handleDeviceType is called before sendDeviceConnected, and both are
                        // skipped without an event handler.
                        int sensorType = (mode == 1) ? 1 : 2;
                        int newFlags = gs.flags | sensorType;
                        ServiceCallbacks listener = m.eventHandler;
                        device.getAddress();
                        m.getDeviceDisplayName(device);
                        String typeSensorName = m.getSensorName(gatt);
                        listener.handleDeviceType(m.getDeviceFlags(gatt), typeSensorName);
                        ServiceCallbacks connectedListener = m.eventHandler;
                        String macAddr = device.getAddress();
                        String displayName = m.getDeviceDisplayName(device);
                        String sensorName = m.getSensorName(gatt);
                        connectedListener.sendDeviceConnected(newFlags, m.getDeviceFlags(gatt),
                                macAddr, displayName, sensorName);
                    }
                }
            }
        }
        // Recomputed from the sensor manager on every call, including when the update above was
        // skipped.
        svc.serviceMask = svc.mSensorManager.getRegisteredServices();
    }

    @Override public void applyLapScreen(LapScreenSetting settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        String mac;
        // twitter stays false on both paths here.
        boolean twitter = false;
        // Known status types go through deviceSession with receiver tag "v", others through
        // deviceController with tag "y". Both write the same setting to 402f and listen with
        // receiver code 0x19; only the dispatcher code differs, 0x14 versus 0x17. A missing
        // address or an unqueued write reports -1 and unregisters.
        if (TypeFlags.isKnownType(svc.statusFlags)) {
            DeviceSession sm = svc.deviceSession;
            mac = sm.address;
            LocalReceiverManager helper = new LocalReceiverManager(sm.service, "v");
            ActionDispatcher finish = new ActionDispatcher(sm, helper, settings, 0x14, twitter);
            if (mac == null) { finish.sendSettingWrite(-1); helper.unregisterFromSystem(); return; }
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ChannelSeries(mac, finish, 0x19));
            helper.registerWithSystem();
            if (!sm.bleManager.writeCharacteristic(mac,
                    CustomUuids.characteristic402f, settings)) {
                finish.sendSettingWrite(-1);
                helper.unregisterFromSystem();
            }
        } else {
            DeviceController cc = svc.deviceController;
            mac = cc.address;
            LocalReceiverManager helper = new LocalReceiverManager(cc.service, "y");
            ActionDispatcher finish = new ActionDispatcher(cc, helper, settings, 0x17, twitter);
            if (mac == null) { finish.sendSettingWrite(-1); helper.unregisterFromSystem(); return; }
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ChannelSeries(mac, finish, 0x19));
            helper.registerWithSystem();
            if (!cc.bleManager.writeCharacteristic(mac,
                    CustomUuids.characteristic402f, settings)) {
                finish.sendSettingWrite(-1);
                helper.unregisterFromSystem();
            }
        }
    }

    @Override public void setDataList(ArrayList items) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        for (DownloadItem item : (ArrayList<DownloadItem>) items) {
            final String version = item.source;
            final String date    = item.destination;
            final PayloadBuffer pb;
            MultiTaskHandler th = svc.eventHandler;
            // One buffer is obtained for dataCallback and posted per item, so an empty list posts
            // nothing. The char-to-byte casts below keep only each char's low 8 bits.
            pb = th.obtainBuffer(svc.dataCallback);
            {
                ByteBuffer bb = pb.buffer;
                // Each item gets its own buffer holding source URL and destination path as 8-bit
                // chars, each ending in a 0 byte. For example, "a/b" and "c" become 3+1+1+1 = 6 bytes.
                for (int i = 0; i < version.length(); i++) {
                    bb.put((byte) version.charAt(i));
                }
                bb.put((byte) 0);
                for (int i = 0; i < date.length(); i++) {
                    bb.put((byte) date.charAt(i));
                }
                bb.put((byte) 0);
                th.postBuffer(pb);
            }
        }
    }

    @Override public void resetDevice() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DeviceController cc = svc.deviceController;
        UUID char4024 = CustomUuids.characteristic4024;
        // Reads the external display setting from 4024 on the controller's device. The CCCS
        // external-display receiver, dispatch code 7, is active before the read; a missing address
        // or a read that cannot be queued broadcasts the read action with a null
        // externalDisplaySetting and unregisters.
        String mac = cc.address;
        LocalReceiverManager helper = new LocalReceiverManager(cc.service, "y");
        CompletionCallback finish = new CompletionCallback(cc, helper);
        if (mac == null) {
            Intent status = new Intent("ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_READ");
            status.putExtra("externalDisplaySetting", (Parcelable) null);
            AndroidCompatHelper.getLocalBroadcaster(cc.service).sendBroadcast(status);
            helper.unregisterFromSystem();
            return;
        }
        helper.register("ACTION_CC_SC100B_CCCS_EXTERNAL_DISPLAY_SETTING",
                new CommandDispatcher(finish, 7));
        helper.registerWithSystem();
        if (!cc.bleManager.readCharacteristic(mac, char4024)) {
            Intent status = new Intent("ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_READ");
            status.putExtra("externalDisplaySetting", (Parcelable) null);
            AndroidCompatHelper.getLocalBroadcaster(cc.service).sendBroadcast(status);
            helper.unregisterFromSystem();
        }
    }

    @Override public void setUnitMetric(boolean useImperial) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        CyclingComputer2 c = (CyclingComputer2) svc.computerBridge.computer;
        ScreenController impedanceState = c.screenI;
        // Both computers follow one rule: true always enters the special state (screenI,
        // lapState), and false leaves it only if it is current, falling back to the paused state.
        // Any other current state is left untouched by false.
        if (useImperial) {
            c.setState(impedanceState);
        } else if (c.currentState == impedanceState) {
            c.setState(c.pausedState);
        }
        CyclingComputer u = svc.deviceController.computer;
        RideStateAdapter lapState = u.lapState;
        if (useImperial) {
            u.setState(lapState);
        } else if (u.currentState == lapState) {
            u.setState(u.pauseState);
        }
    }

    @Override public void applyScreen(ScreenSetting settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        String mac;
        boolean twitter = false;
        // Same routing as applyLapScreen, for characteristic 4023: the session path uses
        // dispatcher 0x13 with receiver code 0x18, the controller path 0x16 with receiver code
        // 0x1c.
        if (TypeFlags.isKnownType(svc.statusFlags)) {
            DeviceSession sm = svc.deviceSession;
            mac = sm.address;
            LocalReceiverManager helper = new LocalReceiverManager(sm.service, "v");
            ActionDispatcher finish = new ActionDispatcher(sm, helper, settings, 0x13, twitter);
            if (mac == null) { finish.sendSettingWrite(-1); helper.unregisterFromSystem(); return; }
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ChannelSeries(mac, finish, 0x18));
            helper.registerWithSystem();
            if (!sm.bleManager.writeCharacteristic(mac,
                    CustomUuids.characteristic4023, settings)) {
                finish.sendSettingWrite(-1);
                helper.unregisterFromSystem();
            }
        } else {
            DeviceController cc = svc.deviceController;
            mac = cc.address;
            LocalReceiverManager helper = new LocalReceiverManager(cc.service, "y");
            ActionDispatcher finish = new ActionDispatcher(cc, helper, settings, 0x16, twitter);
            if (mac == null) { finish.sendSettingWrite(-1); helper.unregisterFromSystem(); return; }
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ChannelSeries(mac, finish, 0x1c));
            helper.registerWithSystem();
            if (!cc.bleManager.writeCharacteristic(mac,
                    CustomUuids.characteristic4023, settings)) {
                finish.sendSettingWrite(-1);
                helper.unregisterFromSystem();
            }
        }
    }

    @Override public void refreshData() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.stopLocationUpdates(false);
    }

    @Override public void applyComputerSetting2(ComputerSetting2 settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        {
            // There is no statusFlags check here: the write always goes through deviceSession to
            // 4091 with receiver code 0x1a, and a failure reports -1 for the GPS200 setting2 write
            // action.
            DeviceSession sm = svc.deviceSession;
            String mac = sm.address;
            LocalReceiverManager helper = new LocalReceiverManager(sm.service, "v");
            Session2 finish = new Session2(sm, helper);
            if (mac == null) {
                Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_GPS200_COMPUTER_SETTING2_WRITE", "status");
                Utils.sendLoggerIntent(sm.service, status, helper);
                return;
            }
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ChannelSeries(mac, finish, 0x1a));
            helper.registerWithSystem();
            if (!sm.bleManager.writeCharacteristic(mac,
                    CustomUuids.characteristic4091, settings)) {
                Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_GPS200_COMPUTER_SETTING2_WRITE", "status");
                Utils.sendLoggerIntent(sm.service, status, helper);
            }
        }
    }

    @Override public void setIndex(int index) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        {
            DeviceSession sm = svc.deviceSession;
            String mac = sm.address;
            LocalReceiverManager helper = new LocalReceiverManager(sm.service, "v");
            Session2 finish = new Session2(sm, helper);
            if (mac == null) {
                Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_GPS100_INITIALIZATION_MEASUREMENT_WRITE", "status");
                Utils.sendLoggerIntent(sm.service, status, helper);
                return;
            }
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ChannelSeries(mac, finish, 0x15));
            helper.registerWithSystem();
            // Only the low 8 bits of index are written: 300 becomes 300 & 0xFF = 44, and -1
            // becomes 0xFF.
            byte[] onMarker = new byte[] { (byte) (index & 0xFF) };
            if (!sm.bleManager.writeCharacteristic(mac,
                    CustomUuids.characteristic4096, onMarker)) {
                Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_GPS100_INITIALIZATION_MEASUREMENT_WRITE", "status");
                Utils.sendLoggerIntent(sm.service, status, helper);
            }
        }
    }

    @Override public void setWaypoints(Waypoints wp) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        {
            // Same flow as applyComputerSetting2, for the waypoints on 4092 with receiver code
            // 0x1b.
            DeviceSession sm = svc.deviceSession;
            String mac = sm.address;
            LocalReceiverManager helper = new LocalReceiverManager(sm.service, "v");
            Session2 finish = new Session2(sm, helper);
            if (mac == null) {
                Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_GPS200_WAYPOINTS_WRITE", "status");
                Utils.sendLoggerIntent(sm.service, status, helper);
                return;
            }
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                    new ChannelSeries(mac, finish, 0x1b));
            helper.registerWithSystem();
            if (!sm.bleManager.writeCharacteristic(mac,
                    CustomUuids.characteristic4092, wp)) {
                Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_GPS200_WAYPOINTS_WRITE", "status");
                Utils.sendLoggerIntent(sm.service, status, helper);
            }
        }
    }

    @Override public void setInterval(int value) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.autoPauseState = value;
    }

    @Override public boolean isBinderAlive() {
        return this.service != null;
    }

    @Override public void startLogging() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ComputerManager mgr = svc.computerManager;
        String mac = mgr.address;
        LocalReceiverManager helper = new LocalReceiverManager(mgr.logger, "s");
        ComputerSettingResult finish = new ComputerSettingResult(mgr, helper);
        // The status receiver is registered and activated before the address check. Both the
        // null-address and unqueued-write paths report -1 for ACTION_CC_RD500B_DELETE_ALL through
        // sendLoggerIntent with the helper; the write itself is a single 0x00 byte to 4045.
        helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                new ActionDispatcher(mgr, mac, finish, 0x10, false));
        helper.registerWithSystem();
        if (mac == null) {
            Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_RD500B_DELETE_ALL", "status");
            Utils.sendLoggerIntent(mgr.logger, status, helper);
            return;
        }
        UUID deleteCharacteristic = ExtraUuids.characteristic4045;
        byte[] payload = new byte[] { 0x00 };
        if (!mgr.connection.writeCharacteristic(mac, deleteCharacteristic, payload)) {
            Intent status = Utils.createIntentWithExtra(-1, "ACTION_CC_RD500B_DELETE_ALL", "status");
            Utils.sendLoggerIntent(mgr.logger, status, helper);
        }
    }

    @Override public void setCredentials(String mac, String dataJson) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.deviceSession.sendText(mac, dataJson, svc.notificationHelper);
    }

    @Override public void stopLogging() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ComputerManager mgr = svc.computerManager;
        String mac            = mgr.address;
        ComputerSetting sn    = mgr.setting;
        boolean twitter       = TypeFlags.isKnownType(mgr.mode);
        LocalReceiverManager helper = new LocalReceiverManager(mgr.logger, "s");
        ComputerSettingResult finish = new ComputerSettingResult(mgr, helper);
        // Known-type modes read 4022 and leave the result to the CCCS computer-setting receiver,
        // dispatch code 4, and a read that cannot be queued gives setResult(null). Other modes
        // answer at once from mgr.setting, captured before the branch, and unregister without any
        // BLE traffic.
        if (twitter) {
            helper.register("ACTION_CC_RD500B_CCCS_COMPUTER_SETTING",
                    new CommandDispatcher(finish, 4));
            helper.registerWithSystem();
            if (!mgr.connection.readCharacteristic(mac,
                    CustomUuids.characteristic4022)) {
                finish.setResult(null);
                helper.unregisterFromSystem();
            }
        } else {
            finish.setResult(sn);
            helper.unregisterFromSystem();
        }
    }

    @Override public void setDebugParams(DebugParams params) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.mSensorManager.debugParams = params;
    }

    @Override public void setVolume(int value) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.mState = value;
    }

    @Override public void setDebugMode(boolean flag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.mSensorManager.autoConnect = flag;
    }

    @Override public void linkToDeath(DeathRecipient recipient, int flags) {
        // Keeps a single recipient; a second call replaces the first.
        this.deathRecipient = recipient;
    }

    @Override public void setLanguage(String value) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Same two steps as the first part of setName: raise busy and drop cmdPending on the
        // current connection, if any.
        if (svc.deviceSession.connection != null) {
            svc.deviceSession.connection.busy.set(true);
            svc.deviceSession.connection.cmdPending.set(false);
        }
    }

    @Override public void setNotifications(Notifications settings) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        boolean isRestore = settings.restore;
        CyclingComputer2 c = (CyclingComputer2) svc.computerBridge.computer;
        c.notifications = settings;
        CyclingComputer u = svc.deviceController.computer;
        MessageQueue queue = u.timer;
        // Each disabled permission resets its matching counter or state on the controller
        // computer; enabling one leaves counters as they are. Both computers hold the same
        // Notifications object afterwards.
        if (!settings.smsAllowed) {
            queue.noticeCount = 0;
        }
        if (!settings.switch8Enabled) {
            queue.alertCount = 0;
        }
        if (!settings.phoneStateAllowed) {
            u.notifyState.flags = 0;
            u.notifyState.type = 0;
        }
        u.notifications = settings;
        // 0x1f is API level 31. The call-state callback is registered only from that level on and
        // only while phoneStateAllowed is true.
        if (Build.VERSION.SDK_INT >= 0x1f && settings.phoneStateAllowed) {
            svc.registerCallStateCallback();
        }
    }

    // GPS models get every setting written over BLE here; other computers use the sensor controller.
    @Override public void applyAllSettings(ComputerSetting computerSetting,
            ComputerSetting2 computerSetting2, ExternalDisplaySetting externalDisplaySetting,
            ScreenSetting screenSetting, LapScreenSetting lapScreenSetting,
            Waypoints waypoints, int intervalSeconds) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Non-known types hand four settings to the controller and return; computerSetting2,
        // waypoints and intervalSeconds are used only on the session path below.
        if (!TypeFlags.isKnownType(svc.statusFlags)) {
            svc.deviceController.writeSettings(
                    computerSetting, externalDisplaySetting, screenSetting, lapScreenSetting);
            return;
        }

        final DeviceSession sm = svc.deviceSession;
        final NotificationHelper settingFlags = svc.notificationHelper;
        final String mac = sm.address;
        final LocalReceiverManager helper = new LocalReceiverManager(sm.service, "v");
        final ActionDispatcher completion = new ActionDispatcher(sm, mac, helper, settingFlags);
        // completion is built before the address check, and a null address fails through it before
        // any receiver is registered.
        if (mac == null) {
            completion.fail();
            return;
        }

        boolean hasLapScreen;
        // hasLapScreen is decided once, under the session's lock, from two deviceType tests; the
        // same value goes to the receiver and decides the lap-screen write below.
        synchronized (sm) {
            hasLapScreen = (TypeFlags.isBit80Set(sm.deviceType) || TypeFlags.isBit100Set(sm.deviceType));
        }
        // The receiver is given every remaining setting and intervalSeconds, and is active before
        // the handshake read.
        helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS",
                new SettingsResponseReceiver(sm, mac, hasLapScreen, lapScreenSetting, completion,
                        screenSetting, intervalSeconds, settingFlags, waypoints, computerSetting2));
        helper.registerWithSystem();

        // The handshake read is issued first; if it cannot be queued, completion fails before any
        // setting is written.
        if (!sm.bleManager.readCharacteristic(mac, CcServiceUuids.handshake)) {
            completion.fail();
            return;
        }
        // Bit 0x8 of commandCode picks the path. Set: computerSetting in chunks, then the lap
        // screen if present, then computerSetting2 are written now and lastUpdate is stamped.
        // Clear: nothing is written here; the receiver is dropped, the notification stopped and
        // broadcastOverwrite gets intervalSeconds.
        if ((sm.commandCode & 0x8) != 0) {
            {
                Locale locale = Locale.US;
                int flags = Integer.valueOf(computerSetting.apiFlags);
                String.format(locale, "%04x", flags);
            }
            // Split the setting into chunks whose encoded size fits in 20 bytes.
            {
                ArrayList<ComputerSetting> chunks = new ArrayList<ComputerSetting>();
                int offset = 0;
                int value = computerSetting.apiFlags;
                while (value != 0) {
                    // max restarts at 0x8000 for each chunk, so every chunk begins by testing all
                    // remaining flags and sheds its highest ones first.
                    int max = 0x8000;
                    byte categoryByte = computerSetting.mode;
                    while (true) {
                        if (max == 0) { value = 0; break; }
                        boolean usesTimeDay  = (value & 0x0040)   != 0;
                        boolean usesAltitude = (value & 0x0080)   != 0;
                        boolean usesSpeed    = (value & 0x0100)   != 0;
                        boolean usesCadence  = (value & 0x0200)   != 0;
                        boolean usesTemp     = (value & 0x0400)   != 0;
                        boolean usesSaving   = (value & 0x0800)   != 0;
                        boolean usesMounted  = (value & 0x1000)   != 0;
                        boolean gp_col3      = (value & 0x0008)   != 0; if (gp_col3) { boolean categoryFlag = (categoryByte & 0x08) != 0; }
                        boolean usesSM       = (value & 0x2000)   != 0;
                        boolean usesButtons  = (value & 0x4000)   != 0;
                        boolean usesSensors  = (value & 0x8000)   != 0;
                        // Estimated encoded size: 3 base bytes, or 6 with 0x0040, plus each flag's
                        // cost. Example: apiFlags 0x1F40 costs 6 + 6 + 6 + 1 + 1 + 1 = 21, too
                        // big; dropping 0x1000 leaves 0x0F40 at 15, the first chunk. The rest,
                        // 0x1000, costs 3 + 6 = 9 and forms the second chunk.
                        int bytes = (usesTimeDay ? 6 : 3)
                                + (usesAltitude ? 3 : 0)
                                + (usesSpeed    ? 1 : 0)
                                + (usesCadence  ? 1 : 0)
                                + (usesTemp     ? 1 : 0)
                                + (usesSaving   ? 6 : 0)
                                + (usesMounted  ? 6 : 0)
                                + (gp_col3      ? 4 : 0)
                                + (usesSM       ? 2 : 0)
                                + (usesButtons  ? 1 : 0)
                                + (usesSensors  ? 2 : 0);
                        if (bytes <= 20) break;
                        // When the estimate is over 20, the highest set flag at or below max is
                        // cleared and the size recomputed; max is not shifted past a cleared bit,
                        // so the next pass tests from that bit downward.
                        for (; max != 0; max >>= 1) {
                            if ((value & max) != 0) {
                                value ^= max;
                                break;
                            }
                        }
                    }
                    // Each chunk is a clone of the full setting with only apiFlags narrowed to
                    // that chunk's flags.
                    ComputerSetting chunk = (ComputerSetting) computerSetting.clone();
                    chunk.apiFlags = value;
                    chunks.add(chunk);
                    offset |= value;
                    // offset gathers every flag already placed in a chunk, so value becomes the
                    // flags still to send, and the loop ends once all of apiFlags is covered.
                    // apiFlags 0 gives no chunk at all, and the write below then gets an empty
                    // array.
                    value = computerSetting.apiFlags ^ offset;
                }
                ComputerSetting[] ordered = new ComputerSetting[chunks.size()];
                chunks.toArray(ordered);
                // All chunks go to 4022 in one no-response batch, in the order built; if the batch
                // cannot be queued the call fails before the lap-screen and 4091 writes.
                if (!sm.bleManager.writeMultipleNoResponseNoWait(mac, CustomUuids.characteristic4022, ordered)) {
                    completion.fail(); return;
                }
            }

            if (hasLapScreen) {
                LapScreenSetting[] ordered = new LapScreenSetting[] { lapScreenSetting };
                if (!sm.bleManager.writeMultipleNoResponseNoWait(mac, CustomUuids.characteristic402f, ordered)) {
                    completion.fail(); return;
                }
            }
            // A failed 4091 write calls fail() without returning, so lastUpdate below is still
            // stamped.
            if (!sm.bleManager.writeCharacteristic(mac, CustomUuids.characteristic4091, computerSetting2)) {
                completion.fail();
            }
            // elapsedRealtime is monotonic and keeps counting in deep sleep, so the stamp is
            // unaffected by wall-clock changes.
            sm.lastUpdate = SystemClock.elapsedRealtime();
        } else {
            // The receiver is unregistered first, since nothing was written whose status it could
            // receive.
            helper.unregisterFromSystem();
            settingFlags.stopNotification();
            sm.broadcastOverwrite(mac, intervalSeconds, settingFlags);
            sm.pending = false;
        }
    }

    @Override public void sendCommand(String serviceUuidStr) {
        if (!checkCallerAttached()) return;
        String action = serviceUuidStr;
        GattManager m = this.service.mSensorManager;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The request is only queued as a Progress command stamped with the call's
        // elapsedRealtime; transaction 24 clears this same queue.
        m.commandQueue.offer(new BleCommand(CommandType.Progress, action, null, null,
                Long.valueOf(elapsedRealtime), 0));
    }

    @Override public void setMode(int value) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ComputerManager mgr = svc.computerManager;
        mgr.sendSettingUpdate(true, "ACTION_CC_RD500B_COMPUTER_SETTING_WRITE", value, mgr.mode);
    }

    @Override public void setServerUrl(String mac) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        DeviceSession sm = svc.deviceSession;
        if (!AndroidCompatHelper.objectsEqual(mac, sm.address)) return;
        sm.createConnection();
        sm.connection.listener = svc.notificationHelper;
        MultiTaskHandler th = sm.connection.responseQueue;
        // Posts an empty payload for stopTask on the session's response queue, after the same
        // address match and connection setup as setRouteFiles; a null buffer ends the call.
        PayloadBuffer pb = th.obtainBuffer(sm.connection.stopTask);
        if (pb == null) return;
        th.postBuffer(pb);
    }

    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // 16777215 is 0xFFFFFF, Binder's LAST_CALL_TRANSACTION, so every code from 1 to it must
        // carry the interface token, while system codes above it, such as INTERFACE_TRANSACTION,
        // skip the check. enforceInterface throws SecurityException on a mismatched token.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.fenmeno.cycling.service.ILoggerService");
        }
        // Each case reads its arguments in a fixed order that the sending side must match, calls
        // the operation, then writes the no-exception header before any result; e.g. code 5 writes
        // the header and then the long from getElapsedTime.
        switch (code) {
            case 1598968902: // INTERFACE_TRANSACTION
                reply.writeString("com.fenmeno.cycling.service.ILoggerService");
                return true;
            case 1: {
                resetAll();
                reply.writeNoException();
                return true;
            }
            case 2: {
                pauseCountdown();
                reply.writeNoException();
                return true;
            }
            case 3: {
                stopRide();
                reply.writeNoException();
                return true;
            }
            case 4: {
                refreshData();
                reply.writeNoException();
                return true;
            }
            case 5: {
                long _result = getElapsedTime();
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case 6: {
                boolean twitter = data.readInt() != 0;
                setRecording(twitter);
                reply.writeNoException();
                return true;
            }
            case 7: {
                clearLaps();
                reply.writeNoException();
                return true;
            }
            case 8: {
                boolean twitter = data.readInt() != 0;
                setAutoUpload(twitter);
                reply.writeNoException();
                return true;
            }
            case 9: {
                disconnect();
                reply.writeNoException();
                return true;
            }
            case 10: {
                startRide();
                reply.writeNoException();
                return true;
            }
            case 11: {
                boolean vibrateFlag = data.readInt() != 0;
                setVibration(vibrateFlag);
                reply.writeNoException();
                return true;
            }
            case 12: {
                resumeRide();
                reply.writeNoException();
                return true;
            }
            case 13: {
                // Inlined form of resumeRide: cancel the slot-2 scan, then stop the sensor
                // manager's scan.
                if (checkCallerAttached()) {
                    LoggerService svc = this.service;
                    LoggerService.scheduler.cancelTask(2);
                    svc.mSensorManager.stopScan();
                }
                reply.writeNoException();
                return true;
            }
            case 14: {
                Map _arg0;
                _arg0 = data.readHashMap(LoggerServiceStub.class.getClassLoader());
                setSettingsMap(_arg0);
                reply.writeNoException();
                return true;
            }
            case 15: {
                data.readString();
                // Both strings are consumed, but resetCounters does nothing beyond the attach
                // check.
                data.readString();
                resetCounters();
                reply.writeNoException();
                return true;
            }
            case 16: {
                String address = data.readString();
                // The UUID comes from a ParcelUuid; if the read cannot be queued, only a bare
                // error action is broadcast, carrying neither address nor UUID.
                ParcelUuid serviceUuid = (ParcelUuid) AndroidCompatHelper.readParcelable(data, ParcelUuid.CREATOR);
                if (checkCallerAttached()) {
                    LoggerService svc = this.service;
                    UUID uuid = serviceUuid.getUuid();
                    if (!svc.mSensorManager.readCharacteristic(address, uuid)) {
                        Intent errorIntent = new Intent("ACTION_LOGGER_SERVICE_BLE_CHARA_READ_ERROR");
                        AndroidCompatHelper.getLocalBroadcaster(svc).sendBroadcast(errorIntent);
                    }
                }
                reply.writeNoException();
                return true;
            }
            case 17: {
                String address = data.readString();
                ParcelUuid serviceUuid = (ParcelUuid) AndroidCompatHelper.readParcelable(data, ParcelUuid.CREATOR);
                // The raw value bytes follow the UUID in the parcel; a write that cannot be queued
                // broadcasts the bare write-error action.
                byte[] value = data.createByteArray();
                if (checkCallerAttached()) {
                    LoggerService svc = this.service;
                    UUID uuid = serviceUuid.getUuid();
                    Objects.toString(uuid);
                    if (!svc.mSensorManager.writeCharacteristic(address, uuid, value)) {
                        Intent errorIntent = new Intent("ACTION_LOGGER_SERVICE_BLE_CHARA_WRITE_ERROR");
                        AndroidCompatHelper.getLocalBroadcaster(svc).sendBroadcast(errorIntent);
                    }
                }
                reply.writeNoException();
                return true;
            }
            case 18: {
                String currentAddress = data.readString();
                boolean newAddress = data.readInt() != 0;
                setFeature(currentAddress, newAddress);
                reply.writeNoException();
                return true;
            }
            case 19: {
                String action = data.readString();
                sendCommand(action);
                reply.writeNoException();
                return true;
            }
            case 20: {
                updateFirmware();
                reply.writeNoException();
                return true;
            }
            case 21: {
                String currentAddress = data.readString();
                if (checkCallerAttached()) {
                    // Disconnects only the given address through the sensor manager; code 23 and
                    // disconnect() disconnect everything.
                    this.service.mSensorManager.disconnect(currentAddress);
                }
                reply.writeNoException();
                return true;
            }
            case 22: {
                finishRide();
                reply.writeNoException();
                return true;
            }
            case 23: {
                if (checkCallerAttached()) {
                    this.service.disconnectAll();
                }
                reply.writeNoException();
                return true;
            }
            case 24: {
                if (checkCallerAttached()) {
                    // Release the BLE manager and switch the adapter off.
                    GattManager m = this.service.mSensorManager;
                    // Both BLE queues and the target address are emptied and released set, which
                    // makes setSettingsMap and flushData skip their connection loops. restart is
                    // placed in the helper's tertiary slot before disable() is called, and only
                    // when an adapter exists.
                    CallbackAdapter restart = new CallbackAdapter(m, 1);
                    m.notificationQueue.clear();
                    m.commandQueue.clear();
                    m.targetAddress = null;
                    m.released = true;
                    MultiRoleHelper adapterHelper = this.service.mBluetoothHelper;
                    BluetoothAdapter adapter = (BluetoothAdapter) adapterHelper.secondary;
                    if (adapter != null) {
                        adapterHelper.tertiary = restart;
                        adapter.disable();
                    }
                }
                reply.writeNoException();
                return true;
            }
            case 25: {
                String address = data.readString();
                if (checkCallerAttached()) {
                    GattManager m = this.service.mSensorManager;
                    if (address != null) {
                        ArrayList connections = (ArrayList) m.connections.secondary;
                        synchronized (connections) {
                            for (GattConnection gs :
                                 (ArrayList<GattConnection>) m.connections.secondary) {
                                BluetoothGatt gatt = gs.gatt;
                                // Only the first connection whose device address matches gets
                                // priority 1, BluetoothGatt.CONNECTION_PRIORITY_HIGH; a null
                                // address skips the search.
                                if (address.equals(gatt.getDevice().getAddress())) {
                                    gatt.requestConnectionPriority(1);
                                    break;
                                }
                            }
                        }
                    }
                }
                reply.writeNoException();
                return true;
            }
            case 26: {
                String address = data.readString();
                setLabel(address);
                reply.writeNoException();
                return true;
            }
            case 27: {
                int mode = data.readInt();
                // The Sensor and CCSensorSet lists follow the mode int as typed lists.
                ArrayList<Sensor> sensorList = data.createTypedArrayList(Sensor.CREATOR);
                ArrayList<CCSensorSet> sets = data.createTypedArrayList(CCSensorSet.CREATOR);
                setWaypointPages(mode, sensorList, sets);
                reply.writeNoException();
                return true;
            }
            case 28: {
                int phase = data.readInt();
                ArrayList<Sensor> sensors = data.createTypedArrayList(Sensor.CREATOR);
                setLapList(phase, sensors);
                reply.writeNoException();
                return true;
            }
            case 29: {
                ArrayList<Sensor> sensors = data.createTypedArrayList(Sensor.CREATOR);
                setSensors(sensors);
                reply.writeNoException();
                return true;
            }
            case 30: {
                stopLogging();
                reply.writeNoException();
                return true;
            }
            case 31: {
                ComputerSetting _arg1;
                _arg1 = (ComputerSetting) AndroidCompatHelper.readParcelable(data, ComputerSetting.CREATOR);
                applyComputerSetting(_arg1);
                reply.writeNoException();
                return true;
            }
            case 32: {
                ComputerSetting2 _arg2;
                _arg2 = (ComputerSetting2) AndroidCompatHelper.readParcelable(data, ComputerSetting2.CREATOR);
                applyComputerSetting2(_arg2);
                reply.writeNoException();
                return true;
            }
            case 33: {
                if (checkCallerAttached()) {
                    LoggerService svc = this.service;
                    // Reads the screen setting from 4023 on the side statusFlags selects, like
                    // applyScreen; the receivers use dispatch code 6 on the session side and 8 on
                    // the controller side. A missing address or an unqueued read broadcasts the
                    // read action with a null screenSetting and unregisters.
                    if (TypeFlags.isKnownType(svc.statusFlags)) {
                        DeviceSession sm = svc.deviceSession;
                        String mac = sm.address;
                        LocalReceiverManager helper = new LocalReceiverManager(sm.service, "v");
                        Session2 cb = new Session2(sm, helper);
                        if (mac == null) {
                            Intent intent = new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
                            intent.putExtra("screenSetting", (Parcelable) null);
                            AndroidCompatHelper.getLocalBroadcaster(sm.service).sendBroadcast(intent);
                            helper.unregisterFromSystem();
                        } else {
                            helper.register("ACTION_CC_SC100B_CCCS_SCREEN_SETTING",
                                    new CommandDispatcher(cb, 6));
                            helper.registerWithSystem();
                            if (!sm.bleManager.readCharacteristic(mac, CustomUuids.characteristic4023)) {
                                Intent intent = new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
                                intent.putExtra("screenSetting", (Parcelable) null);
                                AndroidCompatHelper.getLocalBroadcaster(sm.service).sendBroadcast(intent);
                                helper.unregisterFromSystem();
                            }
                        }
                    } else {
                        DeviceController cc = svc.deviceController;
                        String mac = cc.address;
                        LocalReceiverManager helper = new LocalReceiverManager(cc.service, "y");
                        CompletionCallback cb = new CompletionCallback(cc, helper);
                        if (mac == null) {
                            Intent intent = new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
                            intent.putExtra("screenSetting", (Parcelable) null);
                            AndroidCompatHelper.getLocalBroadcaster(cc.service).sendBroadcast(intent);
                            helper.unregisterFromSystem();
                        } else {
                            helper.register("ACTION_CC_SC100B_CCCS_SCREEN_SETTING",
                                    new CommandDispatcher(cb, 8));
                            helper.registerWithSystem();
                            if (!cc.bleManager.readCharacteristic(mac, CustomUuids.characteristic4023)) {
                                Intent intent = new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
                                intent.putExtra("screenSetting", (Parcelable) null);
                                AndroidCompatHelper.getLocalBroadcaster(cc.service).sendBroadcast(intent);
                                helper.unregisterFromSystem();
                            }
                        }
                    }
                }
                reply.writeNoException();
                return true;
            }
            case 34: {
                ScreenSetting _arg3;
                _arg3 = (ScreenSetting) AndroidCompatHelper.readParcelable(data, ScreenSetting.CREATOR);
                applyScreen(_arg3);
                reply.writeNoException();
                return true;
            }
            case 35: {
                resetDevice();
                reply.writeNoException();
                return true;
            }
            case 36: {
                ExternalDisplaySetting _arg2;
                _arg2 = (ExternalDisplaySetting) AndroidCompatHelper.readParcelable(data, ExternalDisplaySetting.CREATOR);
                applyExternalDisplay(_arg2);
                reply.writeNoException();
                return true;
            }
            case 37: {
                LapScreenSetting _arg4;
                _arg4 = (LapScreenSetting) AndroidCompatHelper.readParcelable(data, LapScreenSetting.CREATOR);
                applyLapScreen(_arg4);
                reply.writeNoException();
                return true;
            }
            case 38: {
                Waypoints _arg3b;
                _arg3b = (Waypoints) AndroidCompatHelper.readParcelable(data, Waypoints.CREATOR);
                setWaypoints(_arg3b);
                reply.writeNoException();
                return true;
            }
            case 39: {
                int value = data.readInt();
                setIndex(value);
                reply.writeNoException();
                return true;
            }
            case 40: {
                clearAlarms();
                reply.writeNoException();
                return true;
            }
            case 41: {
                int value = data.readInt();
                setMode(value);
                reply.writeNoException();
                return true;
            }
            case 42: {
                String value = data.readString();
                // The parcel carries the name first and the index second; setNameAt takes them in
                // the opposite order.
                int index = data.readInt();
                setNameAt(index, value);
                reply.writeNoException();
                return true;
            }
            case 43: {
                boolean flag = data.readInt() != 0;
                setBacklight(flag);
                reply.writeNoException();
                return true;
            }
            case 44: {
                int state = data.readInt();
                setVolume(state);
                reply.writeNoException();
                return true;
            }
            case 45: {
                reboot();
                reply.writeNoException();
                return true;
            }
            case 46: {
                startLogging();
                reply.writeNoException();
                return true;
            }
            case 47: {
                checkCallerAttached();
                reply.writeNoException();
                return true;
            }
            case 48: {
                boolean autoStart = data.readInt() != 0;
                setAutoStart(autoStart);
                reply.writeNoException();
                return true;
            }
            case 49: {
                Notifications _arg5;
                _arg5 = (Notifications) AndroidCompatHelper.readParcelable(data, Notifications.CREATOR);
                setNotifications(_arg5);
                reply.writeNoException();
                return true;
            }
            case 50: {
                boolean flagChanged = data.readInt() != 0;
                int intervalMinutes = data.readInt();
                ArrayList<MailAccount> settings =
                        data.createTypedArrayList(MailAccount.CREATOR);
                setAlarms(flagChanged, intervalMinutes, settings);
                reply.writeNoException();
                return true;
            }
            case 51: {
                ArrayList<String> routes = data.createStringArrayList();
                setCourse(routes);
                reply.writeNoException();
                return true;
            }
            case 52: {
                AutoLap _arg6;
                _arg6 = (AutoLap) AndroidCompatHelper.readParcelable(data, AutoLap.CREATOR);
                setAutoLap(_arg6);
                reply.writeNoException();
                return true;
            }
            case 53: {
                Countdown _arg2;
                _arg2 = (Countdown) AndroidCompatHelper.readParcelable(data, Countdown.CREATOR);
                setCountdown(_arg2);
                reply.writeNoException();
                return true;
            }
            case 54: {
                TargetAltitude _arg7;
                _arg7 = (TargetAltitude) AndroidCompatHelper.readParcelable(data, TargetAltitude.CREATOR);
                setTargetAltitude(_arg7);
                reply.writeNoException();
                return true;
            }
            case 55: {
                ArrayList<LocationMark> alerts = data.createTypedArrayList(LocationMark.CREATOR);
                setAlerts(alerts);
                reply.writeNoException();
                return true;
            }
            case 56: {
                ArrayList<LocationMark> routes = data.createTypedArrayList(LocationMark.CREATOR);
                setRoutes(routes);
                reply.writeNoException();
                return true;
            }
            case 57: {
                int value = data.readInt();
                setPage(value);
                reply.writeNoException();
                return true;
            }
            case 58: {
                int value = data.readInt();
                setFrequency(value);
                reply.writeNoException();
                return true;
            }
            case 59: {
                boolean enabled = data.readInt() != 0;
                setPowerSave(enabled);
                reply.writeNoException();
                return true;
            }
            case 60: {
                ArrayList<String> paths = data.createStringArrayList();
                setFileList(paths);
                reply.writeNoException();
                return true;
            }
            case 61: {
                int value = data.readInt();
                setInterval(value);
                reply.writeNoException();
                return true;
            }
            case 62: {
                boolean enabled = data.readInt() != 0;
                setUnitMetric(enabled);
                reply.writeNoException();
                return true;
            }
            case 63: {
                boolean flag1 = data.readInt() != 0;
                boolean flag2 = data.readInt() != 0;
                setDisplayFlags(flag1, flag2);
                reply.writeNoException();
                return true;
            }
            case 64: {
                boolean flag1 = data.readInt() != 0;
                boolean alternate = data.readInt() != 0;
                setFlags(flag1, alternate);
                reply.writeNoException();
                return true;
            }
            case 65: {
                boolean enabled = data.readInt() != 0;
                setNightMode(enabled);
                reply.writeNoException();
                return true;
            }
            case 66: {
                flushData();
                reply.writeNoException();
                return true;
            }
            case 67: {
                // The int is consumed, but only the attach check runs.
                data.readInt();
                checkCallerAttached();
                reply.writeNoException();
                return true;
            }
            case 68: {
                data.readInt();
                data.readInt();
                data.readInt();
                checkCallerAttached();
                reply.writeNoException();
                return true;
            }
            case 69: {
                ComputerSetting computerSetting;
                computerSetting = (ComputerSetting) AndroidCompatHelper.readParcelable(data, ComputerSetting.CREATOR);
                ComputerSetting2 computerSetting2;
                computerSetting2 = (ComputerSetting2) AndroidCompatHelper.readParcelable(data, ComputerSetting2.CREATOR);
                ExternalDisplaySetting externalDisplaySetting;
                externalDisplaySetting = (ExternalDisplaySetting) AndroidCompatHelper.readParcelable(data, ExternalDisplaySetting.CREATOR);
                ScreenSetting screenSetting;
                screenSetting = (ScreenSetting) AndroidCompatHelper.readParcelable(data, ScreenSetting.CREATOR);
                LapScreenSetting lapScreenSetting;
                lapScreenSetting = (LapScreenSetting) AndroidCompatHelper.readParcelable(data, LapScreenSetting.CREATOR);
                Waypoints waypoints;
                waypoints = (Waypoints) AndroidCompatHelper.readParcelable(data, Waypoints.CREATOR);
                int intervalSeconds = data.readInt();
                applyAllSettings(computerSetting, computerSetting2, externalDisplaySetting, screenSetting, lapScreenSetting, waypoints, intervalSeconds);
                reply.writeNoException();
                return true;
            }
            case 70: {
                String address = data.readString();
                ArrayList<Binary> files = data.createTypedArrayList(Binary.CREATOR);
                boolean twitter = data.readInt() != 0;
                setTrackFiles(address, files, twitter);
                reply.writeNoException();
                return true;
            }
            case 71: {
                String name = data.readString();
                setDeviceName(name);
                reply.writeNoException();
                return true;
            }
            case 72: {
                String exp = data.readString();
                boolean twitter = data.readInt() != 0;
                setExport(exp, twitter);
                reply.writeNoException();
                return true;
            }
            case 73: {
                String server = data.readString();
                setServerUrl(server);
                reply.writeNoException();
                return true;
            }
            case 74: {
                String key = data.readString();
                String url = data.readString();
                setKeyValue(key, url);
                reply.writeNoException();
                return true;
            }
            case 75: {
                String address = data.readString();
                String name = data.readString();
                setAccount(address, name);
                reply.writeNoException();
                return true;
            }
            case 76: {
                String username = data.readString();
                String password = data.readString();
                setCredentials(username, password);
                reply.writeNoException();
                return true;
            }
            case 77: {
                String enabled = data.readString();
                boolean state = data.readInt() != 0;
                setEnabledFor(enabled, state);
                reply.writeNoException();
                return true;
            }
            case 78: {
                String address = data.readString();
                ArrayList<FitInformation> files = data.createTypedArrayList(FitInformation.CREATOR);
                boolean flagsA = data.readInt() != 0;
                boolean flagsB = data.readInt() != 0;
                setRouteFiles(address, files, flagsA, flagsB);
                reply.writeNoException();
                return true;
            }
            case 79: {
                int levels = data.readInt();
                setBrightness(levels);
                reply.writeNoException();
                return true;
            }
            case 80: {
                ArrayList<DownloadItem> items = data.createTypedArrayList(DownloadItem.CREATOR);
                setDataList(items);
                reply.writeNoException();
                return true;
            }
            case 81: {
                pauseRide();
                reply.writeNoException();
                return true;
            }
            case 82: {
                String name = data.readString();
                setName(name);
                reply.writeNoException();
                return true;
            }
            case 83: {
                long timestamp = data.readLong();
                setStartTime(timestamp);
                reply.writeNoException();
                return true;
            }
            case 84: {
                String option = data.readString();
                boolean enabled = data.readInt() != 0;
                setOption(option, enabled);
                reply.writeNoException();
                return true;
            }
            case 85: {
                String language = data.readString();
                setLanguage(language);
                reply.writeNoException();
                return true;
            }
            case 86: {
                AndroidCompatHelper.readParcelable(data, ScreenSetting.CREATOR);
                checkCallerAttached();
                reply.writeNoException();
                return true;
            }
            case 87: {
                boolean enabled = data.readInt() != 0;
                setLight(enabled);
                reply.writeNoException();
                return true;
            }
            case 88: {
                boolean enabled = data.readInt() != 0;
                setLocked(enabled);
                reply.writeNoException();
                return true;
            }
            case 89: {
                boolean enabled = data.readInt() != 0;
                setSound(enabled);
                reply.writeNoException();
                return true;
            }
            case 90: {
                boolean enabled = data.readInt() != 0;
                setGps(enabled);
                reply.writeNoException();
                return true;
            }
            case 91: {
                boolean enabled = data.readInt() != 0;
                setDebugMode(enabled);
                reply.writeNoException();
                return true;
            }
            case 92: {
                boolean lockedFlag = data.readInt() != 0;
                setWakeLock(lockedFlag);
                reply.writeNoException();
                return true;
            }
            case 93: {
                DebugParams _arg8;
                _arg8 = (DebugParams) AndroidCompatHelper.readParcelable(data, DebugParams.CREATOR);
                setDebugParams(_arg8);
                reply.writeNoException();
                return true;
            }
            case 94: {
                int brightness = data.readInt();
                String level = data.readString();
                if (checkCallerAttached()) {
                    CyclingComputer u = this.service.deviceController.computer;
                    // The int becomes the message type and the string its text; the message is
                    // queued on the controller computer's timer queue.
                    LogMessage message = new LogMessage();
                    message.type = brightness;
                    message.text = level;
                    u.timer.enqueue(message);
                }
                reply.writeNoException();
                return true;
            }
            case 95: {
                SC100BDebug _arg9;
                _arg9 = (SC100BDebug) AndroidCompatHelper.readParcelable(data, SC100BDebug.CREATOR);
                if (checkCallerAttached()) {
                    // pendingDebug holds one value, so each transaction replaces whatever it held
                    // before.
                    this.service.deviceController.computer.pendingDebug.set(_arg9);
                }
                reply.writeNoException();
                return true;
            }
            case 96: {
                checkCallerAttached();
                reply.writeNoException();
                return true;
            }
            case 97: {
                checkCallerAttached();
                reply.writeNoException();
                return true;
            }
            // Codes not handled above go to Binder's default handling.
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    @Override public void setRecording(boolean enabled) {
        if (!checkCallerAttached()) return;
        LoggerService.pauseRecording(this.service, enabled);
    }

    @Override public void setTargetAltitude(TargetAltitude targetAltitude) {
        if (!checkCallerAttached()) return;
        this.service.deviceController.computer.targetAltitude = targetAltitude;
    }

    @Override public boolean pingBinder() {
        return isBinderAlive();
    }

    // Asks every connected power sensor to calibrate.
    @Override public void flushData() {
        // calibrated counts control-point writes issued, whatever writeCharacteristic returns; it
        // stays 0 when the manager is released or no connection offers the power service.
        int calibrated = 0;
        if (checkCallerAttached()) {
            LoggerService svc = this.service;
            // The RW-status receiver is active before any write; its dispatcher keeps the service
            // in owner and the helper in payload, which the no-write path below reads back.
            LocalReceiverManager helper = new LocalReceiverManager(svc, "LoggerService");
            DispatchHandler result = new DispatchHandler(svc, helper, 3);
            helper.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS", new CommandDispatcher(result, 10));
            helper.registerWithSystem();
            GattManager m = svc.mSensorManager;
            UUID powerService = CyclingPowerUuids.service1818;
            UUID controlPoint = CyclingPowerUuids.characteristic2a66;
            // Byte 12 (0x0C) is written once to each matching device; in the Cycling Power control
            // point that op code is Start Offset Compensation.
            byte[] command = {12};
            if (!m.released) {
                ArrayList connections = (ArrayList) m.connections.secondary;
                synchronized (connections) {
                    calibrated = 0;
                    for (GattConnection gs : (ArrayList<GattConnection>) connections) {
                        BluetoothDevice device = gs.gatt.getDevice();
                        GattController controller = gs.controller;
                        if (controller != null) {
                            UUID[] uuids = controller.getProfile().getAllUuids();
                            for (int i = 0; i < uuids.length; i++) {
                                if (powerService.equals(uuids[i])) {
                                    m.writeCharacteristic(device.getAddress(), controlPoint, command);
                                    calibrated++;
                                    // break stops after the first match, so a profile listing the
                                    // power service twice still gets one write.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // With no write issued, -1 is broadcast at once and the receiver dropped, since no
            // status will come for it.
            if (calibrated == 0) {
                Intent intent = Utils.createIntentWithExtra(-1, "ACTION_POWER_SENSOR_CALIBRATE_RESULT", "status");
                AndroidCompatHelper.getLocalBroadcaster((LoggerService) result.owner).sendBroadcast(intent);
                ((LocalReceiverManager) result.payload).unregisterFromSystem();
            }
        }
    }

    @Override public long getElapsedTime() {
        // Starts a recording (the UI's start, c_2 kind 29). -1 means the caller is in another
        // process or a recording is already running.
        if (!checkCallerAttached()) {
            return -1L;
        }
        return LoggerService.startRecording(this.service);
    }

    @Override public void clearAlarms() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Reads the battery level from the session or controller device by statusFlags. No
        // receiver is registered here; only a missing address or an unqueued read is reported, as
        // ACTION_CC_BATTERY_LEVEL with status -1 and level 0.
        if (TypeFlags.isKnownType(svc.statusFlags)) {
            DeviceSession sm = svc.deviceSession;
            String mac = sm.address;
            if (mac == null) {
                Intent intent = new Intent("ACTION_CC_BATTERY_LEVEL");
                intent.putExtra("status", -1);
                intent.putExtra("level", 0);
                AndroidCompatHelper.getLocalBroadcaster(sm.service).sendBroadcast(intent);
                return;
            }
            if (!sm.bleManager.readCharacteristic(mac, BatteryServiceUuids.batteryLevel)) {
                Intent intent = new Intent("ACTION_CC_BATTERY_LEVEL");
                intent.putExtra("status", -1);
                intent.putExtra("level", 0);
                AndroidCompatHelper.getLocalBroadcaster(sm.service).sendBroadcast(intent);
            }
        } else {
            DeviceController cc = svc.deviceController;
            String mac = cc.address;
            if (mac == null) {
                Intent intent = new Intent("ACTION_CC_BATTERY_LEVEL");
                intent.putExtra("status", -1);
                intent.putExtra("level", 0);
                AndroidCompatHelper.getLocalBroadcaster(cc.service).sendBroadcast(intent);
                return;
            }
            if (!cc.bleManager.readCharacteristic(mac, BatteryServiceUuids.batteryLevel)) {
                Intent intent = new Intent("ACTION_CC_BATTERY_LEVEL");
                intent.putExtra("status", -1);
                intent.putExtra("level", 0);
                AndroidCompatHelper.getLocalBroadcaster(cc.service).sendBroadcast(intent);
            }
        }
    }

    @Override public void setWakeLock(boolean lockedFlag) {
        if (!checkCallerAttached()) return;
    }

    @Override public void setName(String name) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        CdtsTripSync connection = svc.deviceSession.connection;
        if (connection != null) {
            // Same first step as setLanguage; then the name is parsed by MacAddressUtil into a
            // long and posted as 8 bytes for alarmCallback on the service's event handler.
            connection.busy.set(true);
            connection.cmdPending.set(false);
        }
        MultiTaskHandler th = svc.eventHandler;
        PayloadBuffer pb = th.obtainBuffer(svc.alarmCallback);
        pb.buffer.putLong(MacAddressUtil.parseMacAddress(name));
        th.postBuffer(pb);
    }

    @Override public void resetCounters() {
        if (!checkCallerAttached()) return;
    }

    @Override public void setAutoUpload(boolean enabled) {
        if (!checkCallerAttached()) return;
        LoggerService.onLocationChanged(this.service, enabled);
    }

    @Override public void disconnect() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.disconnectAll();
    }

    @Override public void setWaypointPages(int mode, List sensors, List sets) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ArrayList sensorList = (ArrayList) sensors;
        ArrayList setList = (ArrayList) sets;
        ComputerManager mgr = svc.computerManager;
        // All three lists are stored as given. Only mode 1 turns sensor sets on, and that boolean
        // is copied to the service and both computers so they agree.
        mgr.tripFlag = mode;
        mgr.appSensors = sensorList;
        mgr.ccSensorSets = setList;
        boolean singleSet = mode == 1;
        svc.useSensorSet = singleSet;
        ((CyclingComputer2) svc.computerBridge.computer).useSensorSet = singleSet;
        svc.deviceController.computer.useSensorSet = singleSet;
        ArrayList<Sensor> tracked = new ArrayList<>();
        for (Sensor sensor : (ArrayList<Sensor>) sensorList) {
            // Keeps sensors whose identity byte B is 7; setNameAt packs bits 8 to 15 of its index
            // into B, so an index such as 0x0705 yields a matching sensor.
            if (sensor.identity.quadByteB == 7) {
                tracked.add(sensor);
            }
        }
        // entries is built in full first and then published with one AtomicReference.set on
        // registry.second, so readers get the old or the new list whole, never a partly built one.
        ActionDispatcher registry = svc.actionDispatcher;
        ArrayList<DeviceInfo> entries = new ArrayList<>();
        for (Sensor sensor : tracked) {
            String name = sensor.name;
            // Each DeviceInfo uses the sensor name as its address and gets its own clone of the
            // settings block.
            SensorBlock block = sensor.settings.clone();
            DeviceInfo entry = new DeviceInfo();
            entry.address = name;
            entry.di2Setting = block;
            entries.add(entry);
        }
        ((AtomicReference) registry.second).set(entries);
        CyclingComputer tracker = svc.mCyclingComputer;
        tracker.sensors = tracked;
        // svc.mCyclingComputer receives the same filtered list and recomputes its sensor flags
        // from it.
        tracker.updateSensorFlags();
    }

    @Override public void setAccount(String address, String name) {
        if (!checkCallerAttached()) return;
        this.service.accountName = name;
    }

    @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        // Returns false once the service is detached, leaving deathRecipient as it is.
        if (!isBinderAlive()) {
            return false;
        }
        this.deathRecipient = null;
        return true;
    }

    @Override public void setFlags(boolean flag1, boolean flag2) {
        if (!checkCallerAttached()) return;
    }

    @Override public void setCourse(ArrayList entries) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        MessageQueue msgQueue = svc.deviceController.computer.timer;
        synchronized (msgQueue.recentMessages) {
            // warningCount resets only when a non-empty list is replaced by an empty one: 3 stored
            // entries replaced by 0 resets it, while 0 replaced by 0, or 3 replaced by 2, does
            // not. The list is swapped under its own lock.
            if (msgQueue.recentMessages.size() > 0 && entries.size() == 0) {
                msgQueue.warningCount = 0;
            }
            msgQueue.recentMessages.clear();
            msgQueue.recentMessages.addAll(entries);
        }
    }

    @Override public void resetAll() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // resetAll (transaction 1) and pauseCountdown (transaction 2) are the two writers of
        // activeFlag in this class, setting it true and false.
        svc.activeFlag = true;
    }

    @Override public void updateFirmware() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Disconnects the side statusFlags selects; the session side does nothing without an
        // address.
        if (!TypeFlags.isKnownType(svc.statusFlags)) { svc.deviceController.disconnect(); return; }
        DeviceSession sm = svc.deviceSession;
        if (sm.address != null) sm.bleManager.disconnect(sm.address);
    }

    @Override public void setExport(String currentAddress, boolean twitterFlag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        // Known status types only set cmdPending on the session's connection, if any. Otherwise
        // firmware.started is set for the controller when currentAddress matches its address, and
        // a null currentAddress throws from equals.
        if (TypeFlags.isKnownType(svc.statusFlags)) {
            DeviceSession sessionManager = svc.deviceSession;
            CdtsTripSync sess = sessionManager.connection;
            if (sess != null) {
                sess.cmdPending.set(twitterFlag);
            }
        } else {
            DeviceController connector = svc.deviceController;
            if (currentAddress.equals(connector.address)) {
                connector.firmware.started = twitterFlag;
            }
        }
    }

    @Override public void setFrequency(int frequency) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        synchronized (svc.deviceTable.scanner) { }
    }

    @Override public void pauseCountdown() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        svc.activeFlag = false;
    }

    @Override public void finishRide() {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        LoggerService.scheduler.cancelTask(2);
        svc.disconnectAll();
    }

    @Override public void setNightMode(boolean enabled) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        ((CyclingComputer2) svc.computerBridge.computer).nightMode = enabled;
        // Both computers get the flag; setDisplayFlags reads nightMode to decide whether a pending
        // state is kept.
        svc.deviceController.computer.nightMode = enabled;
    }

    @Override public void setPowerSave(boolean flag) {
        if (!checkCallerAttached()) return;
        LoggerService svc = this.service;
        CyclingComputer computer = svc.deviceController.computer;
        boolean enabled = computer.started;
        RecordEncoder packetState = computer.packetState;
        // Turning on resets phoneBattery to 0, and whenever started ends up false phoneBattery is
        // -1. E.g. started false with flag true gives started true and phoneBattery 0; flag false
        // gives phoneBattery -1 whatever it held.
        if (enabled != flag) {
            if (flag) packetState.phoneBattery = 0;
            computer.started = flag;
        }
        if (!computer.started) packetState.phoneBattery = -1;
    }
}
