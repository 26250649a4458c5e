package app.request;

import java.util.ArrayList;

import app.broadcast.ComputerManager;
import app.broadcast.SettingListener;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Sensor;

/**
 * The end of ComputerManager.requestSensors. A read that went through keeps the computer's
 * setting and sensor list in the manager and compares them with the app's
 * (ACTION_CC_RD500B_SETTINGS); either way the listener is told, with nulls after a failure.
 */
public final class SettingRequest {
    public final ComputerManager manager;
    public final String address;
    public final int flags;
    public final SettingListener listener;

    public SettingRequest(ComputerManager manager, String address, int flags, SettingListener listener) {
        this.manager = manager;
        this.address = address;
        this.flags = flags;
        this.listener = listener;
    }

    /**
     * The unit is bit 0 of the setting's flag set, -1 without a setting. The file count is in
     * bytes 1 and 2 of the data, low byte first, when bit 0 of byte 0 is set.
     */
    public final void onLoaded(ComputerSetting setting, byte[] data, ArrayList<Sensor> sensors) {
        ComputerManager manager = this.manager;
        int fileCount = data != null && data.length >= 3 && (data[0] & 1) != 0 ? (data[1] & 0xff) | (data[2] & 0xff) << 8 : 0;
        int units = setting != null ? setting.mode & 1 : -1;
        synchronized (manager) {
            if (setting != null) {
                manager.setting = setting;
            }
            manager.ccSensors = sensors;
            ComputerManager.synchronizeSettings(manager, this.address, units, fileCount, this.flags);
        }
        this.listener.onSettingsLoaded(setting, data, sensors);
    }

    public final void onFailed() {
        this.listener.onSettingsLoaded(null, null, null);
    }
}
