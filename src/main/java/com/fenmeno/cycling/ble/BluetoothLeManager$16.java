/*
 * Turns android.bluetooth.le ScanCallback results into the GattManager.onLeScan(device, rssi,
 * bytes) call that BluetoothLeManager$17 also feeds, so both scan callbacks end in one handler.
 */
package com.fenmeno.cycling.ble;

import app.ble.GattManager;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

final class BluetoothLeManager$16 extends ScanCallback {
    final GattManager this$0;

    BluetoothLeManager$16(GattManager bluetoothleManager) {
        this$0 = bluetoothleManager;
    }

    @Override
    @SuppressLint("NewApi")
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        ScanRecord record = result.getScanRecord();

        // Stays null when the result has no ScanRecord, so onLeScan gets null bytes instead of
        // this callback throwing.
        byte[] recordBytes = null;
        if(record != null) {
            recordBytes = record.getBytes();
        }
        this$0.onLeScan(result.getDevice(), result.getRssi(), recordBytes);
    }
}
