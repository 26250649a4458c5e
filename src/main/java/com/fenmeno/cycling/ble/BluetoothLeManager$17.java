/*
 * Forwards every BluetoothAdapter.LeScanCallback result unchanged to GattManager.onLeScan, the
 * same method BluetoothLeManager$16 feeds from ScanCallback results.
 */
package com.fenmeno.cycling.ble;

import app.ble.GattManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BluetoothLeManager$17 implements BluetoothAdapter.LeScanCallback {
    final GattManager this$0;

    BluetoothLeManager$17(GattManager bluetoothleManager) {
        this$0 = bluetoothleManager;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this$0.onLeScan(device, rssi, scanRecord);
    }
}
