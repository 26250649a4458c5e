package app.ble.cycling;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.UUID;

import app.broadcast.ComputerManager;
import app.broadcast.SyncCallback;
import app.core2.ReceiverCallback;
import ble.protocol.CustomUuids;

import com.fenmeno.cycling.type.Sensor;

/**
 * The write statuses of ComputerManager.applySensors. The first 4095 status (known models) or the
 * computer setting's 4022 status starts the sensor writes; each 4028 (sensor removed) and 4027
 * (sensor written) status brings the callback's copy of the computer's list up to date and queues
 * the next write; the closing 4095 status ends the exchange. A failed status ends it at once.
 */
public final class SensorWriteReceiver implements ReceiverCallback {
    public final ComputerManager manager;
    public final String address;
    public final SyncCallback callback;
    public final ArrayList<Sensor> appSensors;
    public final ArrayList<Sensor> ccSensors;
    public final boolean knownType;
    public boolean started;

    public SensorWriteReceiver(ComputerManager manager, String address, SyncCallback callback, ArrayList<Sensor> appSensors, ArrayList<Sensor> ccSensors, boolean knownType) {
        this.manager = manager;
        this.address = address;
        this.callback = callback;
        this.appSensors = appSensors;
        this.ccSensors = ccSensors;
        this.knownType = knownType;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!this.address.equals(intent.getStringExtra("address"))) {
            return;
        }
        UUID uuid = (UUID) intent.getSerializableExtra("uuid");
        int status = intent.getIntExtra("status", -1);
        SyncCallback callback = this.callback;
        if (CustomUuids.characteristic4095.equals(uuid)) {
            if (status != 0 || this.started) {
                callback.finish();
                return;
            }
            this.started = true;
        } else if (CustomUuids.characteristic4022.equals(uuid)) {
            if (status != 0) {
                callback.finish();
                return;
            }
        } else if (CustomUuids.characteristic4028.equals(uuid) || CustomUuids.characteristic4027.equals(uuid)) {
            // before this exchange has written a sensor, the status is another exchange's
            if (callback.sensors == null) {
                return;
            }
            if (status != 0) {
                callback.finish();
                return;
            }
            ArrayList<Sensor> list = (ArrayList<Sensor>) callback.ccSensors;
            Sensor sensor = (Sensor) callback.sensors;
            ComputerManager.removeSensor(this.manager, list, sensor);
            if (CustomUuids.characteristic4027.equals(uuid)) {
                list.add(sensor);
            }
        } else {
            return;
        }
        callback.onSensorsLoaded(this.address, this.appSensors, this.ccSensors);
    }
}
