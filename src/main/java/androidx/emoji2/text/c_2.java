package androidx.emoji2.text;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.RemoteException;

import app.ble.WriteCallback;
import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;
import app.broadcast.ServiceCallbacks;

/**
 * A small kind-switched callback of the app that a shrinker moved into this library package.
 * Kinds 5 and 6 handle the battery level read of a computer. Kinds 12-29 are requests queued on
 * the logger service (SettingSender, BaseController, TripRepository); the service's binder names
 * do not match their bodies, so each is chosen by the broadcast its caller waits for.
 */
public final class c_2 implements WriteCallback, ServiceCallback {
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

    @Override
    public final void onServiceReady(CyclingService service) throws RemoteException {
        switch (this.kind) {
            case 13:
                // DeviceListener.onStop of a transfer (DispatchHandler), as DeviceCommandCallback
                // kind 2 does for ListViewFactory: the computer's connection is dropped.
                service.updateFirmware();
                return;
            case 15:
                // BaseController.start after the first: the first start pushes the whole
                // configuration with SettingSyncTask kind 1, which begins with resetAll.
                service.resetAll();
                return;
            case 16:
                // MainActivity.onStop: the counterpart of kind 15.
                service.pauseCountdown();
                return;
            case 19:
                // Starts the initialization measurement: ACTION_CC_GPS100_INITIALIZATION_MEASUREMENT_WRITE.
                service.setIndex(1);
                return;
            case 20:
                // Reads the computer's battery level: ACTION_CC_BATTERY_LEVEL.
                service.clearAlarms();
                return;
            case 22:
                // Deletes all rides on the computer: ACTION_CC_RD500B_DELETE_ALL.
                service.startLogging();
                return;
            case 23:
                // The user took the phone's settings (ConnectedReceiver): the connection's sync has
                // written them with the phone's units already, so only the phone's sensors are
                // written here; a second sync would write the settings again and end in a second
                // ACTION_CC_OVERWROTE_SETTINGS (a second firmware check and prompt).
                service.setSensors(null);
                return;
            case 24:
                // Reads the computer setting: ACTION_CC_RD500B_CCCS_COMPUTER_SETTING.
                service.stopLogging();
                return;
            case 29:
                // Starts recording (ActivityActionClickListener in Ready): the binder's
                // getElapsedTime runs LoggerService.startRecording, answered by
                // ACTION_LOGGER_SERVICE_START_RECORDING_RESULT.
                service.getElapsedTime();
                return;
            default:
                return;
        }
    }
}
