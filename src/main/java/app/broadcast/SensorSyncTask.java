package app.broadcast;

import java.util.ArrayList;

import app.core2.LocalReceiverManager;
import app.request.SettingRequest;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Sensor;

/**
 * What ComputerManager.requestSensors has read so far: the computer setting, the data of 4025,
 * the computer's state flags (flagSet of ACTION_CC_CCCS_RESPONSE_STATUS) and its sensor list.
 * succeed and fail end the read: the receivers go and the request is told.
 */
public final class SensorSyncTask {
    public final ComputerManager manager;
    public final int deviceFlags;
    public final SettingRequest request;
    public final LocalReceiverManager receiver;
    public final String address;
    public final ArrayList<Sensor> sensors = new ArrayList<>();
    public ComputerSetting setting;
    public byte[] data;
    public int flags;
    public int retryCount;
    public int stateCode;
    public boolean ready;

    public SensorSyncTask(ComputerManager manager, int deviceFlags, SettingRequest request, LocalReceiverManager receiver, String address) {
        this.manager = manager;
        this.deviceFlags = deviceFlags;
        this.request = request;
        this.receiver = receiver;
        this.address = address;
    }

    public final void succeed() {
        this.receiver.unregisterFromSystem();
        this.request.onLoaded(this.setting, this.data, this.sensors);
    }

    public final void fail() {
        this.receiver.unregisterFromSystem();
        this.request.onFailed();
    }
}
