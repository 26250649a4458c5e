package app.timer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.BleProfile;
import app.ble.GattConnection;
import app.ble.NotifyCallback;
import app.ble.UuidCallback;

import java.util.UUID;

/**
 * The GATT request that GattManager.performOperation runs on the connection whose profile lists
 * the characteristic: 25 reads it (read table), 26 writes the value with response and 27 without
 * (write table). The controller's NotifyCallback puts the value into the characteristic.
 */
public final class DelayedAction implements UuidCallback {
    public final int kind;

    public DelayedAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onResult(GattConnection connection, int serviceIndex, int index, UUID serviceUuid, UUID characteristicUuid, Object value) {
        BluetoothGatt gatt = connection.gatt;
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        if (this.kind == 25) {
            return gatt.readCharacteristic(characteristic);
        }
        NotifyCallback encoder = connection.controller.getNotifyCallback(serviceIndex, index);
        if (encoder != null) {
            encoder.onValueChanged(characteristic, value);
        }
        characteristic.setWriteType(this.kind == 27 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(characteristic);
    }

    @Override
    public final UUID[] lookupUuids(BleProfile profile, int serviceIndex) {
        return this.kind == 25 ? profile.getServiceUuids(serviceIndex) : profile.getCharacteristicUuids(serviceIndex);
    }
}
