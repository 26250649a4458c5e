/*
 * Callback receiving a loaded computer setting, its raw bytes and sensor ids.
 */
package app.broadcast;

import com.fenmeno.cycling.type.ComputerSetting;

import java.util.ArrayList;

public interface SettingListener
{

    void onSettingsLoaded(ComputerSetting setting, byte[] rawData, ArrayList sensorIds);

}
