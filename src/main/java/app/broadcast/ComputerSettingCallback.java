package app.broadcast;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.UUID;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import ble.protocol.CustomUuids;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.type.Sensor;

/**
 * The two sensor exchanges of LoggerServiceStub with the computer of a ComputerManager. Kind 0
 * ends a sensor list write (ACTION_CC_RD500B_SYNC_SENSORS) and holds the list still to be written
 * in result; kind 2 ends the removal of one sensor (ACTION_CC_RD500B_REMOVE_SENSOR). Kinds 1 and
 * 3 are their write-status receivers: known models open the exchange with 1 on 4095 and close it
 * with 0 on 4095; each sensor goes to 4027 (kind 1), and a removal goes to 4028 and is confirmed
 * by reading 4021 (kind 3, see MultiRoleHelper kind 11).
 */
public final class ComputerSettingCallback implements ReceiverCallback, SensorSendCallback {
    public final int kind;
    public final ComputerManager manager;
    public final LocalReceiverManager helper;
    public final Sensor sensor;
    public final String address;
    public final boolean knownType;
    public final ComputerSettingCallback finish;
    public Object result;
    public boolean started;

    public ComputerSettingCallback(ComputerManager manager, LocalReceiverManager helper) {
        this(0, manager, helper, null, null, false, null);
    }

    public ComputerSettingCallback(ComputerManager manager, String address, ComputerSettingCallback finish, boolean knownType) {
        this(1, manager, null, null, address, knownType, finish);
    }

    public ComputerSettingCallback(ComputerManager manager, Sensor sensor, LocalReceiverManager helper) {
        this(2, manager, helper, sensor, null, false, null);
    }

    public ComputerSettingCallback(ComputerManager manager, String address, boolean knownType, ComputerSettingCallback finish) {
        this(3, manager, null, null, address, knownType, finish);
    }

    private ComputerSettingCallback(int kind, ComputerManager manager, LocalReceiverManager helper, Sensor sensor, String address, boolean knownType, ComputerSettingCallback finish) {
        this.kind = kind;
        this.manager = manager;
        this.helper = helper;
        this.sensor = sensor;
        this.address = address;
        this.knownType = knownType;
        this.finish = finish;
    }

    public final void fail() {
        sendResult(-1);
    }

    /**
     * A removed sensor also leaves the manager's copy of the computer's list.
     */
    public final void succeed() {
        if (this.kind == 2) {
            synchronized (this.manager) {
                if (this.manager.ccSensors != null) {
                    ComputerManager.removeSensor(this.manager, this.manager.ccSensors, this.sensor);
                }
            }
        }
        sendResult(0);
    }

    private void sendResult(int status) {
        Intent intent = new Intent(this.kind == 2 ? "ACTION_CC_RD500B_REMOVE_SENSOR" : "ACTION_CC_RD500B_SYNC_SENSORS");
        intent.putExtra("status", status);
        AndroidCompatHelper.getLocalBroadcaster(this.manager.logger).sendBroadcast(intent);
        this.helper.unregisterFromSystem();
    }

    /**
     * The computer confirmed the removal: known models are closed with 0 on 4095 first.
     */
    @Override
    public final void onSuccess() {
        if (TypeFlags.isKnownType(this.manager.mode)) {
            if (!this.manager.connection.writeCharacteristic(this.manager.address, CustomUuids.characteristic4095, new byte[] { (byte) 0 })) {
                fail();
            }
        } else {
            succeed();
        }
    }

    @Override
    public final void onFailure() {
        fail();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!this.address.equals(intent.getStringExtra("address"))) {
            return;
        }
        UUID uuid = (UUID) intent.getSerializableExtra("uuid");
        int status = intent.getIntExtra("status", -1);
        ComputerSettingCallback finish = this.finish;
        ComputerManager manager = this.manager;
        boolean queued;
        if (CustomUuids.characteristic4095.equals(uuid)) {
            if (status != 0) {
                finish.fail();
                return;
            }
            if (this.started) {
                // The closing write went through.
                finish.succeed();
                return;
            }
            this.started = true;
            if (this.kind == 1) {
                queued = manager.writeSensor(this.address, (ArrayList<Sensor>) finish.result);
            } else {
                queued = manager.connection.readCharacteristic(this.address, CustomUuids.characteristic4021);
            }
        } else if (this.kind == 1 && CustomUuids.characteristic4027.equals(uuid)) {
            // before this exchange has started, the status is another exchange's
            if (!this.started) {
                return;
            }
            if (status != 0) {
                finish.fail();
                return;
            }
            ArrayList<Sensor> rest = (ArrayList<Sensor>) finish.result;
            if (!rest.isEmpty()) {
                queued = manager.writeSensor(this.address, rest);
            } else if (this.knownType) {
                queued = manager.connection.writeCharacteristic(this.address, CustomUuids.characteristic4095, new byte[] { (byte) 0 });
            } else {
                finish.succeed();
                return;
            }
        } else if (this.kind == 3 && CustomUuids.characteristic4028.equals(uuid)) {
            if (status != 0) {
                finish.fail();
                return;
            }
            queued = manager.connection.readCharacteristic(this.address, CustomUuids.characteristic4021);
        } else {
            return;
        }
        if (!queued) {
            finish.fail();
        }
    }
}
