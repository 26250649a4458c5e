package callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import app.ble.BackgroundTask;
import app.ble.GattManager;

/**
 * Receives the outcome of a connect attempt made by a BackgroundTask (kind 15): the gatt of the
 * device, or null when no connection was started. A device left without a gatt gives its sensor
 * slot back, so that a later scan result can try it again.
 */
public final class HttpInitializer {
    public final int kind;
    public final Object owner;

    public HttpInitializer(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void deliver(BluetoothDevice device, BluetoothGatt gatt) {
        if (gatt == null) {
            GattManager manager = (GattManager) ((BackgroundTask) this.owner).owner;
            manager.clearSlotForAddress(device.getAddress());
        }
    }
}
