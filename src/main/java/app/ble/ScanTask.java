package app.ble;

import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceCallbacks;

/**
 * Delayed scan action for a GattManager. Mode 0 ends the scan and reports that no device was
 * found. Any other mode restarts the scan, not only 1.
 */
public final class ScanTask implements Runnable {

    /**
     * モード
     * 0=[{@link ScanTask#run()}]スキャンのタイムアウト/スキャンを停止する
     * 1=[{@link ScanTask#run()}]スキャンを再開する
     */
    public final int mode;

    /**
     * タスクを実行するオブジェクト
     */
    public final GattManager owner;

    /**
     * コンストラクタ
     * @param mode モード
     * @param owner タスクを実行するオブジェクト
     */
    public ScanTask(final GattManager owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.stopScan();
                ServiceCallbacks bmgr20 = this.owner.eventHandler;
                if (bmgr20 == null) break;
                Intent intent = new Intent("ACTION_BLUETOOTH_SMART_DEVICE_NOT_FOUND");
                AndroidCompatHelper.getLocalBroadcaster(bmgr20.service).sendBroadcast(intent);
                break;
            default:
                // Stops before starting so the same scanCallback is not registered twice. scanning
                // is set only when bluetoothAdapter is present.
                if (this.owner.bluetoothAdapter != null) {
                    this.owner.leScanner.stopScan(this.owner.scanCallback);
                }
                if (this.owner.bluetoothAdapter != null) {
                    this.owner.leScanner.startScan(this.owner.scanFilters, this.owner.scanSettings, this.owner.scanCallback);
                    this.owner.scanning = true;
                }
        }
    }

}
