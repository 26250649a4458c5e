/*
 * Handles the broadcasts of the read that ComputerManager.requestSensors starts, moving the shared
 * SensorSyncTask on or failing it; mode chooses the step. Mode 0 takes the response status and
 * polls by writing 4053 until the flag set has bit 0x8 or more than four tries have passed, then
 * reads the battery level. Mode 1 takes that reading and either completes the task or writes 4029.
 * Mode 2 waits for that write's status and then reads 4026.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import app.core2.ReceiverCallback;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.CustomUuids;
import ble.protocol.StatusUuids;
import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;

public final class StatusReceiver implements ReceiverCallback {
    public final int mode;
    public final ComputerManager manager;
    public final String address;
    public final SensorSyncTask task;

    public StatusReceiver(ComputerManager manager, SensorSyncTask task, String address) {
        this.mode = 0;
        this.manager = manager;
        this.task = task;
        this.address = address;
    }

    /**
     * Takes address before task, the reverse order of the first constructor.
     */
    public StatusReceiver(ComputerManager manager, String address, SensorSyncTask task, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.address = address;
        this.task = task;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ComputerManager manager = this.manager;
        SensorSyncTask task = this.task;
        String address = this.address;

        switch (mode) {
            // Mode 2 and any unlisted value: only a status for 4029 from this address counts, and
            // success goes on to read 4026.
            default:
                String addr = intent.getStringExtra("address");
                UUID uuid = (UUID) intent.getSerializableExtra("uuid");
                int status = intent.getIntExtra("status", -1);
                if (addr.equals(address)
                        && uuid.equals(CustomUuids.characteristic4029)) {
                    if (status != 0) {
                        task.fail();
                    } else {
                        boolean r = manager.connection.readCharacteristic(
                                address, CustomUuids.characteristic4026);
                        if (!r) task.fail();
                    }
                }
                break;

            case 1:
                boolean notify = intent.getBooleanExtra("notify", false);
                status = intent.getIntExtra("status", -1);
                addr = intent.getStringExtra("address");
                int level = intent.getIntExtra("level", -1);
                // Battery broadcasts from other devices and notifications are ignored, and a
                // failed status fails the task.
                if (address.equals(addr)) {
                    if (status != 0) {
                        task.fail();
                    } else if (!notify) {
                        // A ready task gets the app sensors of the set labelled by the address and
                        // succeeds. Otherwise stateCode becomes 255 and 4029 is written with no
                        // bytes, and the mode 2 receiver handles that write's status.
                        if (task.ready) {
                            LoggerService logger = manager.logger;
                            task.sensors.addAll(
                                    manager.sensorsInSet(address, manager.appSensors));
                            task.succeed();
                        } else {
                            task.stateCode = 255;
                            boolean r = manager.connection.writeCharacteristic(
                                    address, CustomUuids.characteristic4029, new byte[0]);
                            if (!r) task.fail();
                        }
                    }
                }
                break;

            case 0:
                // Ignored once the flag set has bit 0x8 or the task is ready, so later status
                // broadcasts can't restart polling.
                if ((task.flags & 8) != 0 || task.ready) {
                    break;
                }
                int response = intent.getIntExtra("response", 0);
                status = intent.getIntExtra("status", 0);
                task.flags = intent.getIntExtra("flagSet", 0);
                // Each status without bit 0x8 writes 4053 and returns to wait for the next one.
                // The fifth such status (retryCount 5 > 4) marks the task ready and goes on to the
                // battery read, as a status with bit 0x8 does at once.
                if ((task.flags & 8) == 0) {
                    manager.connection.writeNoResponse(
                            address, StatusUuids.characteristic4053,
                            new byte[0]);
                    int retries = ++task.retryCount;
                    if (retries > 4) {
                        task.ready = true;
                    } else {
                        return;
                    }
                }
                boolean r = manager.connection.readCharacteristic(
                        address, BatteryServiceUuids.batteryLevel);
                if (!r) task.fail();
                break;
        }
    }
}
