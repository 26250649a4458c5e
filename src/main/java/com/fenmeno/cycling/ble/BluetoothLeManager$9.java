/*
 * TaskQueue task that runs BluetoothLeManager.access$8700 between access$8900 and access$9000, the
 * same pair that surrounds startConnect in BluetoothLeManager$14.
 */
package com.fenmeno.cycling.ble;

public final class BluetoothLeManager$9 implements TaskQueue.Task {
    final BluetoothLeManager val$a;

    public BluetoothLeManager$9(BluetoothLeManager bluetoothleManager) {
        val$a = bluetoothleManager;
    }

    @Override
    public final void run() {
        BluetoothLeManager.access$8900(val$a);
        BluetoothLeManager.access$8700(val$a);
        BluetoothLeManager.access$9000(val$a);
    }
}
