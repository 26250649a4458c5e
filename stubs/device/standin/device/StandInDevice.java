package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/**
 * A stand-in for the bicycle computer and the Bluetooth LE sensors, for the Robolectric host.
 * A device is not rebuilt here: this only plays one well enough for the app's own code to run, on
 * top of Robolectric's Bluetooth shadows. Everything it does is read from the app's code
 * (GattManager.onLeScan, GattServiceScanner, CcDeviceProfile, CcLegacyService,
 * GattCallbackDispatcher, SettingCodec, CdtsTripSync, DeviceSession, TripCommandTask and the
 * sensor profiles), nothing from the maker's.
 *
 * A device "near the phone" advertises (ShadowBluetoothLeScanner.addScanResult), and when the app
 * connects (ShadowBluetoothDevice's connection interceptor) it comes up on the main looper, offers
 * its GATT table for discovery, answers reads from the values it holds, lets the app subscribe,
 * takes writes (kept per characteristic for tests to read) and answers them on its own thread, as a
 * radio would. Its state is data: see {@link Computer} and {@link Sensor}.
 *
 * A test sets one going with e.g. {@code Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00")}
 * or {@code Sensor.near(Sensor.Kind.HEART_RATE, "5E:00:00:00:00:01")} before it taps Pair.
 */
public abstract class StandInDevice {
    static final UUID CLIENT_CONFIG = uuid16(0x2902);
    static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final String address;
    public final String name;
    public final BluetoothDevice device;
    public volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback app;
    final List<BluetoothGattService> services = new ArrayList<>();
    final Map<UUID, List<byte[]>> writes = new ConcurrentHashMap<>();
    /** The device's own thread: its answers come from here, after the app's call has returned. */
    final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stand-in radio");
        thread.setDaemon(true);
        return thread;
    });

    StandInDevice(String address, String name) {
        this.address = address;
        this.name = name;
        this.device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Adds a primary service with the given characteristics, each readable, writable and notifying. */
    final BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, PROPERTIES, 0);
            characteristic.setValue(new byte[0]);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
        return service;
    }

    final BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** Sets the value that a read of the characteristic answers. */
    final void hold(UUID uuid, byte[] value) {
        characteristic(uuid).setValue(value);
    }

    /** Advertises: the advertising data that the app's scan filters and GattManager.onLeScan look for. */
    final void advertise(byte[] serviceElement) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        record.write(serviceElement, 0, serviceElement.length);
        byte[] bytes = name.getBytes();
        record.write(bytes.length + 1);
        record.write(0x09);
        record.write(bytes, 0, bytes.length);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -55, 0L));
    }

    /** The app opened a link: the device takes it on the main looper, after connectGatt returned. */
    private void connected(BluetoothGatt link) {
        gatt = link;
        app = shadowOf(link).getGattCallback();
        shadowOf(link).setGattCallback(new Link(this, link, app));
        for (BluetoothGattService service : services) {
            shadowOf(link).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(link).allowCharacteristicNotification(characteristic);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(link).notifyConnection(address));
    }

    /** Sends a notification of the characteristic with the value to the app, if it is linked. */
    public final void notify(UUID uuid, byte[] value) {
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (link != null && characteristic != null) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(link, characteristic);
        }
    }

    /** Every value the app wrote to the characteristic, oldest first. */
    public final List<byte[]> written(UUID uuid) {
        return writes.computeIfAbsent(uuid, key -> new CopyOnWriteArrayList<>());
    }

    public final java.util.Set<UUID> writtenUuids() {
        return writes.keySet();
    }

    /** The last value the app wrote to the characteristic, or null. */
    public final byte[] lastWritten(UUID uuid) {
        List<byte[]> values = written(uuid);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** The answer to a read of the characteristic, or null for the value it holds. */
    byte[] onRead(UUID uuid) {
        return null;
    }

    /** What the device does with a write, on its own thread. */
    abstract void onWrite(UUID uuid, byte[] value);

    /** What the device does once the app has subscribed to the characteristic, on its own thread. */
    void subscribed(UUID uuid) {
    }

    /** The app's side of one link: every callback goes to the app, and writes reach the device too. */
    static final class Link extends BluetoothGattCallback {
        final StandInDevice owner;
        final BluetoothGatt link;
        final BluetoothGattCallback app;

        Link(StandInDevice owner, BluetoothGatt link, BluetoothGattCallback app) {
            this.owner = owner;
            this.link = link;
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            app.onConnectionStateChange(gatt, status, state);
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        /** A read: the device answers from its state at that moment, else with the value it holds. */
        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] held, int status) {
            byte[] answer = owner.onRead(characteristic.getUuid());
            if (answer != null) {
                characteristic.setValue(answer);
            }
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            owner.written(characteristic.getUuid()).add(value);
            app.onCharacteristicWrite(gatt, characteristic, status);
            owner.radio.execute(() -> owner.onWrite(characteristic.getUuid(), value));
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
            owner.radio.execute(() -> owner.subscribed(descriptor.getCharacteristic().getUuid()));
        }

        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
