/*
 * Receives GATT client events for sensor connections and turns them into sensor classification,
 * connection-list updates and local discovery broadcasts, handing most events on to GattManager
 * helpers. After a connection, BackgroundTask2 is dispatched 5 s later. Service discovery then
 * classifies the device and may start a raw read of a feature characteristic; the read's result in
 * onCharacteristicRead finishes the classification and reports the device. For the "CC" sensor
 * type, pendingConfig, pendingGatt, handler and timeoutTask share a configuration wait: discovery
 * stores the sensor and sends a time sync, a write of 1 to characteristic4094 arms a 5 s timeout,
 * and a disconnect cancels the timeout and calls onPairingResult with false. Status 133 in
 * connection, read or discovery callbacks schedules a new connection.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.DataPacketSender;
import app.task.BlinkTask;
import ble.protocol.TypeFlags;
import ble.protocol.CustomUuids;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.CyclingSpeedUuids;

/**
 * Callback handler for BLE client connections.
 */
public final class GattCallbackHandler extends BluetoothGattCallback {

    // power sensor types reported with a discovered device
    private static final int FIND_MODE_OTHER = 1;
    /**
     * Chosen when the location read gives 6 or 8; 5 or 7 gives FIND_MODE_PEDAL and any other value
     * FIND_MODE_OTHER.
     */
    private static final int FIND_MODE_HUB = 2;
    private static final int FIND_MODE_PEDAL = 3;

    public final GattManager manager;
    /**
     * Holds the SensorInfo of a CC sensor set before sendTimeSync; only while it is non-null does
     * the later characteristic4094 write arm timeoutTask.
     */
    public final AtomicReference pendingConfig = new AtomicReference<>(null);
    /**
     * The gatt whose configuration write armed timeoutTask; a disconnect clears it with getAndSet,
     * so pairing is refused at most once per wait.
     */
    public final AtomicReference pendingGatt = new AtomicReference<>(null);
    /**
     * Bound to the looper of the thread that builds this handler, which is where timeoutTask runs.
     */
    public final Handler handler = new Handler(Looper.myLooper());
    /**
     * Posted 5000 ms after a configuration write and removed in every disconnect callback.
     */
    public final BlinkTask timeoutTask = new BlinkTask(this, 2);

    public GattCallbackHandler(GattManager manager) {
        this.manager = manager;
    }

    /**
     * Callers pass the sensor channel or the entry's flags as services. manufacture is 0 when
     * reconnect is set and 255 otherwise, and nothing is sent when manager.eventHandler is null.
     */
    public final void broadcastDiscovered(BluetoothGatt gatt, String sensor, boolean reconnect, int services, int powerSensorType) {
        BluetoothDevice device = gatt.getDevice();
        // Build device discovery broadcast
        if (manager.eventHandler != null) {
            int deviceFlags = manager.getDeviceFlags(gatt);
            String address = device.getAddress();
            String displayName = manager.getDeviceDisplayName(device);
            int manufacture = reconnect ? 0 : 255;
            Intent intent = new Intent("ACTION_BLUETOOTH_SMART_DEVICE_DISCOVERED");
            intent.putExtra("address", address);
            intent.putExtra("device", displayName);
            intent.putExtra("sensor", sensor);
            intent.putExtra("manufacture", manufacture);
            intent.putExtra("powerSensorType", powerSensorType);
            intent.putExtra("services", services);
            intent.putExtra("CEDSCharacteristics", deviceFlags);
            AndroidCompatHelper.getLocalBroadcaster(manager.eventHandler.service).sendBroadcast(intent);
        }
    }

    /** Report discovered device via broadcast */
    public final void reportDevice(BluetoothGatt gatt, int mode) {
        // Nothing is broadcast unless updateConnection returns an entry. The entry's name and
        // channel are used, with heart rate service presence as the reconnect flag.
        GattConnection entry = manager.connections.updateConnection(gatt, null, 0, false, mode, true);
        if (entry != null)
            broadcastDiscovered(gatt, entry.sensorName, GattServiceScanner.hasHeartRateService(gatt), entry.flags, mode);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        GattManager.handleCharacteristicChanged(manager, gatt, characteristic, true);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The external callback sees every read first, whatever the status or characteristic.
            if (manager.gattCallback != null)
                manager.gattCallback.onCharacteristicRead(gatt, characteristic, status);
            // On 133 the read is still delivered after the new connection is scheduled: known
            // characteristics go to handleRawRead, others to handleCharacteristicRead.
            if (status == 133) {
                // GATT error 133: schedule a reconnect
                BluetoothDevice device = gatt.getDevice();
                manager.connections.scheduleConnect(manager.loggerService, device, this);
                if (GattManager.isKnownCharacteristic(manager, characteristic.getUuid()))
                    GattManager.handleRawRead(manager, gatt, characteristic, status);
                else
                    GattManager.handleCharacteristicRead(manager, gatt, characteristic, status, true);
            } else if (CyclingSpeedUuids.characteristic2a5c.equals(characteristic.getUuid())) {
            // 2a5c = CSC Feature
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The low two bits of the 16-bit feature value go to detectSensor, so 0x0006 gives
                // 2. handleRawRead below runs for this characteristic whether or not the read
                // succeeded.
                Integer feature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                SensorInfo sensor = GattServiceScanner.detectSensor(gatt, feature & 0x03);
                String name = sensor.type;
                boolean reconnect = sensor.reconnect;
                int channel = sensor.channel;
                manager.connections.updateConnection(gatt, name, channel, reconnect, 0, false);
                broadcastDiscovered(gatt, name, reconnect, channel, 0);

            }
            GattManager.handleRawRead(manager, gatt, characteristic, status);
        } else if (CyclingPowerUuids.characteristic2a65.equals(characteristic.getUuid())) {
            // 2a65 = CP Feature
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Bits 2 and 3 of the 32-bit feature value go to detectSensor, so 0x0000000C gives
                // 3.
                Integer feature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                SensorInfo sensor = GattServiceScanner.detectSensor(gatt, (feature >> 2) & 0x03);
                LoggerService loggerService = manager.loggerService;
                String name = sensor.type;
                int channel = sensor.channel;
                boolean reconnect = sensor.reconnect;
                manager.connections.updateConnection(gatt, name, channel, reconnect, 0, false);
                // When bits 20-21 equal 2, as in 0x00200000, a default read is requested and the
                // device is reported here only if that request fails; any other value reports it
                // at once as FIND_MODE_OTHER.
                if (((feature >> 20) & 0x03) != 2 || !GattManager.requestDefaultRead(manager, gatt)) {
                    reportDevice(gatt, FIND_MODE_OTHER);
                }
            }
            GattManager.handleRawRead(manager, gatt, characteristic, status);
        } else if (CyclingPowerUuids.characteristic2a5d.equals(characteristic.getUuid())) {
            // 2a5d = CP Location
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Integer location = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                UUID[] uuids = GattServiceScanner.primaryServiceUuids;
                int mode = FIND_MODE_OTHER;
                // Location 7 maps to FIND_MODE_PEDAL (3) and location 1 to FIND_MODE_OTHER (1);
                // reportDevice then updates the connection with that mode before broadcasting.
                if (location == 5 || location == 7)
                    mode = FIND_MODE_PEDAL;
                else if (location == 6 || location == 8)
                    mode = FIND_MODE_HUB;
                reportDevice(gatt, mode);
            }
            GattManager.handleRawRead(manager, gatt, characteristic, status);
        } else {
            // Characteristics without a dedicated branch take the generic read path.
            GattManager.handleCharacteristicRead(manager, gatt, characteristic, status, true);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only a write to characteristic4094 whose first byte is 1 takes the raw-write path; any
        // other value or characteristic goes to handleCharacteristicWrite.
        if (CustomUuids.characteristic4094.equals(characteristic.getUuid())) {
            // schedule the pending configuration check in 5 seconds
            Integer fmt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (fmt == 1) {
                // Without a pending configuration the write still takes the raw path but starts no
                // timer.
                if (pendingConfig.get() != null) {
                    pendingGatt.set(gatt);
                    handler.postDelayed(timeoutTask, 5000);
                }
                GattManager.handleRawWrite(manager, gatt, characteristic, status);
                return;
            }
        }
        GattManager.handleCharacteristicWrite(manager, gatt, characteristic, status, this);
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Forwarded before any handling here, for every state and status.
        if (manager.gattCallback != null)
            manager.gattCallback.onConnectionStateChange(gatt, status, newState);

        BluetoothDevice device = gatt.getDevice();
        String name = device.getName();
        UUID[] uuids = GattServiceScanner.primaryServiceUuids;
        // newState 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED; other states
        // get nothing beyond the forwarding above.
        if (newState == 2) {
            boolean reconnect = false;
            // A 133 on connect schedules a new connection attempt and skips the delayed task.
            if (status == 133) {
                manager.connections.scheduleConnect(manager.loggerService, device, this);
                return;
            }
            if (GattManager.isSupportedSensorName(manager, device.getName())) {
                // The retry flag is consumed here, so only the first supported sensor to connect
                // after it is set gets reconnect true.
                reconnect = manager.discoveryRetryPending;
                manager.discoveryRetryPending = false;
                if (manager.eventHandler != null)
                    manager.eventHandler.removeServiceAddress(device.getAddress());
            }
            String address = device.getAddress();
            long start = SystemClock.elapsedRealtime();
            LoggerService loggerService = manager.loggerService;
            // run the discovery task for the connected device after 5 seconds
            BackgroundTask2 task = new BackgroundTask2(manager.connections, loggerService, address, reconnect);
            Dispatcher.dispatch((Handler) manager.connections.primary, 5000L, task);
            return;
        }
        if (newState == 0) {
            // Disconnected
            String address = device.getAddress();
            name = device.getName();
            if (("CC-GPS200".equals(name)) || ("CC-GPS100".equals(name)) || ("CC-GPS100N".equals(name)))
                GattManager.handleGpsDisconnect(manager, address, status);

            // getAndSet clears the pending gatt in one step, so a drop during the configuration
            // wait refuses the pairing once: the address is ignored for the rest of the scan.
            if (pendingGatt.getAndSet(null) != null) {
                pendingConfig.set(null);
                manager.onPairingResult(address, false);
            }
            // Cancelled on every disconnect, whether or not a configuration wait was active.
            handler.removeCallbacks(timeoutTask);
            // The sensor name is read before checkGattRegistered and handleConnectError receive
            // the gatt. It is passed to handleConnectionClosed along with the error code
            // handleConnectError returns.
            String reconnect = manager.getSensorName(gatt);
            GattManager.checkGattRegistered(manager, gatt);
            int errorCode = GattManager.handleConnectError(manager, gatt, status);
            // A null address skips the close notification and slot clearing.
            if (address != null) {
                device.getAddress();
                manager.handleConnectionClosed(address, errorCode, manager.getDeviceDisplayName(device), reconnect);
                GattManager.hasSlotForAddress(manager, address);
                manager.clearSlotForAddress(address);
            }
            // Only for this one device name with status 142 does scanning restart after
            // manager.scanDelay.
            if ("CC-SC100B".equals(device.getName()) && (status == 142))
                manager.startScan(manager.scanDelay);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (manager.gattCallback != null) {
            LoggerService service = ((DataPacketSender) manager.gattCallback.owner).service;
        }
        // Passes the real descriptor, status and true; the queue worker's retry path calls the
        // same method with a null descriptor, status -1 and false.
        manager.handleDescriptorWrite(gatt, descriptor, status, true);
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Discovery results go to the manager first, even when the status is 133 and a new
        // connection follows.
        boolean hasServices = GattManager.handleServicesDiscovered(manager, gatt, status);
        BluetoothDevice device = gatt.getDevice();
        if (status == 133) {
            manager.connections.scheduleConnect(manager.loggerService, device, this);
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (hasServices) {
                // A null result means no supported sensor was recognised: the address is ignored
                // for the rest of the scan.
                SensorInfo sensor = GattServiceScanner.detectSensor(gatt, 0x03);
                if (sensor == null) {
                    manager.onPairingResult(device.getAddress(), false);
                }
                else {
                    gatt.getDevice().getAddress();
                    // ISC only starts a read of the CSC feature characteristic; classification and
                    // the broadcast happen when that read arrives in onCharacteristicRead.
                    if ("ISC".equals(sensor.type)) {
                        manager.readRawCharacteristic(gatt.getDevice().getAddress(), CyclingSpeedUuids.service1816, CyclingSpeedUuids.characteristic2a5c);
                    }
                    else if ("POW".equals(sensor.type)) {
                        // loaded is true only when the read of characteristic2a65 was started,
                        // leaving the rest to onCharacteristicRead.
                        boolean loaded = false;
                        UUID serviceUuid = CyclingPowerUuids.service1818;
                        BluetoothGattService service = gatt.getService(serviceUuid);
                        if (service != null) {
                            UUID uuid = CyclingPowerUuids.characteristic2a65;
                            if (service.getCharacteristic(uuid) != null)
                                loaded = manager.readRawCharacteristic(gatt.getDevice().getAddress(), serviceUuid, uuid);
                        }
                        if (!loaded) {
                            // Without the feature read, detectSensor gets 0 and the device is
                            // reported as FIND_MODE_OTHER unless requestDefaultRead starts a read.
                            SensorInfo info = GattServiceScanner.detectSensor(gatt, 0);
                            LoggerService loggerService = manager.loggerService;
                            String name = info.type;
                            int channel = info.channel;
                            boolean reconnect = info.reconnect;
                            manager.connections.updateConnection(gatt, name, channel, reconnect, 0, false);
                            if (!GattManager.requestDefaultRead(manager, gatt))
                                reportDevice(gatt, FIND_MODE_OTHER);
                        }
                    }
                    else if ("CC".equals(sensor.type)) {
                        // Known feature types enter the configuration wait: the sensor is parked
                        // in pendingConfig and a time sync is sent, with no broadcast yet. Unknown
                        // types are recorded and broadcast at once.
                        if (TypeFlags.isKnownType(GattServiceScanner.getSupportedFeatures(gatt))) {
                            pendingConfig.set(sensor);
                            manager.sendTimeSync(device.getAddress());
                        } else {
                            String name = sensor.type;
                            boolean reconnect = sensor.reconnect;
                            int channel = sensor.channel;
                            manager.connections.updateConnection(gatt, name, channel, reconnect, 0, false);
                            broadcastDiscovered(gatt, name, reconnect, channel, 0);
                        }
                    } else {
                        // Any other sensor type is recorded and broadcast immediately with its own
                        // reconnect flag and channel.
                        String name = sensor.type;
                        boolean reconnect = sensor.reconnect;
                        int channel = sensor.channel;
                        manager.connections.updateConnection(gatt, name, channel, reconnect, 0, false);
                        broadcastDiscovered(gatt, name, reconnect, channel, 0);
                    }
                }
            }
        } else {
            "CASIO STB-1000 ".equals(device.getName());
        }
    }
}
