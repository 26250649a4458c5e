/*
 * Parses a flag-prefixed measurement: bit 0 of the first byte chooses an 8-bit or 16-bit value at
 * offset 1. That value is stored in the target's packet and copied into the device table entry's
 * heartRate with a fresh timestamp. Writes report a one-byte state only when they succeed and the
 * target is enabled.
 */
package app.ble.cycling;

import app.ble.ReadCallback;
import app.ble.WriteCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

import app.broadcast.ServiceCallbacks;
import app.cycling.callback.FitHeaderPacket;
import app.sensor.SensorReading;

public final class Di2ValueHandler implements ReadCallback, WriteCallback {

    public final RecordFormatter target;
    public Di2ValueHandler(RecordFormatter target) {
        this.target = target;
    }

    @Override
    public void onRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, ServiceCallbacks callback) {
        RecordFormatter gear = target;
        FitHeaderPacket di2Packet = (FitHeaderPacket) gear.packet;
        int index = 0;
        int flags = characteristic.getIntValue(
            BluetoothGattCharacteristic.FORMAT_UINT8,
            index);
        // With flags 0x00, bytes {0x00, 0x48} give 72. With flags 0x01, bytes {0x01, 0x2C, 0x01}
        // give the little-endian 0x012C = 300, and index ends at 2.
        if ((flags & 1) == 0) {
            // 8-bit value at index 1
            di2Packet.value =
                characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8,
                    ++index);
        } else {
            // 16-bit value at index 1
            di2Packet.value =
                characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT16,
                    ++index);
            ++index;
        }

        // Each optional 16-bit field present (flag bits 8 and 16) moves index forward by two, so
        // later offsets stay aligned.
        if ((flags & 8) != 0) {
            int v1 = characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT16,
                ++index);
            ++index;
        }

        if ((flags & 16) != 0) {
            int v2 = characteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT16,
                ++index);
            ++index;
        }

        if (callback != null) {
            String address = gear.address;
            int value = di2Packet.value;
            SensorReading state = callback.service.deviceTable.getDevice(address);
            // The update is made under the devices lock; valid is cleared and heartRate takes the
            // parsed value.
            synchronized (callback.service.deviceTable.devices) {
                state.timestamp = SystemClock.elapsedRealtime();
                state.valid = false;
                state.heartRate = value;
            }
        }
    }

    @Override
    public void onWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status,
            ServiceCallbacks callback) {
        RecordFormatter gear = target;
        // A failed write reports nothing, and a successful one reports only when the target is
        // enabled.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (gear.enabled) {
                int value = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (callback != null) {
                    callback.setSensorState(value, gear.address);
                }
            }
            return;
        }
        gear.getClass();
    }
}
