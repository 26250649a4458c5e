/*
 * Callback interface that receives a ComputerSetting when one is reported as changed.
 */
package app.ui;

import com.fenmeno.cycling.type.ComputerSetting;

public interface ComputerSettingListener {
    void onSettingChanged(ComputerSetting setting);
}
