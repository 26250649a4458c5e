/*
 * Handles two events: an index chosen in a device view, and the cycling service becoming ready.
 * showAlert controls both the alert dialog shown for index 0 and the disconnect done before stored
 * settings are reapplied and a ride is started. onIndexSelected casts host to DeviceView, so host
 * must be one whenever that method runs.
 */
package app.ble;

import android.os.RemoteException;

import com.fenmeno.cycling.R;

import app.broadcast.ServiceCallback;
import app.broadcast.CyclingService;

import app.core2.LocalReceiverManager;
import app.dialog.SimpleDialogFragment;
import app.trip2.JobConfigProvider;
import app.ui.DeviceView;
import app.ui.ManagerReceiver;
import app.ui.OnIndexSelectedListener;

public final class DialogCallback implements ServiceCallback, OnIndexSelectedListener {
  public final boolean showAlert;
  public final Object host;

  public DialogCallback(Object  host, boolean showDialog) {
    this.showAlert = showDialog;
    this.host = host;
  }

  @Override
  public void onIndexSelected(int index) {
    // Throws ClassCastException when host is not a DeviceView.
    DeviceView view = (DeviceView)this.host;
    // Index 0 with showAlert false does nothing; every other index, negatives included, shows the
    // save error.
    if (index == 0) {
      if (showAlert) {
        LocalReceiverManager manager = new LocalReceiverManager(view.getContext(), "Activity");
        // The result receiver is registered and hooked to the system before the dialog is shown,
        // so it is already listening when the dialog posts its result.
        manager.register("ACTION_SIMPLE_DIALOG_RESULT", new ManagerReceiver(manager, 0));
        manager.registerWithSystem();
        SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_sensor_select_alert), view.getContext().getString(R.string.dialog_ok),
            null).showNowIn(view.getContext(), view.host);
      }
    } else {
      view.pairingHelper.showSaveError(new JobConfigProvider(12));
    }
  }

  @Override
  public void onServiceReady(CyclingService cyclingService) throws RemoteException {
    if (showAlert) {
      cyclingService.disconnect();
    }
    // Order matters here: the optional disconnect, then the full settings map, then the counter
    // reset, and only then the ride start.
    SensorStore2 provider = SensorStore2.INSTANCE;
    cyclingService.setSettingsMap(provider.prefs.getAll());
    cyclingService.resetCounters();
    cyclingService.startRide();
  }
}
