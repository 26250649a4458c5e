package app.table;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import app.ble.ReadCallback;
import app.broadcast.ServiceCallbacks;
import app.intent.Utils;

/**
 * A characteristic handler bound to the controller that holds it in its table. Kind 22 hands a
 * changed value on as a successful generic read (address, uuid, value).
 */
public final class BoundEntryHandler implements ReadCallback {
    public final Object owner;
    public final int kind;

    public BoundEntryHandler(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, ServiceCallbacks caller) {
        switch (this.kind) {
            case 22:
                if (caller != null) {
                    Intent intent = Utils.createIntentWithExtra(BluetoothGatt.GATT_SUCCESS, "ACTION_BLE_CHARACTERISTIC_READ", "status");
                    intent.putExtra("address", gatt.getDevice().getAddress());
                    intent.putExtra("uuid", c.getUuid());
                    intent.putExtra("value", c.getValue());
                    caller.forwardRd500bButtonStatus(intent);
                }
                return;
            default:
                return;
        }
    }
}
