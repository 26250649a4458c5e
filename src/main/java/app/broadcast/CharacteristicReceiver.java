package app.broadcast;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import app.core2.ReceiverCallback;
import ble.protocol.CustomUuids;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Sensor;

/**
 * The read steps of ComputerManager.requestSensors. Kind 0 takes the computer setting (4022) and
 * reads 4025; kind 1 takes the data of 4025 and starts the computer's sensor list (4029, the step
 * that StatusReceiver takes after the response status and the battery level, which the models read
 * this way don't answer); kind 2 collects the sensor list, one 4026 read per sensor, until the
 * computer answers with no sensor. A GPS model's setting, with its units, is read after its list
 * and ends the read.
 */
public final class CharacteristicReceiver implements ReceiverCallback {
    public final ComputerManager manager;
    public final SensorSyncTask task;
    public final int flags;
    public final String address;
    public final int kind;

    public CharacteristicReceiver(ComputerManager manager, SensorSyncTask task, int flags, String address, int kind) {
        this.manager = manager;
        this.task = task;
        this.flags = flags;
        this.address = address;
        this.kind = kind;
    }

    public CharacteristicReceiver(ComputerManager manager, String address, SensorSyncTask task, int flags) {
        this(manager, task, flags, address, 1);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SensorSyncTask task = this.task;
        int status = intent.getIntExtra("status", -1);
        switch (this.kind) {
            case 0:
                if (status != 0) {
                    task.fail();
                } else {
                    task.setting = (ComputerSetting) intent.getParcelableExtra("computerSetting");
                    if (TypeFlags.isKnownType(this.flags)) {
                        task.succeed();
                    } else if (!this.manager.connection.readCharacteristic(this.address, CustomUuids.characteristic4025)) {
                        task.fail();
                    }
                }
                return;
            case 1: {
                UUID uuid = (UUID) intent.getSerializableExtra("uuid");
                if (!this.address.equals(intent.getStringExtra("address")) || !CustomUuids.characteristic4025.equals(uuid)) {
                    return;
                }
                if (status != 0) {
                    task.fail();
                } else {
                    task.data = intent.getByteArrayExtra("value");
                    task.stateCode = 255;
                    if (!this.manager.connection.writeCharacteristic(this.address, CustomUuids.characteristic4029, new byte[0])) {
                        task.fail();
                    }
                }
                return;
            }
            default: {
                Sensor sensor = (Sensor) intent.getParcelableExtra("sensor");
                if (status != 0) {
                    task.fail();
                } else if (sensor == null && task.setting == null && TypeFlags.isKnownType(this.flags)) {
                    if (!this.manager.connection.readCharacteristic(this.address, CustomUuids.characteristic4022)) {
                        task.fail();
                    }
                } else if (sensor == null) {
                    task.succeed();
                } else {
                    task.sensors.add(sensor);
                    if (!this.manager.connection.readCharacteristic(this.address, CustomUuids.characteristic4026)) {
                        task.fail();
                    }
                }
                return;
            }
        }
    }
}
