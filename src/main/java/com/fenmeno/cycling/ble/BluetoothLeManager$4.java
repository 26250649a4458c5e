/*
 * Runnable that keeps a manager, a device and a BondListener, and when run passes the device and
 * listener to BluetoothLeManager.access$4000 on whatever thread runs it.
 */
package com.fenmeno.cycling.ble;

import android.bluetooth.BluetoothDevice;

final class BluetoothLeManager$4 implements Runnable {
    final BluetoothLeManager this$0;
    final BluetoothDevice val$a;
    final BluetoothLeManager.BondListener val$b;

    BluetoothLeManager$4(BluetoothLeManager bluetoothleManager, BluetoothDevice bluetoothdevice, BluetoothLeManager.BondListener bondListener) {
        this$0 = bluetoothleManager;
        val$a = bluetoothdevice;
        val$b = bondListener;
    }

    @Override
    public final void run() {
        BluetoothLeManager.access$4000(this$0, val$a, val$b);
    }
}
