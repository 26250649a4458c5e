package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.fenmeno.cycling.R;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.ble.SensorStore2;
import app.trip2.DeviceSettingsManager;

/**
 * kind selects the dialog: 0 delete device, 1 proceed on any answer, other values proceed only on
 * the first button.
 */
public final class DialogResultReceiver implements ReceiverCallback {
    public final int kind;
    public final DeviceView deviceView;
    public final LocalReceiverManager dialog;

    public DialogResultReceiver(DeviceView deviceView, LocalReceiverManager localReceiverManager, int i) {
        this.kind = i;
        this.deviceView = deviceView;
        this.dialog = localReceiverManager;
    }

    @Override // app.core2.ReceiverCallback
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                // Only the first button (index 0) deletes. A missing extra reads as -1 and counts
                // as no.
                if (intent.getIntExtra("index", -1) == 0) {
                    DeviceView view = this.deviceView;
                    DeviceSettingsManager settingsManager = view.settingsManager;
                    SensorStore2 sensorStore = SensorStore2.INSTANCE;
                    // commit() writes the cleared sensor preferences synchronously before paired
                    // and connected state is reset.
                    SharedPreferences.Editor editor = sensorStore.preferences.edit();
                    editor.clear();
                    editor.commit();
                    sensorStore.setPaired(false);
                    sensorStore.setConnected(false);
                    view.resetDeviceInfo();
                    settingsManager.connection.setEnabled(false);
                    view.updateViews();
                    ((Button) view.findViewById(R.id.button_delete)).setVisibility(8);
                }
                // Every branch unregisters, so each receiver handles a single result.
                this.dialog.unregisterFromSystem();
                return;
            case 1:
                DeviceView.proceed(this.deviceView);
                this.dialog.unregisterFromSystem();
                return;
            default:
                int index = intent.getIntExtra("index", -1);
                DeviceView view2 = this.deviceView;
                if (index == 0) {
                    DeviceView.proceed(view2);
                } else {
                    view2.confirming = false;
                }
                this.dialog.unregisterFromSystem();
                return;
        }
    }
}
