/*
 * Handles read and write requests that remote devices send to the local GATT server. Both
 * callbacks first read the device name and characteristic UUID. A read of characteristic26eb001d,
 * or any write that asks for a response, ends by throwing. All other requests return without
 * calling the server to respond.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;

import com.fenmeno.cycling.service.LoggerService;

import ble.protocol.ExtendedUuids;

/**
 * Callback handler for the local GATT server.
 */
public final class GattServerCallbackHandler extends BluetoothGattServerCallback {
    public final GattManager manager;

    public GattServerCallbackHandler(GattManager manager) { this.manager = manager; }

    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        device.getName();
        String.valueOf(characteristic.getUuid());
        LoggerService loggerService = this.manager.loggerService;
        device.getName();
        String.valueOf(characteristic.getUuid());

        // Requests for other characteristics return without any response sent through the server.
        if (ExtendedUuids.characteristic26eb001d.equals(characteristic.getUuid())) {
            // always fails with a NullPointerException
            throw null;
        }
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        LoggerService loggerService = this.manager.loggerService;
        device.getName();
        String.valueOf(characteristic.getUuid());
        // responseNeeded is checked before the UUID, so the characteristic26eb0019 branch below is
        // reached only by writes that ask for no response.
        if (responseNeeded) {
            // always fails with a NullPointerException
            throw null;
        }
        if (ExtendedUuids.characteristic26eb0019.equals(characteristic.getUuid()) && value.length >= 2) {
            // Reads value[0] and value[1]; payloads shorter than two bytes are skipped.
            String.format("%02x %02x", value[0], value[1]);
            String.format("%02x %02x", value[0], value[1]);
        }
    }
}
