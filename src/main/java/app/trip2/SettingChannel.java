/*
 * Declares the commands that push settings to the bound cycling service or request data from it.
 * SettingSender implements each one by queueing a task on its binding. DeviceSettingsManager
 * implements each one by forwarding to SettingSender.instance. Both implementations leave
 * onProgress empty.
 */
package app.trip2;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;

public interface SettingChannel {
    void onProgress(int progress);

    void requestStatus();

    void requestCapabilities();

    void requestSettings();

    void sendScreen(ScreenSetting setting);

    void sendLapScreen(LapScreenSetting setting);

    void sendComputerSetting(ComputerSetting setting);

    void sendComputerSetting2(ComputerSetting2 setting);

    void sendWaypoints(Waypoints waypoints);

    void sendExternalDisplay(ExternalDisplaySetting setting);

    void requestRefresh();

    /**
     * In both implementations the int is the position and the String is the identifier.
     */
    void sendIdentifier(int i, String str);

    void sendAccounts(ArrayList accounts);

    void sendClear();
}
