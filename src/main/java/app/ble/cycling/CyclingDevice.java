/*
 * Holds the state for one cycling computer connection. Three handler tables, indexed by service
 * and position, are looked up by getReadCallback, getWriteCallback and getNotifyCallback, and the
 * button-timer fields are updated by CharacteristicHandler.onRead. The static helpers build the
 * generic read and status intents that several handler kinds reuse. connect keeps the profile and
 * zeroes the timer fields, so each new connection starts its elapsed time from zero.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.broadcast.ServiceCallbacks;
import app.intent.Utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.fenmeno.cycling.service.LoggerService;

/**
 * GATT controller for the CC-RD500B / CC-PA500B cycling computers. Holds the
 * per-characteristic handler tables and the button timer state.
 */
public final class CyclingDevice implements GattController {

    /**
     * Row lengths 0, 0, 1, 0 match CyclingProfile.settingUuids; its one entry is kind 8.
     */
    public final ReadCallback[][] configHandlers = new ReadCallback[][]{
            new ReadCallback[0],
            new ReadCallback[0],
            {new CharacteristicHandler(this, 8)},
            new ReadCallback[0]
    };

    /**
     * Row lengths 4, 2, 0, 1 match CyclingProfile.sensorUuids; kinds 9-14 select the branches of
     * CharacteristicHandler.onWrite, with kind 14 reaching its default TripCC branch.
     */
    public final WriteCallback[][] dataHandlers = new WriteCallback[][]{
            {new CharacteristicHandler(this, 9),
            new CharacteristicHandler(this, 10),
            new CharacteristicHandler(this, 11),
            new CharacteristicHandler(this, 12)},

            {new CharacteristicHandler(this, 13),
            new CharacteristicHandler(this, 14)},

            new WriteCallback[0],
            {new androidx.emoji2.text.c_2(6)}
    };

    /**
     * Row lengths 4, 2, 3, 0 match CyclingProfile.characteristicUuids; kinds 15 and 0-7 are the
     * ones that onDescriptorWrite and onValueChanged switch on, so reordering the entries changes
     * which position gets which encoding and status path.
     */
    public final NotifyCallback[][] eventHandlers = new NotifyCallback[][]{
            {new CharacteristicHandler(this, 15),
            new CharacteristicHandler(this, 0),
            new CharacteristicHandler(this, 1),
            new CharacteristicHandler(this, 2)},

            {new CharacteristicHandler(this, 3),
            new CharacteristicHandler(this, 4)},

            {new CharacteristicHandler(this, 5),
             new CharacteristicHandler(this, 6),
             new CharacteristicHandler(this, 7)},

            new NotifyCallback[0]
    };

    public final LoggerService loggerService;
    public BleProfile callback;
    /**
     * Sum of the 65536-tick wraps seen so far, added to each raw count; written by
     * CharacteristicHandler.onRead and reset by connect.
     */
    public long timerRollover;
    /**
     * The previous raw 16-bit timer count; a smaller new count marks a wrap.
     */
    public long lastTimerCount;

    public CyclingDevice(LoggerService loggerService) {
        this.loggerService = loggerService;
    }

    /**
     * Does nothing when callbacks is null; otherwise it sends the device address, the
     * characteristic UUID and the raw value bytes along with the status.
     */
    public static void sendReadIntent(CyclingDevice cyclingDevice, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, ServiceCallbacks callbacks) {
        if (callbacks != null) {
            final BluetoothGattCharacteristic value = characteristic;
            final BluetoothGatt gattRef = gatt;
            final int statusCode = status;
            final Intent intent = Utils.createIntentWithExtra(statusCode, "ACTION_BLE_CHARACTERISTIC_READ", "status");
            intent.putExtra("address", gattRef.getDevice().getAddress());
            intent.putExtra("uuid", value.getUuid());
            intent.putExtra("value", value.getValue());
            callbacks.forwardRd500bButtonStatus(intent);
        }
    }

    /**
     * Same intent shape as sendReadIntent but without the value bytes.
     */
    public static void sendRwStatusIntent(CyclingDevice hcontroller, BluetoothGatt gatt, BluetoothGattCharacteristic rawBytes, int status, ServiceCallbacks callbacks) {
        if (callbacks != null) {
            final BluetoothGattCharacteristic target = rawBytes;
            final BluetoothGatt gatt2 = gatt;
            final int statusCode = status;
            final Intent intent = Utils.createIntentWithExtra(statusCode, "ACTION_BLE_CHARACTERISTIC_RW_STATUS", "status");
            intent.putExtra("address", gatt2.getDevice().getAddress());
            intent.putExtra("uuid", target.getUuid());
            callbacks.forwardRd500bButtonStatus(intent);
        }
    }

    /**
     * Only a byte[] is written; any other object, null included, leaves the characteristic
     * unchanged.
     */
    public static void applyWriteValue(CyclingDevice owner, BluetoothGattCharacteristic characteristic, Object value) {
        if (value instanceof byte[]) {
            final byte[] bytes = (byte[]) value;
            characteristic.setValue(bytes);
        }
    }

    @Override
    public final NotifyCallback getNotifyCallback(int serviceIndex, int descriptorIndex) {
        // Indices are not range-checked, so an empty row or an out-of-range index throws
        // ArrayIndexOutOfBoundsException; the same holds for the other two lookups.
        return this.eventHandlers[serviceIndex][descriptorIndex];
    }

    @Override
    public final void close(int status) {
    }

    @Override
    public final int getState() {
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public final void setState(int state) {
    }

    @Override
    public final void connect(BleProfile newCallback, String address, int bluetoothProfile, boolean isCallback) {
        // Of the arguments, only the profile is kept.
        callback = newCallback;
        lastTimerCount = 0;
        timerRollover = 0;
    }

    @Override
    public final WriteCallback getWriteCallback(int serviceIndex, int descriptorIndex) {
        return this.dataHandlers[serviceIndex][descriptorIndex];
    }

    @Override
    public final BleProfile getProfile() {
        return callback;
    }

    @Override
    public final ReadCallback getReadCallback(int serviceIndex, int descriptorIndex) {
        return this.configHandlers[serviceIndex][descriptorIndex];
    }

    @Override
    public final void disconnect2(int bluetoothProfile) {
    }
}
