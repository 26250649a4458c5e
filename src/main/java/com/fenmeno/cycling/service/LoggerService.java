/*
 * Runs as an Android foreground service that holds the BLE sensor connections, the location feed
 * and the trip state, and writes laps to a file while a recording runs. onCreate builds the
 * collaborators in order: the notification, the GATT manager with its profiles, two display
 * computers, the session and settings helpers, the receivers, and the periodic tasks on the shared
 * static scheduler. onDestroy undoes these steps before clearing the fields. The static helpers
 * take the service as their first argument and are called by tasks and by the binder stub.
 * Recording starts with startRecording, which resets or restores the trip state and schedules a
 * RecordTask each second. During the ride, addDistance adds to the milestone and cuts auto laps,
 * fillLap builds a Lap from the milestone and the lap counters, and sendLap broadcasts it and
 * appends it to the lap stream.
 */
package com.fenmeno.cycling.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.GattManager;
import app.ble.BleCommand;
import app.ble.CommandType;
import app.ble.GattConnection;
import app.ble.TokenRefreshTask;

import app.ble.cycling.CcDeviceProfile;
import app.ble.cycling.CcPa400bProfile;
import app.ble.cycling.CcSc100bProfile;
import app.ble.cycling.CommandProfile;
import app.ble.cycling.CyclingProfile;
import app.ble.cycling.Di2ServiceInfo;
import app.ble.cycling.GenericProfile;
import app.ble.cycling.HeartRateProfile;
import app.ble.cycling.PowerProfile;
import app.ble.cycling.SpeedCadenceProfile;

import app.broadcast.AltitudeHolder;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.ComputerManager;
import app.broadcast.DeviceController;
import app.broadcast.DeviceSession;
import app.broadcast.DeviceTable;
import app.broadcast.DispatchHandler;
import app.broadcast.FloatRange;
import app.broadcast.FloatTriple;
import app.broadcast.LocationUpdateListener;
import app.broadcast.LoggerServiceStub;
import app.broadcast.LoggerTask;
import app.broadcast.NotificationHelper;
import app.broadcast.PhoneCallListener;
import app.broadcast.RecordTask;
import app.broadcast.SensorValueListener;
import app.broadcast.ServiceCallbacks;
import app.broadcast.ServiceEventReceiver;
import app.broadcast.TripRecord;

import app.cache.ActionDispatcher;

import app.crash.FileBrowserDialog;

import app.core.MultiTaskHandler;
import app.core.MultiRoleHelper;

import app.cycling.callback.DispatchReceiver;
import app.cycling.callback.ServiceCallback;

import app.cycling.core.BackgroundTask;
import app.cycling.core.ButtonReceiver;
import app.cycling.core.ButtonState;
import app.cycling.core.CallStateListener;
import app.cycling.core.CellInfoListener;
import app.broadcast.ControlTask;
import app.cycling.core.CyclingComputer;
import app.cycling.core.CyclingComputer2;
import app.cycling.core.DeviceModel;
import app.cycling.core.DisplayWorker;
import app.cycling.core.ElapsedTimeMode;
import app.cycling.core.MailPoller;
import app.cycling.core.MessageQueue;
import app.cycling.core.ScreenController;
import app.cycling.core.SegmentDisplayWriter;
import app.cycling.core.SegmentTask;

import app.sensor.CurrentTripData;
import app.sensor.PacketSnapshot;
import app.sensor.Header;
import app.sensor.Coordinates;
import app.sensor.Milestone;
import app.sensor.DeviceSettings;
import app.sensor.SensorReading;

import app.storage.DataStore;

import ble.protocol.CustomUuids;
import ble.protocol.TypeFlags;

import app.gear.GearMap;

import app.holder.ComputerBridge;

import app.location.LocationForwarder;

import auth.client.ActionHandler;

import app.ui.SessionState;

import app.util.TypedHandler;

import app.record.RecordReader;

import app.trip.AutoLapDetector;
import app.trip.Counter;
import app.trip.CommandDispatcher;
import app.trip.GearPosition;
import app.trip.LapStream;
import app.trip.LinearFitter;
import app.trip.RenderState;
import app.trip.RingBuffer;
import app.trip.TimeFilter;
import app.trip.TrackSummary;
import app.trip.Sample;

import app.trip2.PushPreferences;

import app.core2.AdaptiveSampler;

import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.LocationMark;
import com.fenmeno.cycling.type.Notifications;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Foreground service that holds the sensor connections, collects sensor
 * and location data and writes the laps to file.
 */
public class LoggerService extends Service {
    /** The log tag of the service and the tasks it runs. */
    public static final String TAG = "LoggerService";
    /**
     * Set once in the static initializer from Build.MANUFACTURER and never changed afterwards.
     */
    public static Boolean s_isHuawei;
    /**
     * Interval in milliseconds chosen by the static initializer: 900000 on Huawei devices and
     * 10000 on all other devices.
     */
    public static long s_longInterval;
    /**
     * The shorter companion of s_longInterval, in milliseconds: 890000 on Huawei devices and 5000
     * elsewhere.
     */
    public static long s_shortInterval;
    /**
     * The action of the broadcast sent by the cancel button of the progress notification.
     * eventReceiver is registered for it in onCreate.
     */
    public static final String transferCancelAction;
    /**
     * One scheduler per process, shared by every service instance. The slots used here are 0 for
     * the record task, 3 for the sensor watchdog, 4 for the ten-minute LoggerTask and 7 for the
     * fixed-delay control task. onDestroy cancels them all.
     */
    public static final DispatchHandler scheduler;
    /**
     * Passed to TelephonyManager.listen in onDestroy, on API 31 and above when the phone state
     * permission is granted.
     */
    public static final CellInfoListener phoneStateListener;
    public DeviceController deviceController;
    /**
     * Set back to 0 by every pause and every resume.
     */
    public int pauseCounter;
    public PowerManager.WakeLock mWakeLock;
    public String connectedDeviceName;
    public FileBrowserDialog locationHelper;
    public GattManager mSensorManager;
    public MultiRoleHelper mBluetoothHelper;
    public CyclingComputer mCyclingComputer;
    public CyclingComputer2 mCyclingComputer2;
    public MailPoller mailPoller;
    public Handler mNetworkLocationHandler;
    /**
     * Set to 1 as the last setup step of onCreate.
     */
    public int mState;
    public int serviceMask;
    public int sampleCount;
    /**
     * Holds System.currentTimeMillis() from the moment startRecording schedules the record task.
     * The same value sets the delay to the next full wall-clock second, and pauseRecording adds it
     * to the elapsed time it stores.
     */
    public long baseTime;
    public int connectionCount;
    public long restoredElapsed;
    public long lastConnectTime;
    /**
     * elapsedRealtime() taken when startRecording runs. lastUpdateTime starts from the same value.
     */
    public long recordStartTime;
    public long lastDisconnectTime;
    public long lastUpdateTime;
    public long lastSyncTime;
    public float lastValue;
    public boolean useImperial;
    public boolean screenOn;
    /**
     * Auto lap length in milliseconds of moving time, built from the hhmm value in autoLap. 0
     * turns off time laps in addDistance and in fillLap.
     */
    public long autoLapTimeInterval;
    /**
     * Moving time left over past a whole number of intervals at the last committed lap.
     * addDistance subtracts it, so time laps are counted from that lap and not from the start of
     * the trip.
     */
    public long autoLapTimeOffset;
    public boolean deviceIdle;
    /**
     * Auto lap length as a count of distanceUnit. 0 turns off distance laps.
     */
    public int autoLapDistanceCount;
    /**
     * Distance left over past a whole number of lap lengths at the last committed lap. It plays
     * the same role for distance laps that autoLapTimeOffset plays for time laps.
     */
    public float autoLapDistanceOffset;
    /**
     * 1000 for metric units and 1609.344 when useImperial is set. Each distance lap is
     * autoLapDistanceCount times this value.
     */
    public float distanceUnit;
    /**
     * The lapType that the recording passes to addDistance: 0 when auto lap is off, 2 for distance
     * laps and 3 for time laps. It stays 1 when autoLap.mode is 2.
     */
    public int autoLapMode;
    public String recordName;
    public long lastLapTime;
    public int statusFlags;
    /**
     * True when the current recording was started from a DeviceSettings snapshot. It is volatile
     * because other threads read it.
     */
    public volatile boolean restored;
    public DispatchHandler locationDispatcher;
    public ComputerManager computerManager;
    public ComputerBridge computerBridge;
    public NotificationCompat.Builder mNotificationBuilder;
    public DeviceSession deviceSession;
    public int lapRequestCount;
    public boolean recording = false;
    public boolean paused = false;
    public boolean locationUpdatesActive = false;
    public boolean lapRequested = false;
    public boolean stopRequested = false;
    /**
     * startRecording and onCreate never replace this handler. onCreate calls initHandler on it,
     * and onDestroy quits its HandlerThread.
     */
    public final MultiTaskHandler eventHandler = new MultiTaskHandler(1);
    public final CurrentTripData currentTripData = new CurrentTripData();
    /** The last position, altitude and GPS signal level, which each track record starts from. */
    public final PacketSnapshot latestPacket = new PacketSnapshot();
    /**
     * Totals for the trip and for the current lap. fillLap and startRecording lock on it while
     * they read or reset it.
     */
    public final Milestone milestone = new Milestone();
    /**
     * Minimum, maximum, start and end altitude. startRecording sets all four to NaN, or to the
     * snapshot values on a restore.
     */
    public final FloatRange altitude = new FloatRange();
    public FileOutputStream recordOutput;
    public FileOutputStream summaryOutput;
    public final SessionState sessionState;
    /**
     * The lap file. sendLap appends each lap to it while holding its monitor.
     */
    public final LapStream lapStream;
    public final RecordReader trackWriter = new RecordReader();
    /**
     * Count of committed laps. It is read and written only under the lock of deviceTable.clockB.
     */
    public int lapCount;
    /**
     * Count of committed auto laps, that is laps with lapType above 0. It shares the clockB lock
     * with lapCount.
     */
    public int autoLapCount;
    public Location lastLocation;
    /**
     * Built completely in the constructor and kept for the life of the service. startRecording
     * resets its parts rather than replacing them.
     */
    public final DeviceTable deviceTable;
    public final AltitudeHolder altitudeHolder;
    public final Counter counterA;
    public final Counter counterB;
    public final AutoLapDetector autoLapDetector;
    /**
     * Holds LocationMark objects. nearestMarkDistance scans it while holding its monitor.
     */
    public final ArrayList locationMarks;
    public LoggerServiceStub mBinder;
    public int markerCount;
    public int recordOptions;
    public int activityType;
    public boolean autoPaused;
    public boolean autoResumed;
    public boolean monitoring;
    public boolean busy;
    /**
     * Holds TripRecord objects. addMarker and removeMarker lock on the list itself.
     */
    public final ArrayList tripRecords;
    public final ArrayList pendingList;
    public final byte[] packetBuffer;
    /**
     * startRecording sets its timestamp to 0 and, on a restore, feeds it the saved front gear
     * together with the current time.
     */
    public final TimeFilter frontGearFilter;
    public final TimeFilter rearGearFilter;
    public AutoLap autoLap;
    public final Lap currentLap;
    public final ActionDispatcher actionDispatcher;
    public long lastHeartbeatTime;
    /**
     * Eleven connection-flag slots indexed by sensor type: 0 CC, 1 STB-1000, 2 ISC, 3 CMD, 4 SPD,
     * 5 CDC, 6 HR, 7 POW, 8 POW_L, 9 POW_R and 10 DI2.
     */
    public final int[] sensorFlags;
    /**
     * The address last connected in each slot of sensorFlags, using the same indices.
     */
    public final String[] sensorNames;
    public final ServiceCallbacks startCallback;
    public final NotificationHelper notificationHelper;
    public final LocationUpdateListener locationListener;
    public final ServiceCallbacks bleCallback;
    public final ServiceCallbacks sensorCallback;
    public final ServiceEventReceiver eventReceiver;
    public final ServiceEventReceiver actionReceiver;
    public final DispatchHandler markDispatcher;
    public final SensorValueListener sensorListener;
    public final ServiceCallbacks stateCallback;
    public final ServiceCallbacks dataCallback;
    public final ServiceCallbacks alarmCallback;
    /**
     * Keeps registerCallStateCallback from registering a second time.
     */
    public boolean phoneCallHandleInited;
    /**
     * Non-null only on API 31 and above, which is the only SDK range where it is registered as a
     * telephony callback.
     */
    public final PhoneCallListener phoneCallHandler;
    // State that the binder, the BLE callbacks and the periodic tasks keep on the service.
    public final Object dataLock = new Object();
    public final ArrayList<String> serviceAddresses = new ArrayList<>();
    public final ArrayList<String> changedAddresses = new ArrayList<>();
    public FileOutputStream logStream;
    public String accountName;
    public int scanTick;
    public int pauseTicks;
    public int autoPauseState;
    public int tickCount;
    public int retryCount;
    public long pausedElapsed;
    public long lastDataTime;
    public long lastPacketTime;
    public long lapBase;
    public boolean shortInterval;
    public boolean bluetoothReady;
    public boolean phoneReady;
    public boolean bonded;
    public boolean encrypted;
    public boolean activeFlag;
    public boolean startRequested;
    public boolean synchronizingSettings;
    public boolean revisionReceived;
    public boolean resumed;
    public boolean locationStarted;
    public boolean waitCommandQueued;
    public boolean useSensorSet;
    public boolean synced;
    public boolean stopPending;
    public boolean loggingActive;
    public boolean resetMode;
    public boolean persistent;
    public boolean forceStop;
    public boolean batteryCheckMode;

    static {
        // Huawei devices get longer intervals
        if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
            s_isHuawei = Boolean.TRUE;
            s_longInterval = 900000L;
            s_shortInterval = 890000L;
        } else {
            s_isHuawei = Boolean.FALSE;
            s_longInterval = 10000L;
            s_shortInterval = 5000L;
        }
        transferCancelAction = "com.fenmeno.cycling.TRANSFER_CANCEL";
        // Created once per process and shared by every instance, so onCreate clears or replaces
        // any slot it reuses.
        scheduler = new DispatchHandler(8);
        phoneStateListener = new CellInfoListener(3);
    }

    /**
     * Allocates the tables and callback objects that every later method uses without null checks.
     * The 11-slot arrays line up with sensorFlags and sensorNames.
     */
    public LoggerService() {
        PhoneCallListener noListener = null;
        recordOutput = null;
        summaryOutput = null;
        sessionState = new SessionState();
        lapStream = new LapStream();
        lapCount = 0;
        autoLapCount = 0;
        lastLocation = null;
        DeviceTable table = new DeviceTable();
        table.deviceFlags = new int[11];
        table.devices = new SensorReading[11];
        FloatTriple triple = new FloatTriple();
        // current starts at -1, and startRecording later sets only accumulated back to 0.
        triple.current = -1.0F;
        triple.accumulated = 0.0F;
        triple.offset = 0.0F;
        table.triple = triple;
        table.primaryLink = new Sample();
        table.secondaryLink = new Sample();
        // Eleven entries, the same count as the sensor slots.
        table.textCompat = new androidx.emoji2.text.c_2(11);
        LinearFitter fitter = new LinearFitter();
        fitter.listener = new AdaptiveSampler(10.0F);
        fitter.owner = new CommandDispatcher(fitter, 0);
        // A 100-sample history for the fitter. startRecording clears count, slope and drift but
        // keeps this array.
        fitter.samples = new float[100];
        table.transport = fitter;
        AltitudeHolder holder = new AltitudeHolder();
        // NaN until a reading arrives. startRecording sets it back to NaN for every trip.
        holder.altitude = Float.NaN;
        table.altitude = holder;
        RenderState renderState = new RenderState();
        renderState.settings = new AdaptiveSampler(5.0F);
        renderState.track = new CommandDispatcher(renderState, 3);
        renderState.values = new float[8];
        table.store = renderState;
        table.clockA = new FileBrowserDialog(3);
        table.clockB = new FileBrowserDialog(3);
        // The long buffer holds 301 entries and the short one 31.
        table.scanner = new RingBuffer(301);
        table.scannerB = new RingBuffer(31);
        TrackSummary summary = new TrackSummary();
        summary.windowSum = 0L;
        summary.fourthPowerSum = 0.0;
        summary.windowCount = 0;
        summary.windows = 0;
        summary.normalizedPower = 0;
        table.network = summary;
        table.state = new Header();
        GearMap gearMap = new GearMap();
        gearMap.values = new float[256];
        gearMap.table = new GearPosition();
        table.ticker = gearMap;
        int index = 0;
        // Every slot is filled, so readers never see a null SensorReading.
        while (true) {
            SensorReading[] slots = table.devices;
            if (index >= slots.length) {
                break;
            }
            slots[index] = new SensorReading();
            index++;
        }
        RingBuffer shortBuffer = table.scannerB;
        // Equals 30, because Math.max(30, 1) always returns 30.
        shortBuffer.step = Math.max(30, 1);
        deviceTable = table;
        altitudeHolder = new AltitudeHolder();
        counterA = new Counter(1);
        counterB = new Counter(2);
        AutoLapDetector detector = new AutoLapDetector();
        detector.markLocation = new Location("");
        detector.goalLocation = new Location("");
        detector.marks = new HashSet<>();
        autoLapDetector = detector;
        locationMarks = new ArrayList<>();
        LoggerServiceStub stub = new LoggerServiceStub();
        // Registers the stub as its own local interface under this descriptor, so a client in the
        // same process gets the stub directly from queryLocalInterface. onDestroy detaches it
        // again with nulls.
        stub.attachInterface(stub, "com.fenmeno.cycling.service.ILoggerService");
        stub.service = this;
        mBinder = stub;
        markerCount = 0;
        recordOptions = 0;
        activityType = 0;
        autoPaused = false;
        autoResumed = false;
        monitoring = false;
        busy = false;
        tripRecords = new ArrayList<>();
        pendingList = new ArrayList<>();
        packetBuffer = new byte[17];
        frontGearFilter = new TimeFilter();
        rearGearFilter = new TimeFilter();
        autoLap = new AutoLap();
        currentLap = new Lap();
        actionDispatcher = new ActionDispatcher(12);
        lastHeartbeatTime = 0L;
        sensorFlags = new int[11];
        sensorNames = new String[11];
        new AtomicInteger(0);
        new ArrayList<>();
        startCallback = new ServiceCallbacks(this, 5);
        notificationHelper = new NotificationHelper(this);
        locationListener = new LocationUpdateListener(this);
        bleCallback = new ServiceCallbacks(this, 6);
        sensorCallback = new ServiceCallbacks(this, 7);
        eventReceiver = new ServiceEventReceiver(this, 0);
        actionReceiver = new ServiceEventReceiver(this, 1);
        markDispatcher = new DispatchHandler(this, 2);
        new CellInfoListener(2);
        sensorListener = new SensorValueListener(this);
        stateCallback = new ServiceCallbacks(this, 0);
        dataCallback = new ServiceCallbacks(this, 1);
        alarmCallback = new ServiceCallbacks(this, 2);
        phoneCallHandleInited = false;
        // Below API 31 the field stays null, and registerCallStateCallback uses a
        // CallStateListener instead.
        phoneCallHandler = Build.VERSION.SDK_INT >= 31 ? new PhoneCallListener(this) : noListener;
    }

    /**
     * Ignored when no recording is running. Otherwise it runs a ControlTask on a new thread, so
     * the caller does not wait for it.
     */
    public static void onLocationChanged(LoggerService service, boolean force) {
        if (!service.recording) {
            return;
        }
        new Thread(new ControlTask(service, force)).start();
    }

    /**
     * Removes only the first TripRecord whose name equals the argument and returns true, or
     * returns false when none matches. A null name matches nothing.
     */
    public static boolean removeMarker(LoggerService service, String name) {
        synchronized (service.tripRecords) {
            boolean removed;
            for (TripRecord record : (ArrayList<TripRecord>) service.tripRecords) {
                if (record.name.equals(name)) {
                    // Returning right after the removal means the for-each never advances over the
                    // changed list, so no ConcurrentModificationException can occur.
                    service.tripRecords.remove(record);
                    removed = true;
                    return removed;
                }
            }
            removed = false;
            return removed;
        }
    }

    /**
     * Stores or clears the connection flags of a sensor and returns the
     * combined flags of all sensors.
     */
    public static int updateSensorFlags(LoggerService service, String address, String type, int flags, boolean connected) {
        // Returns 0 without touching the tables. This means a null address reports no flags at
        // all, even for sensors still connected. A null type would throw NullPointerException at
        // the first equals.
        if (address == null) {
            return 0;
        }
        boolean isCc = type.equals("CC");
        boolean matches = true;
        int[] sensorFlags = service.sensorFlags;
        String[] sensorNames = service.sensorNames;
        // A connect always takes the slot. A disconnect clears it only when the address matches
        // the stored one, so a late disconnect from an old device cannot wipe the flags of the
        // device connected after it.
        if (isCc) {
            if (connected) {
                sensorNames[0] = address;
            } else {
                matches = address.equals(sensorNames[0]);
            }
            if (matches) {
                // The CC slot stores the constant 256 and ignores the flags argument.
                sensorFlags[0] = connected ? 256 : 0;
            }
        } else if (type.equals("STB-1000")) {
            // For this type the method writes only the address slot on connect.
            if (connected) {
                sensorNames[1] = address;
            } else {
                address.equals(sensorNames[1]);
            }
        } else if (type.equals("DI2")) {
            if (connected) {
                sensorNames[10] = address;
            } else {
                matches = address.equals(sensorNames[10]);
            }
            if (matches) {
                // The DI2 slot stores the constant 32 and ignores the flags argument.
                sensorFlags[10] = connected ? 32 : 0;
            }
        } else if (type.equals("HR")) {
            if (connected) {
                sensorNames[6] = address;
            } else {
                matches = address.equals(sensorNames[6]);
            }
            if (matches) {
                // Only the 8 bit of flags survives here. For example, HR connecting with flags
                // 0x1F stores 8.
                sensorFlags[6] = flags & 8;
            }
        } else if (type.equals("SPD")) {
            boolean speedMatches;
            if (connected) {
                sensorNames[4] = address;
                speedMatches = true;
            } else {
                speedMatches = address.equals(sensorNames[4]);
            }
            if (speedMatches) {
                // Only the 1 bit of flags is kept for speed sensors.
                sensorFlags[4] = flags & 1;
            }
        } else if (type.equals("CDC")) {
            if (connected) {
                sensorNames[5] = address;
            } else {
                matches = address.equals(sensorNames[5]);
            }
            if (matches) {
                sensorFlags[5] = flags & 2;
            }
        } else if (type.equals("POW")) {
            if (connected) {
                sensorNames[7] = address;
            } else {
                matches = address.equals(sensorNames[7]);
            }
            if (matches) {
                // The three power slots each keep only bit 0x10, so any one of them being
                // connected makes the combined result show 0x10.
                sensorFlags[7] = flags & 0x10;
            }
        } else if (type.equals("POW_L")) {
            if (connected) {
                sensorNames[8] = address;
            } else {
                matches = address.equals(sensorNames[8]);
            }
            if (matches) {
                sensorFlags[8] = flags & 0x10;
            }
        } else if (type.equals("POW_R")) {
            if (connected) {
                sensorNames[9] = address;
            } else {
                matches = address.equals(sensorNames[9]);
            }
            if (matches) {
                sensorFlags[9] = flags & 0x10;
            }
        } else if (type.equals("ISC")) {
            if (connected) {
                sensorNames[2] = address;
            } else {
                matches = address.equals(sensorNames[2]);
            }
            if (matches) {
                // ISC and CMD keep the two low bits of flags.
                sensorFlags[2] = flags & 3;
            }
        } else if (type.equals("CMD")) {
            if (connected) {
                sensorNames[3] = address;
            } else {
                matches = address.equals(sensorNames[3]);
            }
            if (matches) {
                sensorFlags[3] = flags & 3;
            }
        }
        // ORs all 11 slots, including ones this call did not touch. For example, CC 256 plus HR 8
        // plus SPD 1 gives 265. An unknown type changes nothing but still returns the combined
        // value.
        int combined = 0;
        for (int value : sensorFlags) {
            combined |= value;
        }
        return combined;
    }

    /**
     * Appends a TripRecord stamped with elapsedRealtime(). Duplicate names are kept, and
     * removeMarker later removes the first one.
     */
    public static void addMarker(LoggerService service, String name) {
        synchronized (service.tripRecords) {
            ArrayList records = service.tripRecords;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            TripRecord record = new TripRecord();
            record.name = name;
            record.timestamp = elapsedRealtime;
            records.add(record);
            return;
        }
    }

    /**
     * Reads a zero terminated UTF-8 string.
     */
    public static String readString(ByteBuffer buffer, int offset) {
        int length;
        // Counts bytes with absolute gets until it finds a zero byte. With no zero byte before the
        // limit, get throws IndexOutOfBoundsException. The offset serves both as the buffer index
        // and as the backing array index, so the buffer must start at array index 0, as one from
        // ByteBuffer.wrap(array) does. For example, bytes 'A','B',0 at offset 0 give length 2 and
        // "AB". array() needs a heap buffer.
        for (length = 0; buffer.get(offset + length) != 0; length++) {}
        try {
            return new String(buffer.array(), offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Not reachable in practice, because every Java platform must support UTF-8.
            return "";
        }
    }

    /**
     * Adds time and distance to the milestone and splits off a lap when an
     * auto lap boundary is crossed.
     */
    public static void addDistance(LoggerService service, int lapType, long time, float distance) {
        // Callers pass the elapsed moving time in milliseconds and the distance covered since the
        // previous sample. A single call commits at most one lap, even when one sample crosses
        // more than one boundary.
        Milestone milestone = service.milestone;
        int commitLap = 1;
        int split;
        long remainingTime;
        float remainingDistance;
        compute: {
            // Type 1 only adds to the totals. It never splits and never commits a lap.
            if (lapType == 1) {
                remainingTime = 0L;
                commitLap = 0;
                split = 0;
                remainingDistance = 0.0F;
            } else if (lapType == 2) {
                float total = milestone.distance;
                float offset = service.autoLapDistanceOffset;
                float before = total - offset;
                float after = before + distance;
                int count = service.autoLapDistanceCount;
                // A count of 0 turns off distance laps. Lap numbers come from truncating to whole
                // units, then integer division by the count.
                if (count > 0) {
                    float unit = service.distanceUnit;
                    int lapsBefore = (int) (before / unit) / count;
                    int lapsAfter = (int) (after / unit) / count;
                    // Worked example: unit 1000, count 5, offset 0, total 4900, distance 200, time
                    // 20000. This gives before 4900, after 5100, lapsBefore 4/5=0 and lapsAfter
                    // 5/5=1. boundary is 5000 and the carry is 100 m. partTime is
                    // 20000*100/200=10000 ms, so 10000 ms is carried into the next lap.
                    if (lapsBefore < lapsAfter) {
                        float boundary = lapsAfter * count * unit;
                        remainingDistance = after - boundary;
                        // The totals jump straight to the boundary. The split branch therefore
                        // adds no distance below, and the lap holds exactly one lap length.
                        milestone.distance = boundary + offset;
                        milestone.lapDistance = count * unit;
                        // Splits the time in the same ratio as the distance. This branch is
                        // reached only when after is greater than before, so distance is positive
                        // here and the division is defined.
                        long partTime = (long) ((double) time * (boundary - before) / distance);
                        milestone.movingTime += partTime;
                        milestone.lapMovingTime += partTime;
                        remainingTime = time - partTime;
                        time = partTime;
                        split = 1;
                        break compute;
                    }
                }
                remainingTime = 0L;
                commitLap = 0;
                split = 0;
                remainingDistance = 0.0F;
            } else if (lapType == 3) {
                long total = milestone.movingTime;
                long offset = service.autoLapTimeOffset;
                long before = total - offset;
                long after = before + time;
                long interval = service.autoLapTimeInterval;
                // An interval of 0 turns off time laps. Lap numbers are whole intervals of moving
                // time counted from the offset.
                if (interval > 0L) {
                    long lapsBefore = before / interval;
                    long lapsAfter = after / interval;
                    // Worked example: interval 600000, offset 0, moving time 590000, time 20000,
                    // distance 200. This gives before 590000, after 610000 and boundary 600000.
                    // The carry is 10000 ms. The lap gets 10000*200/20000=100 m and 100 m is
                    // carried over.
                    if (lapsBefore < lapsAfter) {
                        long boundary = lapsAfter * interval;
                        remainingTime = after - boundary;
                        milestone.movingTime = boundary + offset;
                        milestone.lapMovingTime = interval;
                        double fullDistance = distance;
                        double fullTime = time;
                        // Here distance is split in the same ratio as the time, which is the
                        // reverse of the distance branch. time is positive whenever the boundary
                        // is crossed, so the division is defined.
                        distance = (float) ((boundary - before) * fullDistance / fullTime);
                        milestone.distance += distance;
                        milestone.lapDistance += distance;
                        remainingDistance = (float) (fullDistance * remainingTime / fullTime);
                        commitLap = 1;
                        split = 1;
                        break compute;
                    }
                }
                remainingTime = 0L;
                commitLap = 0;
                remainingDistance = 0.0F;
                split = 0;
            } else {
                remainingTime = 0L;
                commitLap = 1;
                split = 0;
                remainingDistance = 0.0F;
            }
        }
        // With no split the whole sample goes into the trip totals and the lap totals, and nothing
        // is carried.
        if (split == 0) {
            milestone.movingTime += time;
            milestone.lapMovingTime += time;
            milestone.distance += distance;
            milestone.lapDistance += distance;
            remainingTime = 0L;
            remainingDistance = 0.0F;
        }
        // fillLap with commit set resets the lap totals to the carried remainder and updates the
        // lap counters. sendLap then broadcasts the lap and writes it to the file.
        if (commitLap != 0) {
            Lap lap = new Lap();
            service.fillLap(lapType, true, remainingTime, remainingDistance, lap);
            service.sendLap(lap, false);
        }
    }

    /**
     * Returns -1 while a recording is running. Otherwise it starts a LoggerTask on a new thread
     * and returns 0 at once, before that task has run.
     */
    public static long startRecording(LoggerService service) {
        if (service.recording) {
            return -1L;
        }
        new Thread(new LoggerTask(service, 1)).start();
        return 0L;
    }

    public static void pauseRecording(LoggerService service, boolean automatic) {
        if (!service.recording) {
            return;
        }
        // A pause that repeats an earlier pause does not overwrite the lap captured by the first
        // pause.
        if (!service.paused) {
            // Time since recordStartTime on the elapsedRealtime clock, plus baseTime.
            long elapsedTime = SystemClock.elapsedRealtime() - service.recordStartTime + service.baseTime;
            Lap lap;
            lap = service.currentLap;
            synchronized (lap) {
                // commit is false, so the milestone, the offsets and the lap counters stay the
                // same. Only currentLap receives a copy, under its own lock so readers see a
                // consistent lap.
                service.fillLap(0, false, 0L, 0.0F, service.currentLap);
                service.currentLap.elapsedTime = elapsedTime;
            }
        }
        if (automatic) {
            // In the automatic path the broadcast is sent before paused is set, so its pause extra
            // holds the state as it was before this call.
            Intent intent = new Intent("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
            intent.putExtra("result", "OK");
            intent.putExtra("auto", true);
            intent.putExtra("recording", service.recording);
            intent.putExtra("pause", service.paused);
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
            service.paused = true;
            service.pauseCounter = 0;
            return;
        }
        // In the manual path the pause extra also holds the state from before the call. A second
        // manual pause therefore reports true.
        boolean wasPaused = service.paused;
        service.paused = true;
        service.pauseCounter = 0;
        Intent intent = new Intent("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
        intent.putExtra("result", "OK");
        intent.putExtra("pause", wasPaused);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    public static void resumeRecording(LoggerService service) {
        if (!service.recording) {
            return;
        }
        // The elapsed time is cleared only when coming out of a pause. The OK broadcast below goes
        // out even when no pause was active.
        if (service.paused) {
            synchronized (service.currentLap) {
                service.currentLap.elapsedTime = 0L;
            }
        }
        service.paused = false;
        service.pauseCounter = 0;
        Intent intent = new Intent("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT");
        intent.putExtra("result", "OK");
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * Returns the altitude difference to the nearest mark within 100 m, or 0.
     */
    public static float nearestMarkDistance(LoggerService service, double latitude, double longitude, float currentAltitude) {
        // Returns the height difference to the nearest mark, or 0 when the list is empty or the
        // nearest mark is 100 m or more away. For example, a mark 50 m away at altitude 120 with a
        // current altitude of 100 returns 20.
        float[] results = new float[3];
        float nearestDistance;
        LocationMark nearest;
        synchronized (service.locationMarks) {
            nearestDistance = Float.MAX_VALUE;
            nearest = null;
            for (LocationMark mark : (ArrayList<LocationMark>) service.locationMarks) {
                // Location.distanceBetween writes the distance in metres into results[0]. The
                // array has room for the two bearings it may also fill.
                Location.distanceBetween(latitude, longitude, mark.latitude, mark.longitude, results);
                float distance = results[0];
                // The comparison is strict, so when two marks are equally close the first one in
                // the list wins.
                if (nearestDistance > distance) {
                    nearestDistance = distance;
                    nearest = mark;
                }
            }
        }
        if (nearest != null && nearestDistance < 100.0F) {
            return nearest.altitude - currentAltitude;
        }
        return 0.0F;
    }

    /**
     * Takes time in milliseconds and returns distance units per second. For example, 1000 and
     * 200000 give 5. A time of 0 returns 0 instead of dividing by zero.
     */
    public static float computeSpeed(float distance, long time) {
        if (time == 0L) {
            return 0.0F;
        }
        return distance / (float) (time / 1000.0);
    }

    /**
     * The bits are tested in a fixed order, and the first hit wins. For example, flags 0x16 give 3
     * because 0x10 is tested first. When bit 1 is set and none of 0x10, 4 or 2 is, the result is 0
     * and the three TypeFlags tests are skipped.
     */
    public static int activityTypeOf(int flags) {
        if ((flags & 0x10) != 0) {
            return 3;
        }
        if ((flags & 4) != 0) {
            return 2;
        }
        if ((flags & 2) != 0) {
            return 1;
        }
        if ((flags & 1) == 0) {
            if (TypeFlags.isBit40Set(flags)) {
                return 4;
            }
            if (TypeFlags.isBit80Set(flags)) {
                return 5;
            }
            if (TypeFlags.isBit100Set(flags)) {
                return 6;
            }
        }
        return 0;
    }

    /**
     * Fills the lap from the milestone and the lap counters; on commit the
     * lap counters are reset and the remaining time and distance carried over.
     */
    public final void fillLap(int lapType, boolean commit, long nextTime, float nextDistance, Lap lap) {
        // Reads the milestone under its lock. lap.startTime receives the lap moving time,
        // lap.endTime the total moving time, lap.speedAverage the lap distance and lap.speedMax
        // the total distance.
        lap.lapType = lapType;
        synchronized (milestone) {
            Milestone current = milestone;
            lap.startTime = current.lapMovingTime;
            long totalTime = current.movingTime;
            lap.endTime = totalTime;
            lap.speedAverage = current.lapDistance;
            float totalDistance = current.distance;
            lap.speedMax = totalDistance;
            lap.distanceStart = current.startDistance;
            lap.distanceEnd = current.endDistance;
            // Keeps the offsets at the remainder past whole intervals, so addDistance counts the
            // next auto lap from this lap. For example, a manual lap at moving time 725000 with
            // interval 600000 gives offset 125000, and the next time lap falls at 1325000.
            if (commit) {
                long interval = autoLapTimeInterval;
                if (interval == 0L) {
                    autoLapTimeOffset = 0L;
                } else {
                    autoLapTimeOffset = totalTime % interval;
                }
                float lapLength = distanceUnit * autoLapDistanceCount;
                if (lapLength == 0.0F) {
                    autoLapDistanceOffset = 0.0F;
                } else {
                    autoLapDistanceOffset = totalDistance % lapLength;
                }
                // The carried time and distance become the start of the new lap and are also added
                // to the totals.
                current.movingTime = totalTime + nextTime;
                current.lapMovingTime = nextTime;
                current.distance = totalDistance + nextDistance;
                current.lapDistance = nextDistance;
            }
        }
        // The milestone lock is released before this lock is taken, so the method never holds both
        // at once.
        FileBrowserDialog lapCounters = deviceTable.clockB;
        synchronized (lapCounters) {
            // For example, lapCount 3, autoLapCount 1 and lapType 2 give startIndex 4 and
            // lapNumber 2. A lapType of 0 leaves the number at 1. The counters keep these values
            // only when commit is true.
            int index = lapCount + 1;
            int number = autoLapCount;
            if (lap.lapType > 0) {
                number++;
            }
            lap.startIndex = index;
            lap.lapNumber = number;
            lap.endPosition.coordA = ((Counter) lapCounters.listener).max;
            // The first value is the lap distance divided by the lap moving time in seconds. The
            // other four are the averages of the lap counters, and endPosition gets the five
            // maxima.
            lap.startPosition.coordA = computeSpeed(lap.speedAverage, lap.startTime);
            Coordinates secondaryMaxima = lap.endPosition;
            Counter secondary = (Counter) lapCounters.currentPath;
            secondaryMaxima.coordB = secondary.max;
            lap.startPosition.coordB = secondary.average();
            Coordinates tertiaryMaxima = lap.endPosition;
            Counter tertiary = (Counter) lapCounters.filter;
            tertiaryMaxima.coordC = tertiary.max;
            lap.startPosition.coordC = tertiary.average();
            Coordinates quaternaryMaxima = lap.endPosition;
            Counter quaternary = (Counter) lapCounters.queue;
            quaternaryMaxima.coordD = quaternary.max;
            lap.startPosition.coordD = quaternary.average();
            Coordinates quinaryMaxima = lap.endPosition;
            Counter quinary = (Counter) lapCounters.entries;
            quinaryMaxima.coordE = quinary.max;
            lap.startPosition.coordE = quinary.average();
            // Besides storing the new counts, a commit calls closeAll on the lap counter group,
            // the same call startRecording makes on it before a new trip.
            if (commit) {
                lapCount = index;
                autoLapCount = number;
                lapCounters.closeAll();
            }
        }
    }

    public final Notification buildNotification(boolean inProgress, int iconState, int progressMax, int progress) {
        // The builder is shared and reused, so each call sets every property again. An iconState
        // above 2 keeps whichever small icon was set last.
        NotificationCompat.Builder builder = this.mNotificationBuilder;
        if (iconState <= 0) {
            builder.setSmallIcon(com.fenmeno.cycling.R.drawable.notification_transparent);
        } else if (iconState == 1) {
            builder.setSmallIcon(com.fenmeno.cycling.R.drawable.notification);
        } else if (iconState == 2) {
            builder.setSmallIcon(com.fenmeno.cycling.R.drawable.notification_anim);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), com.fenmeno.cycling.R.drawable.ic_launcher));
        builder.setContentTitle(getString(com.fenmeno.cycling.R.string.notification_name));
        // A progress notification overrides the priority chosen from iconState and sets when to 0.
        if (iconState <= 0) {
            builder.setPriority(-2);
        } else {
            builder.setPriority(0);
        }
        if (inProgress) {
            builder.setPriority(2);
            builder.setWhen(0L);
        }
        builder.setShowWhen(false);
        // Actions build up on a reused builder, so they are cleared first. Otherwise the cancel
        // action would be added again on every progress update.
        builder.clearActions();
        // Without progress, the notification opens MainActivity with request code 7009. With
        // progress, it has no content intent and carries a cancel action whose broadcast uses
        // request code 7013.
        if (!inProgress) {
            builder.setProgress(0, 0, false);
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.fenmeno.cycling.MainActivity");
            intent.setFlags(131072);
            int flags = AndroidCompatHelper.withImmutableFlag(134217728);
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 7009, intent, flags));
        } else {
            builder.setProgress(progressMax, progress, false);
            Intent intent = new Intent(transferCancelAction);
            PendingIntent broadcast = PendingIntent.getBroadcast(getApplicationContext(), 7013, intent,
                    AndroidCompatHelper.withImmutableFlag(268435456));
            builder.addAction(new NotificationCompat.Action(0, getString(com.fenmeno.cycling.R.string.dialog_cancel), broadcast));
            builder.setContentIntent(null);
        }
        Notification notification = builder.build();
        // when is set after build because it is a field of the built Notification.
        if (iconState <= 0) {
            notification.when = Long.MIN_VALUE;
        }
        return notification;
    }

    /**
     * When there is no GATT manager, or when the callback flag is still false after disconnectAll
     * returns, the method broadcasts a disconnectAll progress with time 0.
     */
    public final void disconnectAll() {
        ServiceCallback callback = new ServiceCallback(7);
        callback.flag = false;
        GattManager manager = mSensorManager;
        if (manager != null) {
            manager.disconnectAll(new DispatchHandler(this, callback, 4));
        }
        if (!callback.flag) {
            Intent intent = new Intent("ACTION_BLE_COMMAND_PROGRESS");
            intent.putExtra("name", "disconnectAll");
            intent.putExtra("time", 0L);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Returns the stub built in the constructor. After onDestroy the field is null.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        Objects.toString(intent);
        return mBinder;
    }

    /** Marks whether a transfer or a stop still keeps the service busy. */
    public final void setActive(boolean active) {
        this.activeFlag = active;
    }

    /**
     * Called once per service instance on the main thread. The order of steps matters: the
     * foreground notification first, then the GATT manager and everything built on it, then the
     * receivers and the periodic tasks.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        Objects.requireNonNull(this, "LoggerService");
        Looper looper = Looper.myLooper();
        // The handler and the later location callbacks run on the looper of the thread that calls
        // onCreate.
        mNetworkLocationHandler = new Handler(looper);
        DispatchHandler dispatcher = scheduler;
        eventHandler.initHandler();
        Context applicationContext = getApplicationContext();
        // The channel must exist before the first notification from API 26; creating it again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService("notification")).createNotificationChannel(new NotificationChannel(
                    "channel_default", getString(com.fenmeno.cycling.R.string.notification_name), NotificationManager.IMPORTANCE_LOW));
        }
        (mNotificationBuilder = new NotificationCompat.Builder(applicationContext, "channel_default")).setStyle(new NotificationCompat.BigTextStyle());
        // Entering the foreground comes before the rest of the setup. From API 29 the call goes
        // with the service types that the manifest declares.
        ServiceCallbacks callbacks = startCallback;
        // The ID 1 given here is the one that stopForeground in onDestroy removes along with its
        // notification.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            LoggerService service = callbacks.service;
            service.startForeground(1, service.buildNotification(false, 0, 0, 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            LoggerService service = callbacks.service;
            service.startForeground(1, service.buildNotification(false, 0, 0, 0));
        }
        // Alarm on the next full second to wake the device before Marshmallow
        if (sdk < 23) {
            LoggerService service = callbacks.service;
            NotificationHelper helper = service.notificationHelper;
            AlarmManager alarmManager = (AlarmManager) service.getSystemService("alarm");
            PendingIntent broadcast = PendingIntent.getBroadcast(service, 0, new Intent(service, AlarmReceiver.class),
                    AndroidCompatHelper.withImmutableFlag(0));
            AlarmReceiver.armed = true;
            AlarmReceiver.helperRef.set(helper);
            // Rounds to the next full second at least 500 ms ahead. For example, elapsed 12345
            // gives (12845/1000+1)*1000 = 13000, and elapsed 12600 gives 14000.
            long triggerAt = ((SystemClock.elapsedRealtime() + 500L) / 1000L + 1L) * 1000L;
            if (sdk >= 23) {
                alarmManager.setExactAndAllowWhileIdle(2, triggerAt, broadcast);
            } else {
                alarmManager.setExact(2, triggerAt, broadcast);
            }
        }
        Looper handlerLooper = mNetworkLocationHandler.getLooper();
        // The location helper keeps the forwarder, the service, the handler looper and the fused
        // location client in its fields. startLocationUpdates and stopLocationUpdates cast them
        // back from those fields.
        FileBrowserDialog locationHolder = new FileBrowserDialog(2, false);
        locationHolder.entries = new LocationForwarder(locationHolder);
        locationHolder.listener = this;
        locationHolder.currentPath = handlerLooper;
        locationHolder.filter = LocationServices.getFusedLocationProviderClient(this);
        locationHelper = locationHolder;
        locationHolder.listener = this;
        locationDispatcher = new DispatchHandler(this, 0);
        MultiRoleHelper bluetoothHelper = new MultiRoleHelper(this);
        mBluetoothHelper = bluetoothHelper;
        IntentFilter adapterFilter = new IntentFilter();
        LoggerService helperOwner = (LoggerService) bluetoothHelper.primary;
        // The adapter comes from the Bluetooth system service. The state receiver registered below
        // is unregistered in onDestroy through the same helper.
        bluetoothHelper.secondary = ((BluetoothManager) helperOwner.getSystemService("bluetooth")).getAdapter();
        adapterFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        DispatchReceiver stateReceiver = (DispatchReceiver) bluetoothHelper.quaternary;
        // From API 33 receivers are registered as not exported, and before that with the
        // plain call.
        if (sdk >= 33) {
            helperOwner.registerReceiver(stateReceiver, adapterFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            helperOwner.registerReceiver(stateReceiver, adapterFilter);
        }
        Object lock = GattManager.scheduler;
        Handler handler = mNetworkLocationHandler;
        MultiRoleHelper managerHelper = mBluetoothHelper;
        // GattManager receives the shared handler and the Bluetooth helper. Its two callbacks are
        // set to null in onDestroy before it is torn down.
        mSensorManager = new GattManager(this, handler, managerHelper);
        GattManager manager = mSensorManager;
        manager.eventHandler = bleCallback;
        manager.dataHandler = sensorCallback;
        manager.addProfile(new CyclingProfile());
        mSensorManager.addProfile(new CcSc100bProfile());
        mSensorManager.addProfile(new CcPa400bProfile());
        mSensorManager.addProfile(new CcDeviceProfile());
        mSensorManager.addProfile(new GenericProfile());
        mSensorManager.addProfile(new SpeedCadenceProfile());
        mSensorManager.addProfile(new HeartRateProfile());
        mSensorManager.addProfile(new PowerProfile());
        mSensorManager.addProfile(new CommandProfile());
        mSensorManager.addProfile(new Di2ServiceInfo());
        autoLapDetector.context = markDispatcher;
        MailPoller monitor = new MailPoller();
        monitor.listeners = new ArrayList<>();
        monitor.summaries = new ArrayList<>();
        monitor.logger = this;
        mailPoller = monitor;
        // The poll scheduler is static, so any poll left by an earlier instance is cancelled
        // before this one schedules its own.
        if (!monitor.started) {
            MailPoller.sharedScheduler.cancelAll();
            monitor.schedulePoll();
            monitor.started = true;
        }
        CyclingComputer2 computer = new CyclingComputer2();
        SegmentDisplayWriter writer = new SegmentDisplayWriter();
        writer.segmentIndex = 24;
        writer.digitIndex = 15;
        DeviceModel model = DeviceModel.RD500B;
        writer.buffer = new byte[24];
        writer.extraBuffer = new byte[24];
        writer.scratchBuffer = new byte[11];
        writer.spareBuffer = new byte[15];
        writer.enabled = false;
        writer.resetAll();
        computer.encoder = writer;
        computer.buttonState = new ButtonState();
        // The same screen object is also installed as currentState, and is the stopped state.
        ScreenController settingTask = computer.idleScreen = new ScreenController(computer, 12);
        computer.trackingState = computer.standbyScreen = new TypedHandler(computer);
        computer.sensorListener = new ActionHandler(computer, 3);
        computer.screenH = new ScreenController(computer, 1);
        computer.screenI = new ScreenController(computer, 2);
        computer.currentState = computer.pausedState = settingTask;
        computer.screenP = new ScreenController(computer, 8);
        computer.screenL = new ScreenController(computer, 6);
        computer.buttonScreen = computer.elapsedTimeMode = new ElapsedTimeMode(computer);
        computer.screenO = new ScreenController(computer, 7);
        computer.screenR = new ScreenController(computer, 3);
        computer.screenU = new ScreenController(computer, 11);
        computer.screenQ = new ScreenController(computer, 4);
        computer.screenM = new ScreenController(computer, 9);
        computer.screenT = new ScreenController(computer, 10);
        computer.screenS = new ScreenController(computer, 5);
        // A placeholder sender, which is replaced a few lines below.
        computer.packetSender = new DataStore(28);
        computer.notifications = new Notifications();
        computer.channels = new MultiRoleHelper(9);
        computer.connected = true;
        computer.receiver = new ButtonReceiver(computer, 0);
        computer.callStateListener = new CallStateListener(computer, 0);
        computer.systemReceiver = new ButtonReceiver(computer, 1);
        computer.extraScreen = new ScreenController(computer, 0);
        computer.logger = this;
        computer.handler = new Handler(looper);
        mCyclingComputer2 = computer;
        // Sends the computer's outgoing frames through this service. onDestroy puts a fresh
        // DataStore back.
        computer.packetSender = new ServiceCallbacks(this, 3);
        GattManager bridgeManager = mSensorManager;
        CyclingComputer2 bridgeComputer = mCyclingComputer2;
        ComputerBridge bridge = new ComputerBridge();
        new ArrayList<>();
        new ArrayList<>();
        bridge.service = this;
        bridge.bleManager = bridgeManager;
        bridge.computer = bridgeComputer;
        Objects.requireNonNull(this, "s");
        CyclingComputer2 firstComputer = (CyclingComputer2) bridge.computer;
        // Runs once per computer object. Below API 31 the call state listener is registered with
        // listen, and on newer SDKs registerCallStateCallback covers call state instead.
        if (!firstComputer.started) {
            ActionHandler checker = (ActionHandler) firstComputer.sensorListener;
            checker.slot = ((CyclingComputer2) checker.host).screenP;
            LoggerService computerService = firstComputer.logger;
            TelephonyManager telephony = (TelephonyManager) computerService.getSystemService("phone");
            if (sdk < 31) {
                telephony.listen(firstComputer.callStateListener, 32);
            }
            IntentFilter systemFilter = new IntentFilter();
            systemFilter.addAction("android.intent.action.BATTERY_CHANGED");
            systemFilter.addAction(CyclingComputer2.getSmsReceivedAction(computerService));
            ButtonReceiver systemReceiver = firstComputer.systemReceiver;
            if (sdk >= 33) {
                computerService.registerReceiver(systemReceiver, systemFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                computerService.registerReceiver(systemReceiver, systemFilter);
            }
            IntentFilter localFilter = new IntentFilter();
            localFilter.addAction("ACTION_CC_RD500B_BUTTON_STATUS");
            localFilter.addAction("ACTION_CC_RD500B_COMPUTER_SETTING_UPDATE");
            localFilter.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
            localFilter.addAction("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
            localFilter.addAction("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT");
            localFilter.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
            localFilter.addAction("ACTION_PACKET_MILESTONE");
            localFilter.addAction("ACTION_PACKET_SENSOR_CONNECTIONS");
            localFilter.addAction("ACTION_MAIL_INFO");
            localFilter.addAction("ACTION_NOTIFICATION_POSTED");
            // The local actions go through LocalBroadcastManager, so only broadcasts from inside
            // this process reach the computer's receiver.
            LocalBroadcastManager.getInstance(computerService).registerReceiver(firstComputer.receiver, localFilter);
            DispatchHandler computerScheduler = CyclingComputer2.BUFFER_POOL;
            // Clears the static scheduler before adding the 1 s segment task in slot 0 and the 60
            // s background task in slot 3. onDestroy cancels both.
            computerScheduler.cancelAll();
            SegmentTask segmentTask = new SegmentTask(firstComputer, 0);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            computerScheduler.scheduleRepeating(0, segmentTask, 0L, 1000L);
            computerScheduler.scheduleRepeating(3, new BackgroundTask(0), 0L, 60000L);
            firstComputer.startedAt = SystemClock.elapsedRealtime();
            firstComputer.started = true;
        }
        computerBridge = bridge;
        (mCyclingComputer = new CyclingComputer(this, looper)).listener = new ServiceCallbacks(this, 4);
        // The second computer sends to a ServiceCallbacks listener. onDestroy switches that
        // listener back to the computer's own store.
        Handler sessionHandler = mNetworkLocationHandler;
        GattManager sessionManager = mSensorManager;
        CyclingComputer sessionComputer = mCyclingComputer;
        // The session registers its own heartbeat receiver.
        DeviceSession session = new DeviceSession(this, sessionManager);
        Objects.requireNonNull(session.service, "y");
        CyclingComputer secondComputer = sessionComputer;
        // The same once-only guard as for the first computer, keyed on sensorReady.
        if (!secondComputer.sensorReady) {
            LoggerService secondService = secondComputer.context;
            TelephonyManager telephony = (TelephonyManager) secondService.getSystemService("phone");
            if (sdk < 31) {
                telephony.listen(secondComputer.lapTask, 32);
            }
            IntentFilter systemFilter = new IntentFilter();
            systemFilter.addAction("android.intent.action.BATTERY_CHANGED");
            systemFilter.addAction(secondService.getPackageName() + ".cc.RD500B.SMS_RECEIVED");
            BroadcastReceiver companionReceiver = secondComputer.resetTask;
            if (sdk >= 33) {
                secondService.registerReceiver(companionReceiver, systemFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                secondService.registerReceiver(companionReceiver, systemFilter);
            }
            MessageQueue messageQueue = secondComputer.timer;
            IntentFilter messageFilter = new IntentFilter();
            messageFilter.addAction("ACTION_PACKET_MESSAGE");
            LocalBroadcastManager.getInstance(secondService).registerReceiver(messageQueue.queueTimer, messageFilter);
            IntentFilter localFilter = new IntentFilter();
            localFilter.addAction("ACTION_CC_SC100B_BUTTON_STATUS");
            localFilter.addAction("ACTION_CC_RD500B_COMPUTER_SETTING_UPDATE");
            localFilter.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
            localFilter.addAction("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
            localFilter.addAction("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT");
            localFilter.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
            localFilter.addAction("ACTION_PACKET_CURRENT_VALUES");
            localFilter.addAction("ACTION_PACKET_SENSOR_VALUES");
            localFilter.addAction("ACTION_PACKET_SENSOR_CONNECTIONS");
            localFilter.addAction("ACTION_PACKET_MILESTONE");
            localFilter.addAction("ACTION_PACKET_LAP");
            localFilter.addAction("ACTION_MAIL_INFO");
            localFilter.addAction("ACTION_NOTIFICATION_POSTED");
            localFilter.addAction("ACTION_CC_SC100B_SCREEN_SETTING_READ");
            localFilter.addAction("ACTION_CC_SC100B_SCREEN_SETTING_WRITE");
            localFilter.addAction("ACTION_PACKET_ALL_ACTIVITY_SUMMARY");
            localFilter.addAction("ACTION_PACKET_CALLER");
            LocalBroadcastManager.getInstance(secondService).registerReceiver(secondComputer.pauseTask, localFilter);
            DispatchHandler secondScheduler = CyclingComputer.DISPATCHER;
            secondScheduler.cancelAll();
            DisplayWorker displayWorker = new DisplayWorker(secondComputer, 0);
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // The display worker runs every second in slot 0, and a background task runs every
            // minute in slot 1.
            secondScheduler.scheduleRepeating(0, displayWorker, 0L, 1000L);
            secondScheduler.scheduleRepeating(1, new BackgroundTask(1), 0L, 60000L);
            secondComputer.eventQueue.clear();
            secondComputer.flagSet = new DisplayWorker(secondComputer, 1);
            DisplayWorker queueWorker = secondComputer.flagSet;
            // A second DisplayWorker runs on its own thread. onDestroy clears eventQueue and then
            // offers idleTask to it.
            new Thread(queueWorker).start();
            secondComputer.lastEventTime = SystemClock.elapsedRealtime();
            secondComputer.sensorReady = true;
        }
        deviceSession = session;
        GattManager controllerManager = mSensorManager;
        deviceController = new DeviceController(this, controllerManager);
        GattManager settingManager = mSensorManager;
        // Starts with BLANK_SETTING rather than null, because writeComputerSetting does nothing
        // while the setting is null.
        ComputerManager settingsManager = new ComputerManager();
        settingsManager.ccSensors = new ArrayList<>();
        settingsManager.appSensors = new ArrayList<>();
        settingsManager.ccSensorSets = new ArrayList<>();
        settingsManager.logger = this;
        settingsManager.connection = settingManager;
        settingsManager.setting = ComputerManager.BLANK_SETTING;
        Objects.requireNonNull(this, "s");
        computerManager = settingsManager;
        // On API 31 and above the service registers its own call state callback, since the two
        // computers register call listeners only below 31.
        if (sdk >= 31) {
            registerCallStateCallback();
        }
        IntentFilter activityFilter = new IntentFilter();
        activityFilter.addAction("ACTION_ACTIVITY_DESTROYED");
        activityFilter.addAction("ACTION_ACTIVITY_HEART_BEAT");
        activityFilter.addAction("ACTION_LAP_REQUEST");
        activityFilter.addAction("ACTION_THUMBNAIL_RESULT");
        activityFilter.addAction("ACTION_CC_SYNCHRONIZE_SETTINGS");
        activityFilter.addAction("ACTION_CC_SYNCHRONIZED_SETTINGS");
        activityFilter.addAction("ACTION_CC_SOFTWARE_REVISION");
        activityFilter.addAction("ACTION_FIRMWARE_TRANSFER_RESULT");
        activityFilter.addAction("ACTION_CC_FILE_TRANSFER_RESULT");
        activityFilter.addAction("ACTION_DFU_COMMAND_RESULT");
        // App events arrive through LocalBroadcastManager and go to actionReceiver. onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, activityFilter);
        // System events come from the platform. Device idle mode is added from API 23 and screen
        // on and off from API 29, and all of them go to eventReceiver. The transfer cancel action
        // is the one sent by the notification's cancel button.
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        if (sdk >= 23) {
            systemFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        }
        if (sdk >= 29) {
            systemFilter.addAction("android.intent.action.SCREEN_ON");
            systemFilter.addAction("android.intent.action.SCREEN_OFF");
        }
        systemFilter.addAction(transferCancelAction);
        if (sdk >= 33) {
            this.registerReceiver(eventReceiver, systemFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, systemFilter);
        }
        // The sensor update task: averages the readings, checks the sensor timeouts and drains the
        // old disconnect entries.
        app.ble.BackgroundTask watchdog = new app.ble.BackgroundTask(this);
        // The watchdog runs every second in slot 3 of the shared scheduler.
        TimeUnit unit = TimeUnit.MILLISECONDS;
        dispatcher.scheduleRepeating(3, watchdog, 0L, 1000L);
        BackgroundTask controlTask = new BackgroundTask(3);
        new ActivityManager.RunningAppProcessInfo();
        // The slot is cleared before the new future is stored in it, so a second onCreate in the
        // same process does not leave two control tasks running. Fixed delay means each run starts
        // 1 s after the previous run ends.
        dispatcher.cancelTask(7);
        ScheduledFuture future = ((ScheduledExecutorService) dispatcher.payload).scheduleWithFixedDelay(controlTask, 0L, 1000L, unit);
        ((ScheduledFuture[]) dispatcher.owner)[7] = future;
        // Runs a LoggerTask every 600000 ms, which is ten minutes, in slot 4.
        dispatcher.scheduleRepeating(4, new LoggerTask(this, 0), 0L, 600000L);
        SensorManager sensorManager = (SensorManager) getSystemService("sensor");
        Sensor gravitySensor = sensorManager.getDefaultSensor(6);
        // onDestroy unregisters this listener from the same SensorManager.
        sensorManager.registerListener(sensorListener, gravitySensor, 3);
        mState = 1;
        // Sets currentTripData.scale to 1000.
        currentTripData.scale = 1000.0F;
        if (sdk >= 30) {
            SharedPreferences sharedPreferences = getSharedPreferences("firebase_token", 0);
            // The refresh flag is read and then cleared before the task starts, so one request is
            // used by one service start only.
            boolean refresh = sharedPreferences.getBoolean("refresh", false);
            sharedPreferences.edit().putBoolean("refresh", false).apply();
            String locale = getString(com.fenmeno.cycling.R.string.locale);
            PushPreferences.init(getApplicationContext());
            boolean availability = PushPreferences.tertiary.prefs.getBoolean("availability", true);
            TokenRefreshTask task = new TokenRefreshTask(this, locale, refresh, availability);
            new Thread(task).start();
        }
    }

    /**
     * Undoes onCreate. The shared scheduler is cancelled first so periodic tasks stop before the
     * fields they use are set to null. stopLocationUpdates must run while computerManager is still
     * set.
     */
    @Override
    public final void onDestroy() {
        scheduler.cancelAll();
        stopLocationUpdates(true);
        locationHelper = null;
        locationDispatcher = null;
        disconnectAll();
        GattManager manager = mSensorManager;
        manager.eventHandler = null;
        manager.dataHandler = null;
        if (!manager.released) {
            manager.profiles.clear();
        }
        GattManager bleManager = mSensorManager;
        if (bleManager.bluetoothAdapter != null) {
            MultiRoleHelper connections = bleManager.connections;
            synchronized ((ArrayList) connections.secondary) {
                int size = ((ArrayList) connections.secondary).size();
                GattConnection[] gattConnections = new GattConnection[size];
                // Copies the connection list under its lock, so the passes below work on a fixed
                // snapshot.
                for (int i = 0; i < ((ArrayList) connections.secondary).size(); i++) {
                    gattConnections[i] = (GattConnection) ((ArrayList) connections.secondary).get(i);
                }
                for (int i = 0; i < size; i++) {
                    GattConnection connection = gattConnections[i];
                    BluetoothGatt gatt = connection.gatt;
                    // Connected GATT clients are asked to disconnect, and the rest are closed
                    // right away. The second pass calls cleanupConnection only for those that were
                    // not connected.
                    if (gatt != null) {
                        if (connection.connected) {
                            gatt.disconnect();
                        } else {
                            gatt.close();
                        }
                    }
                }
                for (int i = 0; i < size; i++) {
                    GattConnection connection = gattConnections[i];
                    BluetoothGatt gatt = connection.gatt;
                    if (gatt != null && !connection.connected) {
                        connections.cleanupConnection(connection, gatt.getDevice());
                    }
                }
            }
            LinkedBlockingQueue commandQueue = bleManager.commandQueue;
            // Both queues are cleared before a Quit command is offered to each, so Quit is the
            // next item taken from either queue.
            commandQueue.clear();
            LinkedBlockingQueue responseQueue = bleManager.notificationQueue;
            responseQueue.clear();
            CommandType quit;
            commandQueue.offer(new BleCommand(quit = CommandType.Quit, null, null, null, null, 0));
            responseQueue.offer(new BleCommand(quit, null, null, null, null, 0));
            for (int i = 0; i < bleManager.requestSlots.length; i++) {}
        }
        mSensorManager = null;
        MultiRoleHelper bluetoothHelper = mBluetoothHelper;
        DispatchReceiver stateReceiver = (DispatchReceiver) bluetoothHelper.quaternary;
        ((LoggerService) bluetoothHelper.primary).unregisterReceiver(stateReceiver);
        mBluetoothHelper = null;
        ComputerBridge bridge = computerBridge;
        Objects.requireNonNull((LoggerService) bridge.service, "s");
        bridge.address = null;
        new ArrayList<>();
        bridge.service = null;
        bridge.bleManager = null;
        bridge.computer = null;
        computerBridge = null;
        DeviceSession session = deviceSession;
        Objects.requireNonNull(session.service, "y");
        // The session, the controller and the settings manager have their addresses and back
        // references cleared, so any later callback on them finds no service.
        session.address = null;
        session.state = 0;
        new ArrayList<>();
        session.service = null;
        session.bleManager = null;
        deviceSession = null;
        DeviceController controller = deviceController;
        Objects.requireNonNull(controller.service, "v");
        controller.clearAddress();
        controller.service = null;
        controller.bleManager = null;
        deviceController = null;
        ComputerManager settingsManager = computerManager;
        Objects.requireNonNull(settingsManager.logger, "s");
        settingsManager.address = null;
        settingsManager.tripFlag = 0;
        settingsManager.setting = ComputerManager.BLANK_SETTING;
        settingsManager.ccSensors = new ArrayList<>();
        settingsManager.logger = null;
        settingsManager.connection = null;
        computerManager = null;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 31 && app.res.ResourceUtil.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0) {
            ((TelephonyManager) getSystemService("phone")).listen(phoneStateListener, 32);
        }
        CyclingComputer2 computer = mCyclingComputer2;
        // A DataStore sender is put back first, so later frames no longer reach this service.
        computer.packetSender = new DataStore(28);
        // Undoes what onCreate registered for this computer, but only if its guard shows it was
        // started.
        if (computer.started) {
            CyclingComputer2.BUFFER_POOL.cancelAll();
            Context computerContext = computer.logger;
            LocalBroadcastManager.getInstance(computerContext).unregisterReceiver(computer.receiver);
            computerContext.unregisterReceiver(computer.systemReceiver);
            TelephonyManager telephony = (TelephonyManager) computerContext.getSystemService("phone");
            if (sdk < 31) {
                telephony.listen(CyclingComputer2.DEFAULT_CONFIG, 32);
            }
            computer.started = false;
        }
        mCyclingComputer2 = null;
        CyclingComputer secondComputer = mCyclingComputer;
        // The listener goes back to the computer's own store, so the second computer no longer
        // reports to this service.
        secondComputer.listener = secondComputer.store;
        if (secondComputer.sensorReady) {
            LinkedBlockingQueue queue = secondComputer.eventQueue;
            queue.clear();
            // After the clear, idleTask is the only entry in the queue.
            queue.offer(secondComputer.idleTask);
            secondComputer.flagSet = null;
            MessageQueue messageQueue = secondComputer.timer;
            Context secondContext = secondComputer.context;
            LocalBroadcastManager.getInstance(secondContext).unregisterReceiver(messageQueue.queueTimer);
            CyclingComputer.DISPATCHER.cancelAll();
            LocalBroadcastManager.getInstance(secondContext).unregisterReceiver(secondComputer.pauseTask);
            secondContext.unregisterReceiver(secondComputer.resetTask);
            TelephonyManager telephony = (TelephonyManager) secondContext.getSystemService("phone");
            if (sdk < 31) {
                telephony.listen(CyclingComputer.CELL_LISTENER, 32);
            }
            secondComputer.sensorReady = false;
        }
        mCyclingComputer = null;
        MailPoller monitor = mailPoller;
        if (monitor.started) {
            MailPoller.sharedScheduler.cancelAll();
            monitor.started = false;
        }
        mailPoller = null;
        mNotificationBuilder = null;
        ((SensorManager) getSystemService("sensor")).unregisterListener(sensorListener);
        MultiTaskHandler handler = eventHandler;
        handler.target = null;
        HandlerThread thread = (HandlerThread) handler.listener;
        if (thread != null) {
            // quitSafely lets messages that are already due finish, and drops the later ones,
            // before the thread ends.
            thread.quitSafely();
            handler.listener = null;
        }
        handler.owner = null;
        unregisterReceiver(eventReceiver);
        Objects.requireNonNull(this, "LoggerService");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        LoggerServiceStub stub = mBinder;
        // Detaching the stub leaves any binder reference still held by a client pointing at no
        // service. A registered death recipient is called directly.
        stub.service = null;
        stub.attachInterface(null, null);
        IBinder.DeathRecipient deathRecipient = stub.deathRecipient;
        if (deathRecipient != null) {
            deathRecipient.binderDied();
        }
        mBinder = null;
        lastLocation = null;
        ServiceCallbacks callbacks = startCallback;
        // The cancel builds the same PendingIntent that onCreate armed: same context, request code
        // 0, target and flags. PendingIntent matching uses these values, so this cancels that
        // alarm.
        if (sdk < 23) {
            Context alarmContext = callbacks.service;
            AlarmReceiver.helperRef.set(null);
            AlarmReceiver.armed = false;
            ((AlarmManager) alarmContext.getSystemService("alarm"))
                    .cancel(PendingIntent.getBroadcast(alarmContext, 0, new Intent(alarmContext, AlarmReceiver.class),
                            AndroidCompatHelper.withImmutableFlag(0)));
        }
        // true also removes the foreground notification posted under ID 1.
        callbacks.service.stopForeground(true);
        if (phoneCallHandleInited && sdk >= 31) {
            ((TelephonyManager) getSystemService("phone")).unregisterTelephonyCallback(phoneCallHandler);
            phoneCallHandleInited = true;
        }
        super.onDestroy();
    }

    /**
     * Ignores the intent. The start mode it returns depends on the SDK level: 2 from API 33 and 1
     * below.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Objects.toString(intent);
        if (Build.VERSION.SDK_INT >= 33) {
            return 2;
        }
        return 1;
    }

    /**
     * Does nothing without the phone state permission or after a registration that succeeded. On
     * API 31 and above it registers phoneCallHandler on the main executor, and below that it
     * listens with a new CallStateListener.
     */
    public final void registerCallStateCallback() {
        if (!phoneCallHandleInited && app.res.ResourceUtil.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0) {
            TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
            if (Build.VERSION.SDK_INT >= 31) {
                telephony.registerTelephonyCallback(getMainExecutor(), phoneCallHandler);
                phoneCallHandleInited = true;
                return;
            }
            CallStateListener listener = new CallStateListener(this, 2);
            phoneCallHandleInited = true;
            telephony.listen(listener, 32);
        }
    }

    /**
     * Resets the trip state, restores it from the snapshot when given, and
     * schedules the record task on the next full second.
     */
    public final void startRecording(String name, DeviceSettings snapshot, Double[] startLocation) {
        // Location updates are requested only once. stopLocationUpdates clears
        // locationUpdatesActive again.
        boolean active = this.locationUpdatesActive;
        int mode = 1;
        if (!active) {
            startLocationUpdates();
            this.locationUpdatesActive = true;
        }
        SystemClock.elapsedRealtime();
        NotificationHelper helper = notificationHelper;
        // A lastState of -1 takes the update path, and any other value starts the notification.
        // Both pass 1 as the icon state.
        if (helper.lastState == -1) {
            helper.updateNotification(false, 1, 0, 0);
        } else {
            helper.startNotification(1, false);
        }
        // Bit 8 of statusFlags is passed to aggregate as its networkLocation argument.
        boolean networkLocation = (statusFlags & 8) != 0;
        deviceTable.aggregate(true, false, networkLocation, null, null);
        DeviceTable table = deviceTable;
        Sample accumulator = table.primaryLink;
        float zeroDistance = 0.0F;
        accumulator.offset = 0.0F;
        accumulator.scale = 0.0F;
        accumulator.size = 0;
        if (snapshot != null) {
            // The restore reads the same snapshot fields that fillSnapshot writes, such as tempA,
            // which comes from primaryLink.scale. Both methods must be changed together.
            accumulator.scale = snapshot.tempA;
        }
        Header gearStatus = table.state;
        gearStatus.lengthA = 0;
        gearStatus.lengthB = 0;
        gearStatus.markerA = 0;
        gearStatus.markerB = 0;
        // Markers C and D start at -1, and A, B and the two lengths start at 0.
        gearStatus.markerC = -1;
        gearStatus.markerD = -1;
        TimeFilter frontFilter = this.frontGearFilter;
        long zeroTime = 0L;
        frontFilter.timestamp = 0L;
        rearGearFilter.timestamp = 0L;
        if (snapshot != null) {
            gearStatus.markerA = snapshot.flagByteA;
            gearStatus.markerB = snapshot.flagByteB;
            gearStatus.lengthA = snapshot.flagShortA;
            gearStatus.lengthB = snapshot.flagShortB;
            gearStatus.markerC = snapshot.flagByteC;
            gearStatus.markerD = snapshot.flagByteD;
            long now = SystemClock.elapsedRealtime();
            // The front filter is fed the saved front gear and the rear filter the saved rear
            // gear, both stamped with the current time.
            this.frontGearFilter.update(snapshot.flagByteA, now);
            rearGearFilter.update(snapshot.flagByteB, now);
        }
        GearMap gearMap = deviceTable.ticker;
        int ratioIndex = 0;
        // All 256 gear ratio slots are cleared before any restore.
        while (true) {
            float[] ratios = (float[]) gearMap.values;
            if (ratioIndex >= ratios.length) {
                break;
            }
            ratios[ratioIndex] = 0.0F;
            ratioIndex++;
        }
        GearPosition position = (GearPosition) gearMap.table;
        position.front = 0;
        position.rear = 0;
        gearMap.changes = 0;
        gearMap.lastIndex = 0;
        if (snapshot != null) {
            GearMap restoredMap = deviceTable.ticker;
            byte frontGear = snapshot.flagByteA;
            byte rearGear = snapshot.flagByteB;
            int gearType = snapshot.indexB;
            int gearConfig = snapshot.indexC;
            float[] savedRatios = snapshot.curveTable;
            GearPosition restoredPosition = (GearPosition) restoredMap.table;
            restoredPosition.front = frontGear;
            restoredPosition.rear = rearGear;
            restoredMap.changes = gearType;
            restoredMap.lastIndex = gearConfig;
            int index = 0;
            while (true) {
                float[] ratios = (float[]) restoredMap.values;
                if (index >= ratios.length) {
                    break;
                }
                // A shorter saved table leaves zeros in the tail, and entries beyond 256 are
                // ignored.
                ratios[index] = index < savedRatios.length ? savedRatios[index] : 0.0F;
                index++;
            }
        }
        LinearFitter fitter = deviceTable.transport;
        fitter.lastSlope = 0.0F;
        fitter.drift = 0.0F;
        fitter.count = 0;
        fitter.slope = 0.0F;
        // The reset values 10 and 5 match the AdaptiveSampler values the constructor builds.
        fitter.listener.reset(10.0F);
        RenderState renderState = deviceTable.store;
        renderState.scale = 0.0F;
        renderState.count = 0;
        renderState.index = 0;
        renderState.offset = 0.0F;
        renderState.settings.reset(5.0F);
        if (snapshot != null) {
            deviceTable.transport.drift = snapshot.tempB;
        }
        DeviceTable counterTable = deviceTable;
        TrackSummary summary = counterTable.network;
        summary.windowSum = 0L;
        summary.fourthPowerSum = 0.0;
        summary.windowCount = 0;
        summary.windows = 0;
        summary.normalizedPower = 0;
        FileBrowserDialog tripCounters = counterTable.clockA;
        FileBrowserDialog lapCounters = counterTable.clockB;
        // The trip counters are reset without a lock. The lap counters and both lap counts are
        // reset under the clockB lock, because fillLap reads them under that lock.
        tripCounters.closeAll();
        synchronized (lapCounters) {
            lapCounters.closeAll();
            lapCount = 0;
            autoLapCount = 0;
            if (snapshot != null) {
                lapCount = snapshot.lapCount;
                autoLapCount = snapshot.autoLapCount;
            }
        }
        if (snapshot != null) {
            // Each counter gets its max, sum and count back from the snapshot, using the field
            // mapping that fillSnapshot writes.
            Counter speed = (Counter) tripCounters.listener;
            speed.max = snapshot.levelC;
            speed.sum = snapshot.levelE;
            speed.count = snapshot.indexA;
            Counter secondary = (Counter) tripCounters.currentPath;
            secondary.max = snapshot.levelF;
            secondary.sum = snapshot.levelH;
            secondary.count = snapshot.indexD;
            Counter tertiary = (Counter) tripCounters.filter;
            tertiary.max = snapshot.levelI;
            tertiary.sum = snapshot.levelK;
            tertiary.count = snapshot.indexG;
            Counter quaternary = (Counter) tripCounters.queue;
            quaternary.max = snapshot.offsetA;
            quaternary.sum = snapshot.offsetC;
            quaternary.count = snapshot.indexH;
            Counter quinary = (Counter) tripCounters.entries;
            quinary.max = snapshot.offsetD;
            quinary.sum = snapshot.offsetF;
            quinary.count = snapshot.indexI;
            Counter lapSpeed = (Counter) lapCounters.listener;
            lapSpeed.max = snapshot.accelX;
            lapSpeed.sum = snapshot.accelY;
            lapSpeed.count = snapshot.accelMode;
            Counter lapSecondary = (Counter) lapCounters.currentPath;
            lapSecondary.max = snapshot.gyroX;
            lapSecondary.sum = snapshot.gyroY;
            lapSecondary.count = snapshot.gyroMode;
            Counter lapTertiary = (Counter) lapCounters.filter;
            lapTertiary.max = snapshot.magX;
            lapTertiary.sum = snapshot.magY;
            lapTertiary.count = snapshot.magMode;
            Counter lapQuaternary = (Counter) lapCounters.queue;
            lapQuaternary.max = snapshot.tiltX;
            lapQuaternary.sum = snapshot.tiltY;
            lapQuaternary.count = snapshot.tiltMode;
            Counter lapQuinary = (Counter) lapCounters.entries;
            lapQuinary.max = snapshot.pressureA;
            lapQuinary.sum = snapshot.pressureB;
            lapQuinary.count = snapshot.pressureMode;
        }
        altitudeHolder.altitude = Float.NaN;
        AutoLapDetector detector = autoLapDetector;
        detector.startBearing = Float.NaN;
        detector.startLocation = null;
        int options;
        if (snapshot != null) {
            options = snapshot.countA;
        } else {
            options = 0;
        }
        recordOptions = options;
        // Bit 0x40 of the options needs startLocation to be non-null with at least two entries.
        // The remove comes before the add because HashSet.add keeps an existing equal element, so
        // this way the new coordinates replace the old mark.
        if ((options & 0x40) != 0) {
            double latitude = startLocation[0];
            double longitude = startLocation[1];
            LocationMark mark = new LocationMark();
            mark.name = "start";
            mark.latitude = latitude;
            mark.longitude = longitude;
            HashSet marks = autoLapDetector.marks;
            marks.remove(mark);
            marks.add(mark);
        }
        // A snapshot keeps its saved activity type. A fresh trip derives it from statusFlags.
        activityType = snapshot != null ? snapshot.tempMode : activityTypeOf(statusFlags);
        FloatRange range = altitude;
        range.minValue = Float.NaN;
        range.maxValue = Float.NaN;
        range.startValue = Float.NaN;
        range.endValue = Float.NaN;
        if (snapshot != null) {
            range.minValue = snapshot.rateC;
            range.maxValue = snapshot.rateD;
            range.startValue = snapshot.rateA;
            range.endValue = snapshot.rateB;
        }
        // The milestone is reset and restored under its own lock, so fillLap never reads
        // half-reset totals.
        synchronized (milestone) {
            Milestone current = milestone;
            current.recordTime = 0L;
            current.movingTime = 0L;
            current.lapMovingTime = 0L;
            current.sumValue = 0.0;
            current.lastValue = 0.0F;
            current.sampleCount = 0;
            current.distance = 0.0F;
            current.lapDistance = 0.0F;
            if (snapshot != null) {
                current.recordTime = snapshot.stampA;
                current.movingTime = snapshot.stampB;
                current.lapMovingTime = snapshot.stampE;
                current.distance = snapshot.levelA;
                current.lapDistance = snapshot.levelB;
            }
            current.frontShifts = 0;
            current.rearShifts = 0;
            current.frontIndex = 0;
            current.rearIndex = 0;
            current.gearType = 0;
            current.frontGearCount = 0;
            current.rearGearCount = 0;
            if (snapshot != null) {
                current.frontShifts = snapshot.flagShortA;
                current.rearShifts = snapshot.flagShortB;
                current.frontIndex = snapshot.flagByteC;
                current.rearIndex = snapshot.flagByteD;
                current.gearType = snapshot.indexB;
                current.frontGearCount = snapshot.flagByteE;
                current.rearGearCount = snapshot.flagByteF;
            }
        }
        FloatTriple triple = deviceTable.triple;
        synchronized (triple) {
            triple.accumulated = 0.0F;
        }
        sampleCount = 0;
        // lastUpdateTime and recordStartTime share the same reading, so the first interval is
        // measured from the start of the recording.
        lastUpdateTime = recordStartTime = SystemClock.elapsedRealtime();
        restoredElapsed = snapshot != null ? snapshot.stampD : 0L;
        currentLap.elapsedTime = snapshot != null ? snapshot.lapElapsedTime : 0L;
        if (snapshot != null) {
            ByteBuffer buffer = ByteBuffer.wrap(snapshot.dataBuffer);
            // currentLap is decoded from the snapshot's data buffer, which has the same lap layout
            // that LapStream writes.
            LapStream.decodeLap(currentLap, buffer);
        }
        restored = snapshot != null;
        lastValue = Float.NaN;
        AutoLap autoLap = this.autoLap;
        // The auto lap time is stored as hhmm
        int time = autoLap.time;
        // For example, a time of 130 gives 1*60 + 30 = 90 minutes, so the interval is 5400000 ms.
        // A time of 0 gives 0 and turns off time laps.
        int hourMinutes = time / 100 * 60;
        autoLapTimeInterval = (time % 100 + hourMinutes) * 60000;
        autoLapTimeOffset = snapshot != null ? snapshot.autoLapTimeOffset : zeroTime;
        autoLapDistanceCount = autoLap.distance;
        autoLapDistanceOffset = snapshot != null ? snapshot.autoLapDistanceOffset : zeroDistance;
        distanceUnit = useImperial ? 1609.344F : 1000.0F;
        // Auto lap mode 0 becomes lapType 2 (distance) and mode 1 becomes lapType 3 (time). Mode 2
        // keeps the initial 1, which never commits a lap. Any other mode, or auto lap being off,
        // gives 0.
        if (autoLap.enabled) {
            int type = autoLap.mode;
            if (type == 0) {
                mode = 2;
            } else if (type == 1) {
                mode = 3;
            } else if (type != 2) {
                mode = 0;
            }
        } else {
            mode = 0;
        }
        autoLapMode = mode;
        // Aligns the first run to the next wall-clock second. For example, a time ending in 250 ms
        // gives a delay of 750. A time on the exact second gives 1000, never 0.
        long delay = 1000L - (baseTime = System.currentTimeMillis()) % 1000L;
        DispatchHandler dispatcher = scheduler;
        RecordTask task = new RecordTask(this, name);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        dispatcher.scheduleRepeating(0, task, delay, 1000L);
    }

    public final void startLocationUpdates() {
        FileBrowserDialog helper = locationHelper;
        // The listener is set before the permission check. Without fine or coarse location
        // permission the method returns with the listener set but no updates requested.
        helper.queue = locationListener;
        SystemClock.elapsedRealtime();
        LocationRequest request = LocationRequest.create();
        // Asks for a fix every 1000 ms, no faster, and only after moving at least 1 m. The fixes
        // are delivered through the forwarder on the looper stored in onCreate.
        request.setPriority(100);
        request.setInterval(1000L);
        request.setFastestInterval(1000L);
        request.setSmallestDisplacement(1.0F);
        if (app.res.ResourceUtil.checkSelfPermission((LoggerService) helper.listener, "android.permission.ACCESS_FINE_LOCATION") != 0
                && app.res.ResourceUtil.checkSelfPermission((LoggerService) helper.listener, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return;
        }
        LocationForwarder forwarder = (LocationForwarder) helper.entries;
        Looper looper = (Looper) helper.currentPath;
        ((FusedLocationProviderClient) helper.filter).requestLocationUpdates(request, forwarder, looper);
    }

    /**
     * Does nothing when no computer address is known or when the stored setting is null. Otherwise
     * it stores the new setting under the manager lock and writes it to characteristic4022 outside
     * that lock.
     */
    public final void writeComputerSetting(ComputerSetting setting) {
        ComputerManager manager = computerManager;
        String address = manager.address;
        if (address == null) {
            return;
        }
        synchronized (manager) {
            if (manager.setting == null) {
                return;
            }
            manager.setting = setting;
        }
        String.format("Flags %04x ", Integer.valueOf(setting.apiFlags));
        String.format("FlagSet %02x", Byte.valueOf(setting.mode));
        manager.connection.writeComputerSetting(address, CustomUuids.characteristic4022, setting);
    }

    public final void fillSnapshot(DeviceSettings snapshot, DeviceTable table) {
        FileBrowserDialog tripCounters = table.clockA;
        // Writes the same fields that startRecording reads when it restores a trip, so any change
        // to the mapping must be made in both methods.
        Counter speed = (Counter) tripCounters.listener;
        snapshot.levelC = speed.max;
        // snapshot.levelA (distance) and stampB (moving time) must already be filled, since the
        // average is taken from them.
        snapshot.levelD = computeSpeed(snapshot.levelA, snapshot.stampB);
        snapshot.levelE = (float) speed.sum;
        snapshot.indexA = speed.count;
        Counter secondary = (Counter) tripCounters.currentPath;
        snapshot.levelF = secondary.max;
        snapshot.levelG = secondary.average();
        snapshot.levelH = (float) secondary.sum;
        snapshot.indexD = secondary.count;
        Counter tertiary = (Counter) tripCounters.filter;
        snapshot.levelI = tertiary.max;
        snapshot.levelJ = tertiary.average();
        snapshot.levelK = (float) tertiary.sum;
        snapshot.indexG = tertiary.count;
        Counter quaternary = (Counter) tripCounters.queue;
        snapshot.offsetA = quaternary.max;
        snapshot.offsetB = quaternary.average();
        snapshot.offsetC = (float) quaternary.sum;
        snapshot.indexH = quaternary.count;
        Counter quinary = (Counter) tripCounters.entries;
        snapshot.offsetD = quinary.max;
        snapshot.offsetE = quinary.average();
        snapshot.offsetF = (float) quinary.sum;
        snapshot.indexI = quinary.count;
        FileBrowserDialog lapCounters = table.clockB;
        Counter lapSpeed = (Counter) lapCounters.listener;
        snapshot.accelX = lapSpeed.max;
        snapshot.accelY = (float) lapSpeed.sum;
        snapshot.accelMode = lapSpeed.count;
        Counter lapSecondary = (Counter) lapCounters.currentPath;
        snapshot.gyroX = lapSecondary.max;
        snapshot.gyroY = (float) lapSecondary.sum;
        snapshot.gyroMode = lapSecondary.count;
        Counter lapTertiary = (Counter) lapCounters.filter;
        snapshot.magX = lapTertiary.max;
        snapshot.magY = (float) lapTertiary.sum;
        snapshot.magMode = lapTertiary.count;
        Counter lapQuaternary = (Counter) lapCounters.queue;
        snapshot.tiltX = lapQuaternary.max;
        snapshot.tiltY = (float) lapQuaternary.sum;
        snapshot.tiltMode = lapQuaternary.count;
        Counter lapQuinary = (Counter) lapCounters.entries;
        snapshot.pressureA = lapQuinary.max;
        snapshot.pressureB = (float) lapQuinary.sum;
        snapshot.pressureMode = lapQuinary.count;
        snapshot.tempA = table.primaryLink.scale;
        snapshot.tempB = table.transport.drift;
        Header gearStatus = table.state;
        snapshot.flagShortA = gearStatus.lengthA;
        snapshot.flagShortB = gearStatus.lengthB;
        snapshot.flagByteA = gearStatus.markerA;
        snapshot.flagByteB = gearStatus.markerB;
        snapshot.flagByteC = gearStatus.markerC;
        snapshot.flagByteD = gearStatus.markerD;
        GearMap gearMap = table.ticker;
        snapshot.indexB = gearMap.changes;
        int gearConfig = gearMap.lastIndex;
        snapshot.indexC = gearConfig;
        GearPosition position = (GearPosition) gearMap.table;
        // The gear map's front and rear positions overwrite the marker values written to flagByteA
        // and flagByteB above, so the saved values come from the map.
        snapshot.flagByteA = position.front;
        snapshot.flagByteB = position.rear;
        // Lower 3 bits hold the front count, the next 5 bits the rear count
        byte frontCount = (byte) ((byte) gearConfig & 7);
        snapshot.flagByteE = frontCount == 0 ? (byte) -1 : frontCount;
        // The mask also drops the sign bits of a negative byte. For example, 0x5A gives front 2
        // and rear 11, and 0xF9 gives front 1 and rear 31. A count of 0 is saved as -1.
        byte rearCount = (byte) ((byte) gearConfig >> 3 & 0x1f);
        snapshot.flagByteF = rearCount != 0 ? rearCount : (byte) -1;
        // Copies the ratios into the snapshot's table and fills any slots past the end of the gear
        // map with zeros.
        int index = 0;
        while (true) {
            float[] savedRatios = snapshot.curveTable;
            if (index >= savedRatios.length) {
                break;
            }
            float[] ratios = (float[]) gearMap.values;
            savedRatios[index] = index < ratios.length ? ratios[index] : 0.0F;
            index++;
        }
        snapshot.tempMode = activityType;
    }

    /**
     * Stops location updates when forced, or when neither recording nor
     * connected to a computer.
     */
    public final void stopLocationUpdates(boolean force) {
        // Nothing happens when updates are not active. Without force, updates stop only when no
        // recording runs and no computer address is set. computerManager is read only when
        // recording is false, and it must be non-null then.
        if (locationUpdatesActive) {
            int idle = !recording && computerManager.address == null ? 1 : 0;
            if ((!force ? idle : 1) != 0) {
                FileBrowserDialog helper = locationHelper;
                LocationForwarder forwarder = (LocationForwarder) helper.entries;
                ((FusedLocationProviderClient) helper.filter).removeLocationUpdates(forwarder);
                helper.queue = null;
                locationUpdatesActive = false;
            }
        }
    }

    /**
     * Commits a lap with nothing carried over and sends it at once.
     */
    public final void addLap(int lapType, boolean last) {
        Lap lap = new Lap();
        fillLap(lapType, true, 0L, 0.0F, lap);
        sendLap(lap, last);
    }

    public final void sendLap(Lap lap, boolean last) {
        // Laps with a startIndex above 999 are neither broadcast nor written, so the file holds at
        // most 999 laps.
        if (lap.startIndex <= 999) {
            lastLapTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent("ACTION_PACKET_LAP");
            intent.putExtra("lap", (Parcelable) lap);
            intent.putExtra("last", last);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // Each lap write is done under the lapStream lock. The encoded record is written, the
            // buffered stream is flushed, and then the file is flushed and synced to disk. Each
            // step swallows its own errors, so every step runs even after an earlier one fails.
            synchronized (lapStream) {
                LapStream stream = lapStream;
                if (stream.output != null) {
                    LapStream.encodeLap(lap, stream.byteBuffer);
                    try {
                        // Writes the whole of stream.buffer for each lap, so every record in the
                        // file has the same length.
                        stream.output.write(stream.buffer);
                    } catch (Exception e) {}
                }
                BufferedOutputStream output = lapStream.output;
                if (output != null) {
                    try {
                        output.flush();
                    } catch (Exception e) {}
                }
                LapStream current = lapStream;
                OutputStream fileOut = current.fileOutput;
                if (fileOut != null) {
                    try {
                        fileOut.flush();
                        current.fileOutput.getFD().sync();
                    } catch (Exception e) {}
                }
            }
        }
    }
}
