package androidx.emoji2.text;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import app.ble.WriteCallback;
import app.broadcast.ServiceCallbacks;

/**
 * A small kind-switched callback of the app that a shrinker moved into this library package.
 * Kinds 5 and 6 handle the battery level read of a computer.
 */
public final class c_2 implements WriteCallback {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status, ServiceCallbacks handler) {
        switch (this.kind) {
            case 5:
            case 6: {
                // The level is an unsigned byte at offset 0 and stays 0 on failure.
                int level = 0;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    level = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                }
                if (handler != null) {
                    Intent intent = new Intent("ACTION_CC_BATTERY_LEVEL");
                    intent.putExtra("status", status);
                    intent.putExtra("level", level);
                    intent.putExtra("address", gatt.getDevice().getAddress());
                    handler.forwardRd500bButtonStatus(intent);
                }
                return;
            }
            default:
                return;
        }
    }
}
