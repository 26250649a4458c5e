package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ComputerManager;
import app.broadcast.DeviceSession;
import app.broadcast.DispatchHandler;
import app.broadcast.DeviceController;
import app.broadcast.ServiceCallbacks;
import app.broadcast.CdtsTripSync;
import app.cache.ActionDispatcher;
import app.compat.ScanSettingsCompat;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.crash.CrashHandler;
import app.cycling.core.CyclingComputer;
import app.cycling.core.CyclingComputer2;
import ble.protocol.CcServiceUuids;
import ble.protocol.ProtocolUuids;
import ble.protocol.CustomUuids;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.CyclingSpeedUuids;
import ble.protocol.DescriptorUuids;
import ble.protocol.HeartRateUuids;
import ble.protocol.NordicDfuUuids;
import ble.protocol.ProprietaryUuids;
import ble.protocol.ProprietaryUuidsB;
import ble.protocol.TypeFlags;
import app.http.HttpInitializer;
import app.intent.Utils;
import app.holder.ComputerBridge;
import app.sensor.SensorSlot;
import app.timer.DelayedAction;

import com.fenmeno.cycling.debug.type.DebugParams;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives legacy LeScanCallback results through onLeScan. The released flag is checked at the top
 * of most request methods, which then do nothing or return false instead of queueing.
 */
public final class GattManager implements BluetoothAdapter.LeScanCallback {
    /**
     * Shared by all instances; task slot 0 holds the scan timeout that startScan schedules and
     * stopScan cancels.
     */
    public static final DispatchHandler scheduler = new DispatchHandler(1);
    /**
     * Set when a CC device without the CcServiceUuids service and with a known type flag is closed
     * during service discovery.
     */
    public boolean suspended;
    public long scanDelay;
    public ServiceCallbacks eventHandler;
    public ServiceCallbacks dataHandler;
    public GattEventHandler gattCallback;
    /**
     * In Connect mode, the advertisement of this address opens the closed condition of the
     * session's trip-sync connection, and the field is then cleared.
     */
    public String pendingAddress;
    /**
     * When non-null, Connect mode ignores every other address; it is cleared once its own
     * advertisement passes this check.
     */
    public String targetAddress;
    /**
     * Address expected to disconnect; a status-19 disconnect for it puts it on recentDevices so
     * scans skip it for 10 seconds.
     */
    public String disconnectingAddress;
    public BluetoothLeScanner leScanner;
    public ScanSettings scanSettings;
    public LeScanListener scanCallback;
    public MultiRoleHelper pendingListener;
    public long timestamp;
    public boolean released;
    public boolean scanEnabled;
    public boolean scanRequested;
    public boolean discoveryRetryPending;
    public boolean rawReadsDisabled;
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * Service-UUID filters built in initialize on API 24 and later; left empty on older releases.
     */
    public final ArrayList scanFilters = new ArrayList<>();
    // Sensor slots (indices 0–10) - each holds the address of the currently assigned device
    public final SensorSlot[] sensorSlots;
    /**
     * BleProfile candidates in registration order; setupConnection uses the first one whose
     * matchesDevice accepts the device and tries no later one.
     */
    public final ArrayList profiles;
    /**
     * TimedAddress entries; onLeScan drops any older than 10 seconds and ignores advertisements
     * from addresses still listed.
     */
    public final ArrayList recentDevices;
    /**
     * Addresses whose pairing failed; Find mode ignores their advertisements. Each address is
     * added at most once.
     */
    public final ArrayList ignoredAddresses;
    /**
     * Keys are a bare 17-character address such as AA:BB:CC:DD:EE:FF, or that address plus a
     * suffix. Readers take the manager's monitor and treat a null map as having no entries.
     */
    public Map deviceProperties;
    /**
     * Outgoing GATT requests as BleCommand objects; the request methods stop offering to it once
     * released is set.
     */
    public final LinkedBlockingQueue commandQueue;
    /**
     * Results of completed GATT operations, each tagged with the operation type, device address,
     * characteristic UUID and status.
     */
    public final LinkedBlockingQueue notificationQueue;
    /**
     * Coalescing slots: each slot's pending field holds the last command queued through it, so a
     * newer request removes an older one that is still waiting. Slot 1 serves computer settings
     * and slot 3 the short waits; writeMultipleNoResponse takes its slot index from the caller,
     * which must be 0 to 15.
     */
    public final HttpInitializer[] requestSlots;
    /**
     * Connect reconnects registered devices; Find looks for new ones by advertised service UUID or
     * appearance value.
     */
    public ScanMode mode;
    /**
     * When true, Connect mode skips CC devices whose stored characteristics have the 0x10 bit or a
     * known type.
     */
    public boolean skipBusySensors;
    public boolean scanning;
    public boolean autoConnect;
    public DebugParams debugParams;
    public final DelayedAction connectTimer;
    public final CallbackAdapter connectTask;
    public final DelayedAction reconnectTimer;
    public final CallbackAdapter reconnectTask;
    public final DelayedAction discoveryTimer;
    public final GattEventHandler connectCallback;
    public final GattCallbackHandler findCallback;
    public final LoggerService loggerService;
    public final Handler handler;
    /**
     * Per-address throttle consulted in onLeScan; an address it reports as valid for the current
     * time is not connected.
     */
    public final ValueStore throttle;
    /**
     * secondary holds the GattConnection list and is also the lock for it; tertiary receives the
     * address and status of the last status-133 connect error.
     */
    public final MultiRoleHelper connections;

    /**
     * All arrays and queues are allocated before initialize runs, because initialize fills
     * requestSlots and sensorSlots with objects and clears both queues.
     */
    public GattManager(LoggerService loggerService, Handler handler, MultiRoleHelper listener) {
        new HashMap<>();
        this.sensorSlots = new SensorSlot[11];
        this.profiles = new ArrayList<>();
        this.recentDevices = new ArrayList<>();
        this.ignoredAddresses = new ArrayList<>();
        this.deviceProperties = null;
        this.commandQueue = new LinkedBlockingQueue<>();
        this.notificationQueue = new LinkedBlockingQueue<>();
        this.requestSlots = new HttpInitializer[16];
        this.mode = ScanMode.Connect;
        this.skipBusySensors = false;
        this.scanning = false;
        this.autoConnect = true;
        this.debugParams = new DebugParams();
        this.connectTimer = new DelayedAction(25);
        this.connectTask = new CallbackAdapter(this, 2);
        this.reconnectTimer = new DelayedAction(26);
        this.reconnectTask = new CallbackAdapter(this, 3);
        this.discoveryTimer = new DelayedAction(27);
        this.connectCallback = new GattEventHandler(this, 0);
        this.findCallback = new GattCallbackHandler(this);
        new GattEventHandler(this, 1);
        new GattServerCallbackHandler(this);
        this.loggerService = loggerService;
        this.handler = handler;
        // throttle gets an empty entries list before first use, since onLeScan consults it for
        // each device that reaches the throttle step.
        ValueStore valueStore = new ValueStore(0);
        valueStore.entries = new ArrayList<>();
        this.throttle = valueStore;
        this.connections = new MultiRoleHelper(handler);
        this.connections.quaternary = new CallbackAdapter(this, 0);
        initialize(listener);
    }

    /**
     * Returns the system request-enable intent only when there is no adapter or it is off; an
     * adapter that is on yields null, so callers should launch the intent only when non-null.
     */
    public static Intent createEnableBluetoothIntent(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return null;
        }
        return new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
    }

    /**
     * Builds a scan filter that matches advertisements listing the given service UUID.
     */
    public static ScanFilter buildServiceFilter(UUID serviceUuid) {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(serviceUuid));
        return builder.build();
    }

    /**
     * Maps a sensor type to its slot index 0 to 10, or -1 for an unknown or null type. Only POW
     * looks at the side: side 2 gives 9, side 3 gives 8 and any other side 7, which lines up with
     * the POW_R and POW_L names from resolveSensorName.
     */
    public static int getSensorIdForSide(int sensorSide, String sensorType) {
        if ("CC".equals(sensorType)) {
            return 0;
        }
        if ("STB-1000".equals(sensorType)) {
            return 1;
        }
        if ("DI2".equals(sensorType)) {
            return 10;
        }
        if ("SPD".equals(sensorType)) {
            return 2;
        }
        if ("CDC".equals(sensorType)) {
            return 3;
        }
        if ("ISC".equals(sensorType)) {
            return 4;
        }
        if ("CMD".equals(sensorType)) {
            return 5;
        }
        if ("HR".equals(sensorType)) {
            return 6;
        }
        if ("POW".equals(sensorType)) {
            if (sensorSide == 2) {
                return 9;
            }
            return sensorSide == 3 ? 8 : 7;
        }
        return -1;
    }

    /**
     * Same mapping as getSensorIdForSide but takes the resolved names directly, so POW_L gives 8
     * and POW_R gives 9 without a side argument.
     */
    public static int getSensorId(String sensorType) {
        if ("CC".equals(sensorType)) {
            return 0;
        }
        if ("STB-1000".equals(sensorType)) {
            return 1;
        }
        if ("DI2".equals(sensorType)) {
            return 10;
        }
        if ("SPD".equals(sensorType)) {
            return 2;
        }
        if ("CDC".equals(sensorType)) {
            return 3;
        }
        if ("ISC".equals(sensorType)) {
            return 4;
        }
        if ("CMD".equals(sensorType)) {
            return 5;
        }
        if ("HR".equals(sensorType)) {
            return 6;
        }
        if ("POW".equals(sensorType)) {
            return 7;
        }
        if ("POW_L".equals(sensorType)) {
            return 8;
        }
        return "POW_R".equals(sensorType) ? 9 : -1;
    }

    /**
     * Turns POW into POW_R for side 2 and POW_L for side 3; every other type, and POW with any
     * other side, is returned unchanged.
     */
    public static String resolveSensorName(int sensorSide, String sensorType) {
        return "POW".equals(sensorType) ? sensorSide == 2 ? "POW_R" : sensorSide == 3 ? "POW_L" : sensorType : sensorType;
    }

    /**
     * Routes a read result to the controller bound to this GATT connection. The characteristic's
     * service is looked up in the profile's service list, then the characteristic in that
     * service's getServiceUuids list; the first hit runs the controller's callback and, when
     * notify is set, reports a Read result. A connection without a controller, or a UUID the
     * profile does not list, produces nothing.
     */
    public static void handleCharacteristicRead(GattManager manager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, boolean notify) {
        UUID serviceUuid = characteristic.getService().getUuid();
        ArrayList list = (ArrayList) manager.connections.secondary;
        synchronized (list) {
            // GATT objects are compared by identity, so a result is matched only to the connection
            // object that issued it.
            for (GattConnection connection : (ArrayList<GattConnection>) list) {
                if (gatt == connection.gatt) {
                    GattController controller = connection.controller;
                    if (controller != null) {
                        BleProfile profile = controller.getProfile();
                        UUID[] serviceUuids = profile.getAllUuids();
                        for (int serviceIndex = 0; serviceIndex < serviceUuids.length; serviceIndex++) {
                            if (serviceUuid.equals(serviceUuids[serviceIndex])) {
                                UUID[] characteristicUuids = profile.getServiceUuids(serviceIndex);
                                for (int index = 0; index < characteristicUuids.length; index++) {
                                    if (characteristicUuids[index].equals(characteristic.getUuid())) {
                                        WriteCallback readCallback = controller.getWriteCallback(serviceIndex, index);
                                        if (readCallback != null) {
                                            readCallback.onWrite(gatt, characteristic, status, manager.dataHandler);
                                        }
                                        if (notify) {
                                            BluetoothDevice device = gatt.getDevice();
                                            manager.notificationQueue.offer(new BleCommand(CommandType.Read, device.getAddress(), null,
                                                    characteristic.getUuid(), status, 0));
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Only a status-19 disconnect of the address held in disconnectingAddress is handled: the
     * field is cleared and the address joins recentDevices, so onLeScan skips it for 10 seconds.
     */
    public static void handleGpsDisconnect(GattManager manager, String address, int status) {
        Log.e("o", "disconnectionPatchForGPSCC status " + status);
        if (address != null && address.equals(manager.disconnectingAddress) && status == 19) {
            manager.disconnectingAddress = null;
            manager.addRecentDevice(address);
        }
    }

    /**
     * A status-133 failure first records the device address and status in connections.tertiary
     * under that object's lock; every status then removes the connection, and its result is
     * returned unchanged.
     */
    public static int handleConnectError(GattManager manager, BluetoothGatt gatt, int status) {
        MultiRoleHelper connections = manager.connections;
        if (status == 133) {
            NamedValueWriter lastError = (NamedValueWriter) connections.tertiary;
            synchronized (lastError) {
                BluetoothDevice device = gatt.getDevice();
                if (device != null) {
                    ((NamedValueWriter) connections.tertiary).name = device.getAddress();
                    ((NamedValueWriter) connections.tertiary).value = status;
                }
            }
        }
        return connections.removeConnection(gatt);
    }

    /**
     * Returns true only when discovery is handled for a tracked connection; untracked GATT
     * objects, repeated callbacks after success and the closed CC case return false.
     */
    public static boolean handleServicesDiscovered(GattManager manager, BluetoothGatt gatt, int status) {
        SystemClock.elapsedRealtime();
        MultiRoleHelper connections = manager.connections;
        GattConnection connection = connections.findConnection(gatt);
        if (connection != null) {
            // servicesReady is set only on status 0, so a failed discovery can be handled again
            // while any callback after a success is ignored.
            if (connection.servicesReady) {
                gatt.getDevice().getAddress();
                return false;
            }
            SensorInfo sensorInfo = GattServiceScanner.detectSensor(gatt, 0);
            // A CC device that lacks the CcServiceUuids service but reports a known type flag is
            // closed and the manager marked suspended instead of being set up.
            if (sensorInfo != null && "CC".equals(sensorInfo.type) && gatt.getService(CcServiceUuids.service) == null
                    && TypeFlags.isKnownType(manager.getDeviceFlags(gatt))) {
                gatt.getDevice().getAddress();
                manager.suspended = true;
                connections.closeByAddress(gatt.getDevice().getAddress());
                return false;
            }
            if (status == 0) {
                connection.servicesReady = true;
            }
            BluetoothGattCallback callback = manager.gattCallback;
            if (callback != null) {
                callback.onServicesDiscovered(gatt, status);
            }
            BluetoothDevice device = gatt.getDevice();
            // A successful discovery removes the device's address from the event handler's pending
            // service set when it is there.
            if (status == 0 && manager.eventHandler != null) {
                String address = device.getAddress();
                if (manager.eventHandler.hasService(address)) {
                    manager.eventHandler.removeServiceAddress(address);
                }
            }
            device.getAddress();
            device.getName();
            return true;
        }
        gatt.getDevice().getAddress();
        return false;
    }

    /**
     * Queues a raw read of CyclingPowerUuids.characteristic2a5d only when the GATT already exposes
     * service 1818 with that characteristic; otherwise, or once released, returns false.
     */
    public static boolean requestDefaultRead(GattManager manager, BluetoothGatt gatt) {
        UUID serviceUuid = CyclingPowerUuids.service1818;
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            UUID characteristicUuid = CyclingPowerUuids.characteristic2a5d;
            if (service.getCharacteristic(characteristicUuid) != null) {
                return manager.readRawCharacteristic(gatt.getDevice().getAddress(), serviceUuid, characteristicUuid);
            }
        }
        return false;
    }

    public static boolean isKnownCharacteristic(GattManager manager, UUID uuid) {
        return CyclingSpeedUuids.characteristic2a5b.equals(uuid) || CyclingPowerUuids.characteristic2a65.equals(uuid)
                || CyclingPowerUuids.characteristic2a5d.equals(uuid);
    }

    /**
     * Reports a completed raw read to notificationQueue with only the address, UUID and status; no
     * value is carried.
     */
    public static void handleRawRead(GattManager manager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothDevice device = gatt.getDevice();
        manager.notificationQueue.offer(new BleCommand(CommandType.RawRead, device.getAddress(), null, characteristic.getUuid(), status, 0));
    }

    public static void handleRawWrite(GattManager manager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothDevice device = gatt.getDevice();
        manager.notificationQueue.offer(new BleCommand(CommandType.RawWrite, device.getAddress(), null, characteristic.getUuid(), status, 0));
    }

    /**
     * Forwards the write to gattCallback first, then reports it. Status 133 schedules a new
     * connect through connections and reports a Write; a characteristic whose write type is 1,
     * Android's no-response type, reports WriteNoResponse; any other write goes to
     * handleCharacteristicWriteResult, which also runs the controller's callback.
     */
    public static void handleCharacteristicWrite(GattManager manager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status,
            BluetoothGattCallback gattCallback) {
        BluetoothGattCallback callback = manager.gattCallback;
        if (callback != null) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
        }
        LinkedBlockingQueue queue = manager.notificationQueue;
        if (status == 133) {
            BluetoothDevice device = gatt.getDevice();
            manager.connections.scheduleConnect(manager.loggerService, device, gattCallback);
            queue.offer(new BleCommand(CommandType.Write, device.getAddress(), null, characteristic.getUuid(), status, 0));
            return;
        }
        if (characteristic.getWriteType() == 1) {
            BluetoothDevice device = gatt.getDevice();
            queue.offer(new BleCommand(CommandType.WriteNoResponse, device.getAddress(), null, characteristic.getUuid(), status, 0));
            return;
        }
        manager.handleCharacteristicWriteResult(gatt, characteristic, status, true);
    }

    /**
     * Routes a notification to the controller callback of the matching entry in the profile's
     * descriptor UUID lists and, on the first reporting characteristic, tells the event handler
     * which sensor was found. The report step is skipped once profileReported is set, when the
     * connection is ignored or when there is no eventHandler.
     */
    public static void handleCharacteristicChanged(GattManager manager, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean report) {
        GattEventHandler callback = manager.gattCallback;
        if (callback != null) {
            callback.onCharacteristicChanged(gatt, characteristic);
        }
        ArrayList list = (ArrayList) manager.connections.secondary;
        synchronized (list) {
            for (GattConnection connection : (ArrayList<GattConnection>) list) {
                if (gatt == connection.gatt) {
                    GattController controller = connection.controller;
                    if (controller != null) {
                        BleProfile profile = controller.getProfile();
                        UUID[] serviceUuids = profile.getAllUuids();
                        for (int serviceIndex = 0; serviceIndex < serviceUuids.length; serviceIndex++) {
                            UUID[] notifyUuids = profile.getDescriptorUuids(serviceIndex);
                            for (int index = 0; index < notifyUuids.length; index++) {
                                if (notifyUuids[index].equals(characteristic.getUuid())) {
                                    if (manager.eventHandler != null && !connection.profileReported && !connection.ignored) {
                                        BluetoothDevice device = gatt.getDevice();
                                        String address = device.getAddress();
                                        // For this characteristic the low two bits of the first
                                        // value byte pick the sensor kind; 0 skips to the next
                                        // UUID in the list. Otherwise controller.connect gets the
                                        // detected type, channel and reconnect flag, which are
                                        // also stored on the connection, and the address is moved
                                        // to the matching slot.
                                        if (characteristic.getUuid().equals(CyclingSpeedUuids.characteristic2a5c)) {
                                            int features = characteristic.getValue()[0] & 3;
                                            if (features == 0) {
                                                continue;
                                            }
                                            SensorInfo sensorInfo = GattServiceScanner.detectSensor(gatt, features);
                                            controller.connect(profile, connection.sensorName = sensorInfo.type,
                                                    connection.flags = sensorInfo.channel, sensorInfo.reconnect);
                                            String detectedName = connection.sensorName;
                                            int slot = getSensorIdForSide(connection.mode, detectedName);
                                            manager.clearSlotForAddress(address);
                                            // assignSlot fills only an empty slot, so when another
                                            // address already holds it this address ends with no
                                            // slot at all.
                                            manager.assignSlot(slot, address);
                                        }
                                        int command = manager.getCommandValue(address);
                                        int flags = connection.flags;
                                        // When flags has the 4 bit, a command bit is added:
                                        // command 1 sets 1, any other value sets 2. Flags 4 with
                                        // command 1 gives 5, with command 0 gives 6; without the 4
                                        // bit the flags pass through.
                                        int reported = (flags & 4) != 0 ? flags | (command == 1 ? 1 : 2) : flags;
                                        device.getAddress();
                                        if (report) {
                                            // The paired report passes 0 for a device with a
                                            // heart-rate service and 255 otherwise.
                                            boolean heartRate = GattServiceScanner.hasHeartRateService(gatt);
                                            int deviceFlags = manager.getDeviceFlags(gatt);
                                            manager.eventHandler.sendDevicePaired(device.getAddress(), manager.getDeviceDisplayName(device),
                                                    connection.sensorName, heartRate ? 0 : 255, connection.mode, reported, deviceFlags);
                                        }
                                        ServiceCallbacks callbacks = manager.eventHandler;
                                        String deviceAddress = device.getAddress();
                                        String displayName = manager.getDeviceDisplayName(device);
                                        String sensorName = connection.sensorName;
                                        callbacks.onDeviceSelected(deviceAddress, reported, displayName, resolveSensorName(connection.mode, sensorName));
                                        connection.profileReported = true;
                                        // Any non-zero reported value queues a read of
                                        // characteristic 4021, and the 0x20 bit adds a read of
                                        // 2AC3.
                                        if (reported != 0) {
                                            manager.readCharacteristic(device.getAddress(), CustomUuids.characteristic4021);
                                            if ((reported & 0x20) != 0) {
                                                manager.readCharacteristic(device.getAddress(), ProprietaryUuids.characteristic2ac3);
                                            }
                                        }
                                    }
                                    ReadCallback changeCallback = controller.getReadCallback(serviceIndex, index);
                                    if (changeCallback != null) {
                                        changeCallback.onRead(gatt, characteristic, manager.dataHandler);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Binds the profile and then clears the connection flag for the address, whether or not
     * setupConnection found a matching profile.
     */
    public static void handleProfileSetup(GattManager manager, BluetoothGatt gatt) {
        manager.setupConnection(gatt);
        String address = gatt.getDevice().getAddress();
        manager.connections.clearFlagByAddress(address);
    }

    public static void checkGattRegistered(GattManager manager, BluetoothGatt gatt) {
        MultiRoleHelper connections = manager.connections;
        synchronized ((ArrayList) connections.secondary) {
            Iterator iterator = ((ArrayList) connections.secondary).iterator();
            while (iterator.hasNext()) {
                if (gatt == ((GattConnection) iterator.next()).gatt) {
                    break;
                }
            }
        }
    }

    public static void hasSlotForAddress(GattManager manager, String address) {
        synchronized (manager.sensorSlots) {
            int index = 0;
            while (true) {
                SensorSlot[] slots = manager.sensorSlots;
                if (index >= slots.length) {
                    return;
                }
                if (address.equals(slots[index].address)) {
                    return;
                }
                index++;
            }
        }
    }

    /**
     * True only for the four exact names listed; null gives false.
     */
    public static boolean isSupportedSensorName(GattManager manager, String name) {
        return "CC-SC100B".equals(name) || "CC-GPS200".equals(name) || "CC-GPS100".equals(name) || "CC-GPS100N".equals(name);
    }

    /**
     * Queues a Wait command with value 50 through request slot 3; if the previous wait from this
     * slot is still queued it is removed first, so repeated calls leave one wait behind.
     */
    public final void scheduleWait() {
        if (released) {
            return;
        }
        synchronized (requestSlots) {
            BleCommand previous = (BleCommand) requestSlots[3].pending;
            boolean removed = previous != null ? commandQueue.remove(previous) : false;
            BleCommand command = new BleCommand(CommandType.Wait, "", null, null, null, 50);
            commandQueue.offer(command);
            requestSlots[3].pending = command;
            if (!removed) {
                SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Returns null when the map is absent or the key missing. With a bare address as key it tells
     * whether the device is registered, which onLeScan relies on.
     */
    public final String getProperty(String key) {
        String value;
        synchronized (this) {
            Map properties = deviceProperties;
            value = properties != null ? (String) properties.get(key) : null;
        }
        return value;
    }

    /**
     * Reads the address plus "-Command" entry, with 0 when absent.
     */
    public final int getCommandValue(String address) {
        return getIntProperty(address + "-Command");
    }

    /**
     * A missing map or key yields 0; a present value must be stored as an Integer.
     */
    public final int getIntProperty(String key) {
        int value;
        synchronized (this) {
            Map properties = deviceProperties;
            Integer boxed;
            if (properties != null && (boxed = (Integer) properties.get(key)) != null) {
                value = boxed;
            } else {
                value = 0;
            }
        }
        return value;
    }

    // Returns the power side in the upper bits and the sensor index in the low byte, or -1
    public final int getSensorLabel(String address) {
        synchronized (this) {
            Map properties = deviceProperties;
            if (properties == null) {
                return -1;
            }
            Integer label = (Integer) properties.get(address + "-Label");
            if (label != null) {
                // Example: label 0x0300 and power 2 give index 3, raised to 4, and result 0x0204,
                // while a label index of 0 stays 0. A missing label or power entry returns -1.
                int index = label.intValue() >> 8 & 0xff;
                if (index > 0) {
                    index++;
                }
                Integer power = (Integer) deviceProperties.get(address + "-Power");
                if (power == null) {
                    return -1;
                }
                return power.intValue() << 8 | index;
            }
        }
        return -1;
    }

    /**
     * Starts from the feature bits found on the GATT and applies debug overrides in order:
     * simulatePa400 with any feature gives 16, simulateGps100 with bit 0x40 gives 128,
     * simulateGps100n with bit 0x40 gives 256. A device named CC-PA500B also gets bit 2, and a
     * null GATT yields 0.
     */
    public final int getDeviceFlags(BluetoothGatt gatt) {
        if (gatt == null) {
            return 0;
        }
        int features = GattServiceScanner.getSupportedFeatures(gatt);
        DebugParams params = debugParams;
        if (params.simulatePa400 && features != 0) {
            return 16;
        }
        if (params.simulateGps100 && (features & 0x40) != 0) {
            return 128;
        }
        if (params.simulateGps100n && (features & 0x40) != 0) {
            return 256;
        }
        if ("CC-PA500B".equals(gatt.getDevice().getName())) {
            return features | 2;
        }
        return features;
    }

    /**
     * slot must be at most 10; negative values, such as the -1 that getSensorId returns for an
     * unknown type, give null.
     */
    public final String getSlotAddress(int slot) {
        if (slot < 0) {
            return null;
        }
        synchronized (sensorSlots) {
            return sensorSlots[slot].address;
        }
    }

    /**
     * Counts entries whose key is exactly 17 characters, the bare addresses, because suffixed keys
     * such as address-Label are longer. startScan and Connect mode use counts[1] as the number of
     * registered devices, and Find mode checks counts[0].
     */
    public final int[] getDeviceCounts() {
        int[] counts = {0, 0};
        synchronized (this) {
            Map properties = deviceProperties;
            if (properties != null) {
                for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
                    if (((String) entry.getKey()).length() == 17) {
                        counts[0]++;
                        String value = (String) entry.getValue();
                        counts[1]++;
                    }
                }
            }
        }
        return counts;
    }

    /**
     * Debug flags rename devices so the rest of the code treats them as the simulated model:
     * CC-RD500B or CC-PA500B become CC-PA400B, and CC-GPS200 becomes CC-GPS100 or CC-GPS100N, with
     * simulatePa400 checked first.
     */
    public final String getDeviceDisplayName(BluetoothDevice device) {
        String name = device.getName();
        if (debugParams.simulatePa400 && ("CC-RD500B".equals(name) || "CC-PA500B".equals(name))) {
            return "CC-PA400B";
        }
        if (debugParams.simulateGps100 && "CC-GPS200".equals(name)) {
            return "CC-GPS100";
        }
        return debugParams.simulateGps100n && "CC-GPS200".equals(name) ? "CC-GPS100N" : name;
    }

    /**
     * Builds one bit per registered sensor slot. For each bare-address key with both -SensorName
     * and -Power entries, the id from getSensorIdForSide is set; for example POW with power 2 sets
     * bit 9, 0x200. Returns 0 once released.
     */
    public final int getRegisteredSensorMask() {
        boolean isReleased = this.released;
        int mask = 0;
        if (isReleased) {
            return 0;
        }
        synchronized (this) {
            Map properties = deviceProperties;
            if (properties != null) {
                for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
                    String key = (String) entry.getKey();
                    if (key.length() == 17) {
                        String sensorName = (String) deviceProperties.get(key + "-SensorName");
                        Integer power = (Integer) deviceProperties.get(key + "-Power");
                        if (sensorName != null && power != null) {
                            int sensorId = getSensorIdForSide(power, sensorName);
                            if (sensorId >= 0) {
                                mask |= 1 << sensorId;
                            }
                        }
                    }
                }
            }
        }
        return mask;
    }

    /**
     * ORs together the -Services value of every registered address; 0 once released or with no
     * map.
     */
    public final int getRegisteredServices() {
        boolean isReleased = this.released;
        int services = 0;
        if (isReleased) {
            return 0;
        }
        synchronized (this) {
            Map properties = deviceProperties;
            if (properties != null) {
                for (Map.Entry entry : (Set<Map.Entry>) properties.entrySet()) {
                    String key = (String) entry.getKey();
                    if (key.length() == 17) {
                        Integer value = (Integer) deviceProperties.get(key + "-Services");
                        if (value != null) {
                            services |= value.intValue();
                        }
                    }
                }
            }
        }
        return services;
    }

    /**
     * Null when the GATT has no tracked connection.
     */
    public final String getSensorName(BluetoothGatt gatt) {
        GattConnection connection = connections.findConnection(gatt);
        if (connection != null) {
            String sensorName = connection.sensorName;
            return resolveSensorName(connection.mode, sensorName);
        }
        return null;
    }

    /**
     * Finds the first connection with this address, then the first profile entry whose UUID from
     * operation.lookupUuids equals uuid, and returns operation.onResult for that service index and
     * position. Returns false when released, when the address is null or when nothing matches.
     */
    public final boolean performOperation(String address, UUID uuid, Object value, UuidCallback operation) {
        if (!released) {
            MultiRoleHelper connections = this.connections;
            uuid.toString();
            if (address != null) {
                synchronized ((ArrayList) connections.secondary) {
                    for (GattConnection connection : (ArrayList<GattConnection>) connections.secondary) {
                        if (address.equals(connection.gatt.getDevice().getAddress())) {
                            GattController controller = connection.controller;
                            if (controller != null) {
                                BleProfile profile = controller.getProfile();
                                UUID[] serviceUuids = profile.getAllUuids();
                                for (int serviceIndex = 0; serviceIndex < serviceUuids.length; serviceIndex++) {
                                    UUID[] characteristicUuids = operation.lookupUuids(profile, serviceIndex);
                                    for (int index = 0; index < characteristicUuids.length; index++) {
                                        if (uuid.equals(characteristicUuids[index])) {
                                            return operation.onResult(connection, serviceIndex, index, serviceUuids[serviceIndex], uuid, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Runs only while no adapter is stored. Slot objects are created before the feature check, so
     * slot lookups work even without Bluetooth LE. Setup continues only when the adapter exists
     * and is enabled; otherwise bluetoothAdapter stays null and a later call repeats everything,
     * replacing the slot objects.
     */
    public final void initialize(MultiRoleHelper listener) {
        if (bluetoothAdapter == null) {
            for (int i = 0; i < requestSlots.length; i++) {
                requestSlots[i] = new HttpInitializer(16);
            }
            for (int i = 0; i < sensorSlots.length; i++) {
                sensorSlots[i] = new SensorSlot(5);
            }
            Context context = this.loggerService;
            if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                return;
            }
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                this.bluetoothAdapter = adapter;
                int sdk = Build.VERSION.SDK_INT;
                this.leScanner = adapter.getBluetoothLeScanner();
                ScanSettings.Builder builder = new ScanSettings.Builder();
                // Scan mode 2 is ScanSettings.SCAN_MODE_LOW_LATENCY.
                builder.setScanMode(2);
                if (sdk >= 24) {
                    ScanSettingsCompat.apply(builder);
                    ArrayList filters = this.scanFilters;
                    filters.clear();
                    filters.add(buildServiceFilter(CustomUuids.characteristic4002));
                    filters.add(buildServiceFilter(CyclingSpeedUuids.service1816));
                    filters.add(buildServiceFilter(HeartRateUuids.heartRateService));
                    filters.add(buildServiceFilter(CyclingPowerUuids.service1818));
                    filters.add(buildServiceFilter(ProprietaryUuids.service18ef));
                    filters.add(buildServiceFilter(ProprietaryUuidsB.service18ff));
                    filters.add(buildServiceFilter(NordicDfuUuids.dfuService));
                }
                this.scanSettings = builder.build();
                this.scanCallback = new LeScanListener(this);
                // Both queues are cleared before the worker thread starts, so it begins with no
                // leftover requests or results.
                this.commandQueue.clear();
                this.notificationQueue.clear();
                new Thread(new CommandQueueWorker(this)).start();
                this.pendingListener = listener;
            }
        }
    }

    /**
     * Tears down app state when a sensor connection closes and then broadcasts the disconnection;
     * nothing happens when sensor or eventHandler is null.
     */
    public final void handleConnectionClosed(String address, int services, String deviceName, String sensor) {
        if (sensor != null) {
            ServiceCallbacks callbacks = eventHandler;
            if (callbacks != null) {
                callbacks.service.deviceTable.refreshDevice(sensor);
                callbacks.service.deviceTable.setDeviceFlag(0, sensor);
                if (LoggerService.s_isHuawei) {
                    callbacks.service.lapBase = 0L;
                }
                // For CC, only the first of computerBridge, deviceController and deviceSession
                // that holds an address is reset, checked in that order; computerManager is reset
                // separately after that.
                if (sensor.equals("CC")) {
                    LoggerService service = callbacks.service;
                    ComputerBridge remoteControl = service.computerBridge;
                    if ((String) remoteControl.address != null) {
                        ((CyclingComputer2) remoteControl.computer).connected = false;
                        LocalReceiverManager.unregister((LoggerService) remoteControl.service, "s");
                        synchronized (callbacks.service) {
                            callbacks.service.computerBridge.address = null;
                            new ArrayList<>();
                            callbacks.service.stopLocationUpdates(false);
                        }
                    } else {
                        DeviceController sensorController = service.deviceController;
                        if (sensorController.address != null) {
                            sensorController.computer.running = false;
                            LocalReceiverManager.unregister(sensorController.service, "y");
                            synchronized (callbacks.service) {
                                DeviceController currentController = callbacks.service.deviceController;
                                currentController.address = null;
                                currentController.flags = 0;
                                new ArrayList<>();
                                callbacks.service.stopLocationUpdates(false);
                            }
                        } else {
                            DeviceSession session = service.deviceSession;
                            if (session.address != null) {
                                session.disconnect(false);
                                LocalReceiverManager.unregister(session.service, "v");
                                synchronized (callbacks.service) {
                                    DeviceSession currentSession = callbacks.service.deviceSession;
                                    currentSession.address = null;
                                    currentSession.deviceType = 0;
                                    new ArrayList<>();
                                    currentSession.lastTime = 0L;
                                    callbacks.service.stopLocationUpdates(false);
                                }
                            }
                        }
                    }
                    ComputerManager computerManager = callbacks.service.computerManager;
                    if (computerManager.address != null) {
                        LocalReceiverManager.unregister(computerManager.logger, "s");
                        synchronized (callbacks.service) {
                            ComputerManager currentManager = callbacks.service.computerManager;
                            currentManager.address = null;
                            currentManager.mode = 0;
                            currentManager.setting = ComputerManager.BLANK_SETTING;
                            currentManager.ccSensors = new ArrayList<>();
                        }
                    }
                    int statusFlags = callbacks.service.statusFlags;
                    boolean busy = (statusFlags & 0x10) != 0;
                    boolean known = TypeFlags.isKnownType(statusFlags);
                    // When statusFlags shows neither the 0x10 bit nor a known type and the service
                    // is ready with auto-pause bit 0 on, a security alert is broadcast. Bit 0 of
                    // pauseTicks is then set, so later closes do not resend it while that bit
                    // stays set.
                    if (!busy && !known) {
                        LoggerService alertService = callbacks.service;
                        if (alertService.bluetoothReady && alertService.phoneReady && (alertService.autoPauseState & 1) != 0) {
                            int ticks = alertService.pauseTicks;
                            if ((ticks & 1) == 0) {
                                alertService.pauseTicks = 1 | ticks;
                                Intent alert = Utils.createIntentWithExtra(0, "ACTION_SECURITY_ALERT", "type");
                                AndroidCompatHelper.getLocalBroadcaster(alertService).sendBroadcast(alert);
                            }
                        }
                    }
                    // statusFlags is reset only after the alert check, since that check reads it.
                    callbacks.service.statusFlags = 0;
                } else if (!sensor.equals("STB-1000")) {
                    if (sensor.equals("DI2")) {
                        ActionDispatcher dispatcher = callbacks.service.actionDispatcher;
                        String previous = (String) ((AtomicReference) dispatcher.first).getAndSet(null);
                        dispatcher.resetSlots();
                        CyclingComputer computer = callbacks.service.mCyclingComputer;
                        computer.sensorId = null;
                        computer.updateSensorFlags();
                    } else {
                        LoggerService.removeMarker(callbacks.service, address);
                    }
                }
                Intent intent = new Intent("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
                intent.putExtra("address", address);
                intent.putExtra("device", deviceName);
                intent.putExtra("sensor", sensor);
                intent.putExtra("services", services);
                // connectingServices is whatever updateSensorFlags returns for this address and
                // sensor with 0 and false.
                intent.putExtra("connectingServices", LoggerService.updateSensorFlags(callbacks.service, address, sensor, 0, false));
                AndroidCompatHelper.getLocalBroadcaster(callbacks.service).sendBroadcast(intent);
            }
        }
    }

    /**
     * Like handleCharacteristicRead, but the characteristic is matched in getCharacteristicUuids
     * and the controller's notify callback is run; a Write result is reported only when notify is
     * set.
     */
    public final void handleCharacteristicWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, boolean notify) {
        UUID serviceUuid = characteristic.getService().getUuid();
        ArrayList list = (ArrayList) connections.secondary;
        synchronized (list) {
            for (GattConnection connection : (ArrayList<GattConnection>) list) {
                if (gatt == connection.gatt) {
                    GattController controller = connection.controller;
                    if (controller != null) {
                        BleProfile profile = controller.getProfile();
                        UUID[] serviceUuids = profile.getAllUuids();
                        for (int serviceIndex = 0; serviceIndex < serviceUuids.length; serviceIndex++) {
                            if (serviceUuid.equals(serviceUuids[serviceIndex])) {
                                UUID[] characteristicUuids = profile.getCharacteristicUuids(serviceIndex);
                                for (int index = 0; index < characteristicUuids.length; index++) {
                                    if (characteristicUuids[index].equals(characteristic.getUuid())) {
                                        NotifyCallback notifyCallback = controller.getNotifyCallback(serviceIndex, index);
                                        if (notifyCallback != null) {
                                            notifyCallback.onDescriptorWrite(gatt, characteristic, status, dataHandler);
                                        }
                                        if (notify) {
                                            BluetoothDevice device = gatt.getDevice();
                                            notificationQueue.offer(new BleCommand(CommandType.Write, device.getAddress(), null,
                                                    characteristic.getUuid(), status, 0));
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Counts down the notification enables queued by enableNotifications. When a successful write
     * brings pendingCount to 0, and the connection is neither ignored nor done, the event handler
     * gets the connect request with the reported flags, and descriptorDone blocks a second report.
     */
    public final void handleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, boolean notify) {
        ArrayList list = (ArrayList) connections.secondary;
        synchronized (list) {
            Iterator iterator = list.iterator();
            GattConnection connection;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                connection = (GattConnection) iterator.next();
            } while (gatt != connection.gatt);
            if (connection.controller != null) {
                BluetoothDevice device = gatt.getDevice();
                // The decrement runs only after the earlier conditions pass, because &&
                // short-circuits; a failed status or missing eventHandler leaves the count
                // unchanged.
                if (status == 0 && eventHandler != null && !connection.descriptorDone && !connection.ignored && --connection.pendingCount == 0) {
                    int command = getCommandValue(device.getAddress());
                    int flags = connection.flags;
                    int reported = (flags & 4) != 0 ? flags | (command == 1 ? 1 : 2) : flags;
                    device.getAddress();
                    ServiceCallbacks callbacks = eventHandler;
                    String address = device.getAddress();
                    String displayName = getDeviceDisplayName(device);
                    String sensorName = connection.sensorName;
                    String resolvedName = resolveSensorName(connection.mode, sensorName);
                    callbacks.handleConnectRequest(reported, getDeviceFlags(gatt), address, displayName, resolvedName);
                    connection.descriptorDone = true;
                }
                if (notify) {
                    notificationQueue.offer(new BleCommand(CommandType.WriteDescriptor, device.getAddress(), null, null, status, 0));
                }
            }
        }
    }

    /**
     * Writes at once, bypassing commandQueue, to the first connection with this address. Write
     * type 2 is WRITE_TYPE_DEFAULT, a write with response, and value must be a byte array. Returns
     * the result of writeCharacteristic, or false when released, unconnected or when the service
     * or characteristic is missing.
     */
    public final boolean writeCharacteristicDirect(String address, UUID serviceUuid, UUID characteristicUuid, Object value) {
        if (released) {
            return false;
        }
        MultiRoleHelper connections = this.connections;
        if (address == null) {
            return false;
        }
        synchronized ((ArrayList) connections.secondary) {
            Iterator iterator = ((ArrayList) connections.secondary).iterator();
            BluetoothGatt gatt;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                gatt = ((GattConnection) iterator.next()).gatt;
            } while (!address.equals(gatt.getDevice().getAddress()));
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    return false;
                }
                characteristic.setValue((byte[]) value);
                characteristic.setWriteType(2);
                return gatt.writeCharacteristic(characteristic);
            }
        }
        return false;
    }

    /**
     * Sets local notification state and writes the client-configuration descriptor at once on the
     * first connection with this address. Each failing step returns false and stops the rest, so
     * true means only that the descriptor write was started.
     */
    public final boolean setNotificationDirect(String address, UUID serviceUuid, UUID characteristicUuid, Object value) {
        if (released) {
            return false;
        }
        MultiRoleHelper connections = this.connections;
        if (address == null) {
            return false;
        }
        synchronized ((ArrayList) connections.secondary) {
            Iterator iterator = ((ArrayList) connections.secondary).iterator();
            BluetoothGatt gatt;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                gatt = ((GattConnection) iterator.next()).gatt;
            } while (!address.equals(gatt.getDevice().getAddress()));
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    return false;
                }
                // 0 disables, 1 enables notifications, 2 enables indications
                int mode = (Integer) value;
                if (!gatt.setCharacteristicNotification(characteristic, mode > 0)) {
                    return false;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DescriptorUuids.clientConfigDescriptor);
                if (descriptor == null) {
                    return false;
                }
                // Any mode other than 1 or 2, including 0 and negative values, writes the disable
                // value.
                byte[] descriptorValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                if (mode == 1) {
                    descriptorValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } else if (mode == 2) {
                    descriptorValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                }
                if (!descriptor.setValue(descriptorValue)) {
                    return false;
                }
                return gatt.writeDescriptor(descriptor);
            }
        }
        return false;
    }

    /**
     * A null address is logged with a stack trace but the read is still queued; true means queued,
     * not completed.
     */
    public final boolean readCharacteristic(String address, UUID uuid) {
        if (released) {
            return false;
        }
        if (address == null) {
            Throwable trace = new Throwable();
            CrashHandler.writeErrorLog("read " + uuid, trace);
        }
        commandQueue.offer(new BleCommand(CommandType.Read, address, null, uuid, null, 0));
        return true;
    }

    public final boolean readRawCharacteristic(String address, UUID serviceUuid, UUID characteristicUuid) {
        if (released) {
            return false;
        }
        commandQueue.offer(new BleCommand(CommandType.RawRead, address, serviceUuid, characteristicUuid, null, 0));
        return true;
    }

    /**
     * Clears only the first slot holding the address; address must be non-null.
     */
    public final void clearSlotForAddress(String address) {
        synchronized (this.sensorSlots) {
            int index = 0;
            while (true) {
                SensorSlot[] slots = this.sensorSlots;
                if (index >= slots.length) {
                    return;
                }
                if (address.equals(slots[index].address)) {
                    SensorSlot slot = this.sensorSlots[index];
                    slot.address = null;
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Fills the slot only when empty, so an occupied slot is never overwritten; a negative index
     * or an occupied slot gives false. The index must be at most 10.
     */
    public final boolean assignSlot(int slotIndex, String address) {
        if (slotIndex < 0) {
            return false;
        }
        synchronized (sensorSlots) {
            SensorSlot slot = sensorSlots[slotIndex];
            if (slot.address == null) {
                slot.address = address;
                return true;
            }
        }
        return false;
    }

    /**
     * Queues one descriptor write per listed characteristic the GATT has, up to
     * profile.getCount(), and returns how many were queued. A leading Wait of 1000 is queued
     * whenever notifications are expected. UUIDs for which the profile's hasService is true use
     * mode 2, indication; the rest use 1, notification. Missing services or characteristics are
     * skipped and not counted.
     */
    public final int enableNotifications(BluetoothGatt gatt, BleProfile profile, BluetoothGattService[] services) {
        int expected = profile.getCount();
        if (expected > 0 && !released) {
            commandQueue.offer(new BleCommand(CommandType.Wait, "", null, null, null, 1000));
        }
        int queued = 0;
        boolean ok = true;
        // The outer loop tests the count and stops once a write fails; the inner loop does not
        // test the count, so one service can add all its entries before the outer test runs again.
        for (int serviceIndex = 0; serviceIndex < services.length && queued < expected && ok; serviceIndex++) {
            BluetoothGattService service = services[serviceIndex];
            if (service != null) {
                for (UUID uuid : profile.getDescriptorUuids(serviceIndex)) {
                    if (service.getCharacteristic(uuid) != null) {
                        gatt.getDevice().getName();
                        Objects.toString(service.getUuid());
                        Objects.toString(uuid);
                        int type = profile.hasService(uuid) ? 2 : 1;
                        if (!writeDescriptor(gatt.getDevice().getAddress(), service.getUuid(), uuid, type)) {
                            ok = false;
                            break;
                        }
                        queued++;
                    } else {
                        Objects.toString(uuid);
                    }
                }
            }
        }
        return queued;
    }

    /**
     * Queues the notification enables again for the device in the slot of the given type and sets
     * pendingCount to the new count for handleDescriptorWrite. An unknown type, an empty slot or
     * an unconnected address does nothing.
     */
    public final void refreshNotifications(String sensorType) {
        if (!released) {
            String address = getSlotAddress(getSensorId(sensorType));
            if (address != null) {
                ArrayList list = (ArrayList) connections.secondary;
                synchronized (list) {
                    Iterator iterator = list.iterator();
                    GattConnection connection;
                    BluetoothGatt gatt;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        connection = (GattConnection) iterator.next();
                        gatt = connection.gatt;
                    } while (!address.equals(gatt.getDevice().getAddress()));
                    GattController controller = connection.controller;
                    if (controller != null) {
                        BleProfile profile = controller.getProfile();
                        UUID[] serviceUuids = profile.getAllUuids();
                        BluetoothGattService[] services = new BluetoothGattService[serviceUuids.length];
                        for (int i = 0; i < serviceUuids.length; i++) {
                            services[i] = gatt.getService(serviceUuids[i]);
                        }
                        connection.pendingCount = enableNotifications(gatt, profile, services);
                    }
                }
            }
        }
    }

    /**
     * Stores duration and restarts scanning when Bluetooth is on. In Connect mode nothing starts
     * unless at least one device is registered. A positive duration schedules ScanTask 0 on
     * scheduler slot 0 after that many milliseconds, replacing any earlier timeout; ScanTask 1 is
     * posted to the handler in every case that gets this far.
     */
    public final void startScan(long duration) {
        scanDelay = duration;
        if (checkBluetoothEnabled()) {
            if (scanning) {
                stopScan();
            }
            int[] counts = getDeviceCounts();
            if (mode != ScanMode.Connect || counts[1] != 0) {
                MultiRoleHelper connections = this.connections;
                synchronized ((ArrayList) connections.secondary) {
                    for (GattConnection connection : (ArrayList<GattConnection>) connections.secondary) {
                        BluetoothGatt gatt = connection.gatt;
                    }
                }
                touchConnections();
                if (!scanning) {
                    if (duration > 0L) {
                        DispatchHandler dispatch = scheduler;
                        dispatch.cancelTask(0);
                        ScanTask timeout = new ScanTask(this, 0);
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        dispatch.cancelTask(0);
                        ScheduledFuture future = ((ScheduledExecutorService) dispatch.payload).schedule(timeout, duration, unit);
                        ((ScheduledFuture[]) dispatch.owner)[0] = future;
                    }
                    handler.post(new ScanTask(this, 1));
                }
            }
        }
    }

    /**
     * Cancels the pending scan timeout before stopping; scanning becomes false only when Bluetooth
     * is on, since checkBluetoothEnabled otherwise broadcasts an error and returns false.
     */
    public final void stopScan() {
        if (!released) {
            scheduler.cancelTask(0);
            if (checkBluetoothEnabled()) {
                if (bluetoothAdapter != null) {
                    leScanner.stopScan(scanCallback);
                }
                scanning = false;
            }
        }
    }

    public final boolean writeCharacteristic(String address, UUID uuid, Object value) {
        if (released) {
            return false;
        }
        commandQueue.offer(new BleCommand(CommandType.Write, address, null, uuid, value, 0));
        return true;
    }

    /**
     * Sends values to the first connected device whose profile matches the CC name and lists
     * serviceUuid, then stops, so other computers get nothing.
     */
    public final void writeToComputers(UUID serviceUuid, UUID characteristicUuid, Object[] values) {
        if (released) {
            return;
        }
        ArrayList list = (ArrayList) connections.secondary;
        synchronized (list) {
            for (GattConnection connection : (ArrayList<GattConnection>) list) {
                BluetoothDevice device = connection.gatt.getDevice();
                GattController controller = connection.controller;
                if (controller != null) {
                    BleProfile profile = controller.getProfile();
                    if (profile.matchesDevice(device.getName(), "CC")) {
                        UUID[] serviceUuids = profile.getAllUuids();
                        for (int i = 0; i < serviceUuids.length; i++) {
                            if (serviceUuid.equals(serviceUuids[i])) {
                                writeMultipleNoResponseNoWait(device.getAddress(), characteristicUuid, values);
                                return;
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Coalesced through request slot 1 for all addresses: an earlier setting still in the queue is
     * removed, so only the latest one waits.
     */
    public final void writeComputerSetting(String address, UUID uuid, ComputerSetting setting) {
        if (released) {
            return;
        }
        synchronized (requestSlots) {
            BleCommand previous = (BleCommand) requestSlots[1].pending;
            boolean removed = previous != null ? commandQueue.remove(previous) : false;
            BleCommand command = new BleCommand(CommandType.Write, address, null, uuid, setting, 1);
            commandQueue.offer(command);
            requestSlots[1].pending = command;
            if (!removed) {
                SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * mode follows setNotificationDirect: 0 off, 1 notify, 2 indicate.
     */
    public final boolean writeDescriptor(String address, UUID serviceUuid, UUID characteristicUuid, Integer mode) {
        if (released) {
            return false;
        }
        commandQueue.offer(new BleCommand(CommandType.WriteDescriptor, address, serviceUuid, characteristicUuid, mode, 0));
        return true;
    }

    public final boolean writeNoResponse(String address, UUID uuid, Object value) {
        if (released) {
            return false;
        }
        commandQueue.offer(new BleCommand(CommandType.WriteNoResponse, address, null, uuid, value, 0));
        return true;
    }

    // Sends the stored timestamp as six little-endian bytes after a leading 1
    public final void sendTimeSync(String address) {
        long time = timestamp;
        // Example: timestamp 0x123456789ABC yields the bytes 01 BC 9A 78 56 34 12; any bits above
        // the lowest 48 are dropped.
        byte[] payload = {1, (byte) (int) (time & 0xffL), (byte) (int) (time >> 8 & 0xffL), (byte) (int) (time >> 16 & 0xffL),
                (byte) (int) (time >> 24 & 0xffL), (byte) (int) (time >> 32 & 0xffL), (byte) (int) (time >> 40 & 0xffL)};
        UUID serviceUuid = CustomUuids.characteristic4002;
        UUID characteristicUuid = CustomUuids.characteristic4094;
        // The payload is built first, but nothing is queued once released is set.
        if (released) {
            return;
        }
        commandQueue.offer(new BleCommand(CommandType.RawWrite, address, serviceUuid, characteristicUuid, payload, 0));
    }

    /**
     * slot must be 0 to 15; an earlier command from the same slot that is still queued is replaced
     * by this one.
     */
    public final void writeMultipleNoResponse(String address, UUID uuid, Object[] values, int slot) {
        if (released) {
            return;
        }
        synchronized (requestSlots) {
            BleCommand previous = (BleCommand) requestSlots[slot].pending;
            boolean removed = previous != null ? commandQueue.remove(previous) : false;
            BleCommand command = new BleCommand(CommandType.WritesNoResponse, address, null, uuid, values, 0);
            commandQueue.offer(command);
            requestSlots[slot].pending = command;
            if (!removed) {
                SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Not coalesced: each call adds a command even if an identical one is already waiting.
     */
    public final boolean writeMultipleNoResponseNoWait(String address, UUID uuid, Object[] values) {
        if (released) {
            return false;
        }
        BleCommand command = new BleCommand(CommandType.WritesNoResponseNoWait, address, null, uuid, values, 0);
        commandQueue.offer(command);
        return true;
    }

    /**
     * Binds a controller to a discovered connection and starts its notification setup. Returns
     * false when no profile matches or the GATT is not tracked, and true once a profile was
     * applied, including the case where the device is then closed.
     */
    public final boolean setupConnection(BluetoothGatt gatt) {
        BluetoothDevice device = gatt.getDevice();
        device.getAddress();
        device.getName();
        gatt.getDevice().getName();
        GattConnection existing = connections.findConnection(gatt);
        boolean reconnect;
        String sensorName;
        int flags;
        int sensorMode;
        // Values kept on an existing connection, such as a type found through characteristic 2A5C,
        // are reused, so the profile is matched against the known sensor name.
        if (existing != null) {
            sensorName = existing.sensorName;
            flags = existing.flags;
            sensorMode = existing.mode;
            reconnect = existing.reconnect;
        } else {
            reconnect = false;
            sensorName = null;
            flags = 0;
            sensorMode = 0;
        }
        for (BleProfile profile : (ArrayList<BleProfile>) profiles) {
            UUID[] serviceUuids = profile.getAllUuids();
            BluetoothGattService[] services = new BluetoothGattService[serviceUuids.length];
            for (int i = 0; i < serviceUuids.length; i++) {
                services[i] = gatt.getService(serviceUuids[i]);
            }
            // The first matching profile decides the outcome; later profiles are not tried even
            // when this one finds no tracked connection.
            if (profile.matchesDevice(getDeviceDisplayName(device), sensorName)) {
                ArrayList list = (ArrayList) connections.secondary;
                boolean otherBusy;
                GattConnection match;
                synchronized (list) {
                    Iterator iterator = list.iterator();
                    otherBusy = false;
                    match = null;
                    // While searching for this GATT, otherBusy records whether any connection seen
                    // so far, this one included, has the 0x10 bit or a known type; the loop stops
                    // at the match, so later entries are not examined.
                    while (iterator.hasNext()) {
                        GattConnection connection = (GattConnection) iterator.next();
                        int connectionFlags = getDeviceFlags(connection.gatt);
                        boolean connectionBusy = (connectionFlags & 0x10) != 0;
                        boolean connectionKnown = TypeFlags.isKnownType(connectionFlags);
                        if (connectionBusy || connectionKnown) {
                            otherBusy = true;
                        }
                        if (gatt != connection.gatt) {
                            continue;
                        }
                        (connection.controller = profile.createController(loggerService)).connect(profile, sensorName, flags, reconnect);
                        String address = device.getAddress();
                        connection.controller.close(getIntProperty(address + "-Wheel"));
                        int command = getCommandValue(address);
                        // With the 4 flag bit, a stored command that is positive and differs from
                        // the controller state is written to characteristic 4012 as {1, command}
                        // and recorded as the new state.
                        if ((flags & 4) != 0) {
                            GattController controller = connection.controller;
                            if (command != controller.getState() && command > 0) {
                                writeCharacteristic(address, ProtocolUuids.characteristic4012, new byte[]{1, (byte) command});
                                controller.setState(command);
                            }
                        }
                        connection.controller.disconnect2(sensorMode);
                        match = connection;
                        break;
                    }
                    if (match == null) {
                        gatt.getDevice().getName();
                        return false;
                    }
                }
                int deviceFlags = getDeviceFlags(gatt);
                String.format(Locale.US, "%s %04x", device.getAddress(), Integer.valueOf(deviceFlags));
                match.pendingState = deviceFlags;
                boolean busy = (deviceFlags & 0x10) != 0;
                boolean known = TypeFlags.isKnownType(deviceFlags);
                // Known-type devices get the time sync as soon as they are set up.
                if (known) {
                    sendTimeSync(device.getAddress());
                }
                // A device that is neither busy nor of known type is closed, and still reported as
                // handled, when another connection is busy or of known type.
                if (!busy && !known && otherBusy) {
                    connections.closeByAddress(gatt.getDevice().getAddress());
                    return true;
                }
                int pending = match.pendingCount = enableNotifications(gatt, profile, services);
                ServiceCallbacks callbacks = eventHandler;
                if (callbacks != null) {
                    device.getAddress();
                    getDeviceDisplayName(device);
                    callbacks.handleDeviceType(deviceFlags, sensorName);
                }
                // With nothing queued, pendingCount is set to 1 and handleDescriptorWrite is
                // called with status 0, which decrements it to 0 and sends the connect report at
                // once, provided eventHandler is set.
                if (pending == 0) {
                    match.pendingCount = 1;
                    handleDescriptorWrite(gatt, null, 0, false);
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int[] counts = getDeviceCounts();
        String address = device.getAddress();
        String displayName = getDeviceDisplayName(device);
        long now = SystemClock.elapsedRealtime();
        // Drop entries that are older than 10 seconds
        while (true) {
            // Iteration restarts after each removal, so the list is never changed while an
            // iterator over it is in use.
            ArrayList recent = recentDevices;
            Iterator iterator = recent.iterator();
            TimedAddress expired;
            do {
                if (!iterator.hasNext()) {
                    expired = null;
                    break;
                }
                expired = (TimedAddress) iterator.next();
            } while (now - expired.timestamp <= 10000L);
            if (expired == null) {
                break;
            }
            recent.remove(expired);
        }
        if (address != null) {
            Iterator recentIterator = recentDevices.iterator();
            while (recentIterator.hasNext()) {
                if (((TimedAddress) recentIterator.next()).address.equals(address)) {
                    return;
                }
            }
        }
        ScanMode currentMode = this.mode;
        int slot = 8;
        if (currentMode == ScanMode.Connect) {
            if (address != null && address.equals(pendingAddress)) {
                pendingAddress = null;
                ServiceCallbacks pendingCallbacks = eventHandler;
                if (pendingCallbacks != null) {
                    CdtsTripSync connection = pendingCallbacks.service.deviceSession.connection;
                    if (connection != null) {
                        connection.closedCondition.open();
                    }
                }
            }
            // With no registered device there is nothing to reconnect, so the scan is stopped.
            if (counts[1] <= 0) {
                stopScan();
                return;
            }
            if (getProperty(device.getAddress()) == null) {
                return;
            }
            String target = targetAddress;
            if (target != null && !target.equals(address)) {
                return;
            }
            targetAddress = null;
            String deviceAddress = device.getAddress();
            int characteristics;
            synchronized (this) {
                Map properties = deviceProperties;
                // The CEDSCharacteristics value is read only for devices stored as CC; others use
                // 0.
                if (properties != null && "CC".equals((String) properties.get(deviceAddress + "-SensorName"))) {
                    characteristics = (Integer) deviceProperties.get(deviceAddress + "-CEDSCharacteristics");
                } else {
                    characteristics = 0;
                }
            }
            boolean busy = (characteristics & 0x10) != 0;
            boolean known = TypeFlags.isKnownType(characteristics);
            if (skipBusySensors && (busy || known)) {
                return;
            }
            int label = getSensorLabel(device.getAddress());
            if (label < 0) {
                return;
            }
            int sensorIndex = label & 0xff;
            int side = label >> 8;
            // Sensor index 7 is split by side as in getSensorIdForSide: side 2 gives 9, side 3
            // keeps the starting value 8, any other side gives 7. Example: a label result of
            // 0x0207 selects slot 9.
            if (sensorIndex == 7) {
                if (side == 2) {
                    slot = 9;
                } else if (side != 3) {
                    slot = sensorIndex;
                }
            } else {
                slot = sensorIndex;
            }
            if (slot < 0) {
                return;
            }
            // Any slot other than 0 waits while the pending connection state has the 0x10 bit or a
            // known type.
            if (slot != 0) {
                int pendingState = connections.findPendingState();
                boolean pendingBusy = (pendingState & 0x10) != 0;
                boolean pendingKnown = TypeFlags.isKnownType(pendingState);
                if (pendingBusy || pendingKnown) {
                    return;
                }
            }
            // That exact name, trailing space included, is always put in slot 1, and the scan is
            // stopped once its slot is assigned.
            if ("CASIO STB-1000 ".equals(device.getName())) {
                slot = 1;
            }
            getIntProperty(device.getAddress() + "-Services");
            device.getName();
            if (connections.anyFlagSet()) {
                return;
            }
            long throttleTime = SystemClock.elapsedRealtime();
            if (throttle.isValid(throttleTime, device.getAddress())) {
                device.getAddress();
                return;
            }
            ServiceCallbacks callbacks = eventHandler;
            if (callbacks != null && callbacks.service.bluetoothReady && "CC-PA400B".equals(displayName)) {
                device.getAddress();
                return;
            }
            // A slot held by another address blocks the connect, so two devices never share one
            // slot.
            if (!assignSlot(slot, device.getAddress())) {
                checkSlot(slot, device.getAddress());
                return;
            }
            if ("CASIO STB-1000 ".equals(device.getName())) {
                stopScan();
            }
            BackgroundTask task = new BackgroundTask(this, device, connectCallback, 0);
            Dispatcher.dispatch(handler, 0L, task);
        } else if (currentMode == ScanMode.Find) {
            if (address != null) {
                for (String ignored : (ArrayList<String>) ignoredAddresses) {
                    if (ignored.equals(address)) {
                        device.getAddress();
                        device.getName();
                        return;
                    }
                }
            }
            UUID[] knownServices = GattServiceScanner.sensorServiceUuids;
            int next;
            // Walk the advertising data structures: length, type, payload
            records:
            for (int offset = 0; offset < scanRecord.length; offset = next) {
                int length = scanRecord[offset] & 0xff;
                next = offset + 1;
                if (next < scanRecord.length) {
                    byte type = scanRecord[next];
                    int position = offset + 2;
                    next += length;
                    if (next <= scanRecord.length) {
                        // AD types 2 and 3 are lists of 16-bit service UUIDs, 6 and 7 of 128-bit
                        // ones, and 25 is the appearance. Example: bytes 03 03 0D 18 give length
                        // 3, type 3 and the UUID 0x180D, read little-endian from the two bytes
                        // after the type.
                        if ((type == 2 || type == 3) && length >= 3) {
                            // List of 16-bit service UUIDs
                            length--;
                            // remaining counts the UUID bytes, the length minus the type byte, and
                            // each UUID uses two; an odd trailing byte is not compared.
                            int remaining = (byte) length;
                            uuids:
                            while (true) {
                                if (remaining <= 0) {
                                    continue records;
                                }
                                long low = scanRecord[position] & 0xff;
                                remaining--;
                                remaining = (byte) remaining;
                                if (remaining > 0) {
                                    long shortUuid = low + ((scanRecord[position + 1] & 0xff) << 8);
                                    for (UUID uuid : GattServiceScanner.sensorServiceUuids) {
                                        // For UUIDs built on the Bluetooth base UUID, the low 32
                                        // bits of timestamp() are the first UUID field, so
                                        // 0000180D-... matches the short value 0x180D. A match
                                        // leaves both loops and accepts the device.
                                        if ((uuid.timestamp() & 0xffffffffL) == shortUuid) {
                                            break uuids;
                                        }
                                    }
                                    position += 2;
                                    remaining = (byte) (remaining - 1);
                                }
                            }
                        } else if (type != 6 && type != 7 || length != 17) {
                            if (type != 25 || length != 3) {
                                continue;
                            }
                            // Appearance: category in the upper 10 bits, sub-category in the lower 6
                            int appearance = ((scanRecord[offset + 3] & 0xff) << 8) + (scanRecord[position] & 0xff);
                            int subCategory = appearance & 0x3f;
                            int category = appearance >> 6 & 0x3ff;
                            // Only category 13 with sub-category 0 or 1, or category 18 with
                            // sub-category 0 to 5, passes. Example: bytes 81 04 give 0x0481,
                            // category 18, sub-category 1.
                            if ((category != 13 || subCategory > 1) && (category != 18 || subCategory > 5)) {
                                continue;
                            }
                        } else {
                            // Full 128-bit service UUID
                            UUID service = CustomUuids.characteristic4002;
                            // The sixteen bytes are little-endian: the first eight hold the least
                            // significant half and the next eight, starting at offset+10, the most
                            // significant half.
                            if (service.getLeastSignificantBits() != GattServiceScanner.readLittleEndianLong(scanRecord, position)) {
                                continue;
                            }
                            long mostSignificantBits = service.getMostSignificantBits();
                            offset += 10;
                            if (mostSignificantBits != GattServiceScanner.readLittleEndianLong(scanRecord, offset)) {
                                continue;
                            }
                        }
                        // Nameless devices are skipped, and so is an already registered device
                        // whenever any device is registered.
                        if (device.getName() == null || counts[0] > 0 && getProperty(device.getAddress()) != null) {
                            return;
                        }
                        ServiceCallbacks findCallbacks = eventHandler;
                        if (findCallbacks != null && findCallbacks.service.bluetoothReady && "CC-PA400B".equals(displayName)) {
                            device.getAddress();
                            return;
                        }
                        BackgroundTask task = new BackgroundTask(this, device, findCallback, 0);
                        Dispatcher.dispatch(handler, 0L, task);
                        device.getName();
                        device.getBondState();
                        UUID[] matchedServices = GattServiceScanner.sensorServiceUuids;
                        return;
                    }
                }
            }
            device.getAddress();
            device.getName();
            device.getAddress();
            device.getName();
            return;
        }
        device.getName();
        device.getBondState();
        UUID[] scannedServices = GattServiceScanner.sensorServiceUuids;
    }

    /**
     * On success the address takes its slot unconditionally; a different address that held that
     * slot is marked ignored, and disconnected only for slot 0, before the profile is set up. On
     * failure the address goes into ignoredAddresses, and a known-type device is sent {0} on
     * characteristic 4094.
     */
    public final void onPairingResult(String address, boolean paired) {
        if (!released) {
            if (paired) {
                ArrayList list = (ArrayList) connections.secondary;
                synchronized (list) {
                    for (GattConnection connection : (ArrayList<GattConnection>) list) {
                        BluetoothGatt gatt = connection.gatt;
                        if (!address.equals(gatt.getDevice().getAddress())) {
                            continue;
                        }
                        String sensorName = connection.sensorName;
                        int slot = getSensorIdForSide(connection.mode, sensorName);
                        String previous = replaceSlot(slot, address);
                        if (previous != null && !address.equals(previous)) {
                            Iterator iterator = list.iterator();
                            while (iterator.hasNext()) {
                                GattConnection other = (GattConnection) iterator.next();
                                BluetoothGatt otherGatt = other.gatt;
                                if (previous.equals(otherGatt.getDevice().getAddress())) {
                                    other.ignored = true;
                                    if (slot == 0) {
                                        otherGatt.disconnect();
                                    }
                                    break;
                                }
                            }
                        }
                        setupConnection(gatt);
                        break;
                    }
                }
                connections.clearFlagByAddress(address);
                connections.setFlagByAddress(address, false);
                return;
            }
            if (address != null) {
                ArrayList ignoredList = ignoredAddresses;
                Iterator iterator = ignoredList.iterator();
                do {
                    if (!iterator.hasNext()) {
                        ignoredList.add(address);
                        break;
                    }
                } while (!((String) iterator.next()).equals(address));
            }
            connections.clearFlagByAddress(address);
            if (TypeFlags.isKnownType(getDeviceFlags(connections.findGattByAddress(address)))) {
                byte[] payload = {0};
                UUID serviceUuid = CustomUuids.characteristic4002;
                UUID characteristicUuid = CustomUuids.characteristic4094;
                if (!released) {
                    commandQueue.offer(new BleCommand(CommandType.RawWrite, address, serviceUuid, characteristicUuid, payload, 0));
                }
            }
        }
    }

    public final void addProfile(BleProfile profile) {
        if (released) {
            return;
        }
        profiles.add(profile);
    }

    /**
     * Adds the address with the current elapsed time unless it is already listed; an existing
     * entry keeps its old time, so repeated calls do not extend its 10 second window.
     */
    public final void addRecentDevice(String address) {
        if (address != null) {
            Iterator iterator = this.recentDevices.iterator();
            while (iterator.hasNext()) {
                if (((TimedAddress) iterator.next()).address.equals(address)) {
                    return;
                }
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            TimedAddress timedAddress = new TimedAddress();
            timedAddress.address = address;
            timedAddress.timestamp = elapsedRealtime;
            this.recentDevices.add(timedAddress);
        }
    }

    /**
     * Overwrites the slot and returns the address that held it, or null; a negative index changes
     * nothing and returns null.
     */
    public final String replaceSlot(int slotIndex, String address) {
        if (slotIndex < 0) {
            return null;
        }
        synchronized (sensorSlots) {
            SensorSlot slot = sensorSlots[slotIndex];
            String previous = slot.address;
            slot.address = address;
            return previous;
        }
    }

    /**
     * Broadcasts ACTION_BLUETOOTH_SMART_DEVICE_ERROR when there is no adapter or it is off, so
     * each caller that checks this also reports the failure.
     */
    public final boolean checkBluetoothEnabled() {
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        ServiceCallbacks callbacks = this.eventHandler;
        if (callbacks != null) {
            Intent intent = new Intent("ACTION_BLUETOOTH_SMART_DEVICE_ERROR");
            AndroidCompatHelper.getLocalBroadcaster(callbacks.service).sendBroadcast(intent);
        }
        return false;
    }

    /**
     * Looks only at the services already known to the GATT; false when released or not connected.
     */
    public final boolean hasCharacteristic(String address, UUID serviceUuid, UUID characteristicUuid) {
        if (!released) {
            BluetoothGatt gatt = connections.findGattByAddress(address);
            if (gatt != null) {
                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service != null && service.getCharacteristic(characteristicUuid) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void checkSlot(int slotIndex, String address) {
        synchronized (sensorSlots) {
            address.equals(sensorSlots[slotIndex].address);
        }
    }

    public final void touchConnections() {
        MultiRoleHelper connections = this.connections;
        synchronized ((ArrayList) connections.secondary) {
            for (GattConnection connection : (ArrayList<GattConnection>) connections.secondary) {
                BluetoothGatt gatt = connection.gatt;
            }
        }
    }

    /**
     * Stops scanning, then queues a disconnect and frees the slot for each connection the filter
     * accepts; a null filter accepts all.
     */
    public final void disconnectAll(StringPairMatcher filter) {
        if (!released) {
            stopScan();
            MultiRoleHelper connections = this.connections;
            if (connections != null) {
                ArrayList list = (ArrayList) connections.secondary;
                synchronized (list) {
                    for (GattConnection connection : (ArrayList<GattConnection>) list) {
                        BluetoothGatt gatt = connection.gatt;
                        if (gatt != null) {
                            String address = gatt.getDevice().getAddress();
                            if (filter != null && !filter.matches(address, connection.sensorName)) {
                                continue;
                            }
                            disconnect(address);
                            clearSlotForAddress(address);
                        }
                    }
                }
                scanning = false;
            }
        }
    }

    public final void disconnect(String address) {
        if (released) {
            return;
        }
        commandQueue.offer(new BleCommand(CommandType.DisconnectGatt, address, null, null, null, 0));
    }

    /**
     * Copies the list into an array first, then disconnects only connections that are connected
     * and flagged closeOnIdle.
     */
    public final void disconnectIdle() {
        MultiRoleHelper connections = this.connections;
        synchronized ((ArrayList) connections.secondary) {
            int size = ((ArrayList) connections.secondary).size();
            GattConnection[] snapshot = new GattConnection[size];
            for (int i = 0; i < ((ArrayList) connections.secondary).size(); i++) {
                snapshot[i] = (GattConnection) ((ArrayList) connections.secondary).get(i);
            }
            for (int i = 0; i < size; i++) {
                GattConnection connection = snapshot[i];
                BluetoothGatt gatt = connection.gatt;
                if (gatt != null && connection.connected && connection.closeOnIdle) {
                    gatt.disconnect();
                }
            }
        }
    }
}
