/*
 * Runs one cycling-service command picked by actionId once the service is ready. Ids 0 to 4 each
 * map to a single call. Any other id, negatives included, falls to the default branch, which
 * pushes every stored sensor setting from SensorStore2 to the service.
 */
package app.ble;

import android.os.RemoteException;

import app.broadcast.ServiceCallback;
import app.broadcast.CyclingService;
import app.trip2.PushPreferences;

public final class DeviceCommandCallback  implements ServiceCallback {
  public final int actionId;
  public final SensorStore store;

  public DeviceCommandCallback(SensorStore store, int actionId) {
    this.actionId = actionId;
    this.store = store;
  }

  @Override
  public final void onServiceReady(CyclingService service) throws RemoteException {
    switch (this.actionId) {
      case 0:  service.sendCommand("gps200");
        return;
      case 1:
        service.finishRide();
        return;
      case 2: service.updateFirmware();
        return;
      // The pairing scan looks for new devices (Find) unless the debug pairing test flag is set.
      case 3: service.setVibration(!PushPreferences.secondary.prefs.getBoolean("map_pairing_test_availability", false));
        return;
      case 4:
        service.resumeRide();
        return;
      default:
        service.setSettingsMap(SensorStore2.INSTANCE.prefs.getAll());
    }
  }
}
