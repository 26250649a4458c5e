/*
 * Forwards each BLE scan result to the owning GattManager's onLeScan as device, RSSI and raw
 * advertisement bytes.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

public final class LeScanListener extends ScanCallback {

    public final GattManager owner;

    public LeScanListener(GattManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onScanResult(int callbacktype, ScanResult result) {
        super.onScanResult(callbacktype, result);
        // Stays null when the result has no scan record, so onLeScan then receives null bytes.
        byte[] scanrecord = null;
        ScanRecord notifier = result.getScanRecord();
        if (notifier != null) {
            scanrecord = notifier.getBytes();
            result.getDevice();
            notifier.getDeviceName();
        }
        this.owner.onLeScan(result.getDevice(), result.getRssi(), scanrecord);
    }

}
