/*
 * Lists, loads and deletes paired-device records kept in SensorStore2's preferences, where a
 * device is a 17-character key plus companion keys formed as key + suffix. The static helpers work
 * directly on those preferences. An instance holds a context, a receiver and a service binding; it
 * hands a DialogCallback to the binding and unregisters the receiver when finalized.
 */
package app.ble;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceBinding;
import app.cycling.callback.DispatchReceiver;
import app.sensor.DeviceInfo;
import app.sorting.ModeComparator;

public final class SensorStore {
  public Context context;
  public ArrayList devices;
  public DispatchReceiver receiver;
  public ServiceBinding sensorStore;

  public static ArrayList listCcDevices() {
    SensorStore2 provider = SensorStore2.INSTANCE;
    Map prefs = provider.prefs.getAll();
    ArrayList result = new ArrayList();

    Set<String> keys = prefs.keySet();
    for (String key : keys) {
      // Only 17-character keys count as devices; a companion key such as key + "-UUID" is at least
      // 22 characters long, so it is never picked up here.
      if (key.length() == 17 && "CC".equals(provider.getSensorName(key))) {
        result.add(key);
      }
    }
    return result;
  }

  public static ArrayList loadDevices(boolean ccOnly) {
    SensorStore2 provider = SensorStore2.INSTANCE;
    Map prefs = provider.prefs.getAll();
    ArrayList devicesList = new ArrayList();

    Set<String> keys = prefs.keySet();
    for (String key : keys) {
      if (key.length() == 17) {
        String sensorName = provider.getSensorName(key);

        // With ccOnly set, only records whose sensor name is exactly "CC" are kept, matching
        // listCcDevices.
        if (ccOnly && !"CC".equals(sensorName))
          continue;

        DeviceInfo device = new DeviceInfo();
        device.address = key;
        device.deviceName = provider.getDeviceName(key);
        provider.getDeviceName(key);
        device.sensorName = sensorName;
        device.nickName = provider.getNickName(key);
        String uuid  = provider.prefs.getString(key + "-UUID", null);
        device.kind = SensorStore2.kindFromName(sensorName);
        int flags =  provider.prefs.getInt(key + "-Flags", 561);

        device.switches = provider.getSwitches(key);

        device.services = provider.prefs.getInt(key + "-Services", 0);
        device.cedsCharacteristics = provider.getCedsCharacteristics(key);
        device.command = provider.prefs.getInt(key + "-Command", 0);
        int power =  provider.prefs.getInt(key + "-Power", 0);
        device.wheel = provider.prefs.getInt(key + "-Wheel", 0);
        device.label = provider.getLabel(key);
        device.di2Setting = provider.loadDi2Setting(key);
        devicesList.add(device);
      }
    }
    // The map from getAll has no defined iteration order, so this sort alone sets the order of the
    // returned list.
    Collections.sort(devicesList, new ModeComparator(2));
    return devicesList;
  }

  public static void deleteDevice(String sensorKey) {
    SensorStore2 provider = SensorStore2.INSTANCE;
    // The sensor name is read before the record is removed, because after the commit getSensorName
    // could no longer see it.
    int stb = SensorStore2.kindFromName(provider.getSensorName(sensorKey));
    if (stb == 2) {
      provider.broadcastStb1000Pairing(false);
    }
    int di2 = SensorStore2.typeFromCode(provider.getSensorName(sensorKey));
    if (di2 == 7) {
      provider.broadcastDi2Pairing(false);
    }

    // All removals go into one editor and are written by the single commit below. A companion key
    // whose suffix is not listed stays in the preferences, and commit's boolean result is ignored.
    SharedPreferences.Editor edit = provider.prefs.edit();
    edit.remove(sensorKey);
    edit.remove(sensorKey + "-DeviceName");
    edit.remove(sensorKey + "-NickName");
    edit.remove(sensorKey + "-SensorName");
    edit.remove(sensorKey + "-UUID");
    edit.remove(sensorKey + "-Flags");
    edit.remove(sensorKey + "-Switches");
    edit.remove(sensorKey + "-Features");
    edit.remove(sensorKey + "-BatteryLevel");
    edit.remove(sensorKey + "-MailFetchInterval");
    edit.remove(sensorKey + "-NightModeStartTime");
    edit.remove(sensorKey + "-NightModeEndTime");
    edit.remove(sensorKey + "-NightModeLightingTime");
    edit.remove(sensorKey + "-CustomAvrPowerTime");
    edit.remove(sensorKey + "-CustomAvrPowerTimeForCC");
    edit.remove(sensorKey + "-FTPValue");
    edit.remove(sensorKey + "-CEDSCharacteristics");
    edit.remove(sensorKey + "-CCCSScreenSetting");
    edit.remove(sensorKey + "-CCCSScreenSetting1");
    edit.remove(sensorKey + "-CCCSScreenSetting2");
    edit.remove(sensorKey + "-CCCSLapScreenSetting");
    edit.remove(sensorKey + "-ComputerSettingDisplay");
    edit.remove(sensorKey + "-SelectedSpdSensor");
    edit.remove(sensorKey + "-SelectedCdcSensor");
    edit.remove(sensorKey + "-SelectedHrSensor");
    edit.remove(sensorKey + "-RecordingInterval");
    edit.remove(sensorKey + "-Language");
    edit.remove(sensorKey + "-ScreenSetID");
    edit.remove(sensorKey + "-Di2Setting");
    edit.remove(sensorKey + "-Di2SwitchInformation");
    edit.remove(sensorKey + "-Label");
    edit.remove(sensorKey + "-Services");
    edit.remove(sensorKey + "-Command");
    edit.remove(sensorKey + "-Wheel");
    edit.remove(sensorKey + "-Power");

    edit.commit();
  }

  /**
   * sensorStore must be set before this call; the callback's showDialog decides whether the
   * service is disconnected before settings are reapplied.
   */
  public final void requestRefresh(boolean showDialog) {
    DialogCallback callback = new DialogCallback(this, showDialog);
    sensorStore.runWhenBound(callback);
  }

  @Override
  public final void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // Unregistering runs in finally so it still happens if super.finalize throws; clearing
      // context makes any later pass skip it.
      Context context = this.context;
      if (context != null) {
        AndroidCompatHelper.getLocalBroadcaster(context).unregisterReceiver(receiver);
        this.context = null;
      }
    }
  }
}
