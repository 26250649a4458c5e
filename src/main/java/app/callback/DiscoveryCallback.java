package app.callback;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.type.Sensor;

import app.ble.SensorStore2;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.ui.DeviceView;

/**
 * Answer to the alert for a device found while pairing (kind 4). The first button pairs it: the
 * sensor is stored under its address and the service told. Either way the alert's receiver goes, and the next found
 * device, if any, is shown.
 */
public final class DiscoveryCallback implements ReceiverCallback {
    public final DeviceView view;
    public final Sensor sensor;
    public final String sensorName;
    public final String address;
    public final String deviceName;
    public final LocalReceiverManager receiver;
    public final int kind;

    public DiscoveryCallback(DeviceView view, Sensor sensor, String sensorName, String address, String deviceName, LocalReceiverManager receiver, int kind) {
        this.view = view;
        this.sensor = sensor;
        this.sensorName = sensorName;
        this.address = address;
        this.deviceName = deviceName;
        this.receiver = receiver;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.receiver.unregisterFromSystem();
        if (intent.getIntExtra("index", -1) == 0) {
            SensorStore2.INSTANCE.saveSensor(this.address, this.deviceName, this.sensorName, this.sensor);
        }
        // the service sets up the paired device's link, or ignores a skipped one for this scan
        this.view.controller.sendStringFlag(this.address, intent.getIntExtra("index", -1) == 0);
        DeviceView.processNextPairing(this.view);
    }
}
