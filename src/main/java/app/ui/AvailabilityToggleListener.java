/*
 * Saves one of two availability switches from the quick-settings panel and updates the panel to
 * match. When type is 0 it handles the auto-lap switch, and any other type handles the countdown
 * switch. Each branch saves the boolean, recolours its label from the stored value, then notifies
 * the panel's settingsBinding. In the countdown branch, when RideState has a selected device
 * address, it also shows a progress dialog, registers a local receiver for the write result and
 * then sends the external display setting.
 */
package app.ui;

import android.widget.TextView;

import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.dialog.ProgressDialogFragment;
import app.intent.Utils;
import app.trip2.ConnectionListener;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import app.trip2.SettingsStore;
import app.trip2.TripRepository;
import app.res.ResourceUtil;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.widget.ToggleCallback;

public final class AvailabilityToggleListener implements ToggleCallback {
    /**
     * Chooses the branch in onToggled: 0 is auto-lap and every other value is countdown.
     */
    public final int type;
    public final DeviceStatusView quickSettingsView;
    public final SettingsStore settings;

    public AvailabilityToggleListener(DeviceStatusView quickSettingsView, SettingsStore settings, int i) {
        this.type = i;
        this.quickSettingsView = quickSettingsView;
        this.settings = settings;
    }

    @Override
    public final void onToggled(boolean enabled) {
        switch (this.type) {
            case 0:
                Utils.saveBoolean(settings.prefs, "auto_lap_availability", enabled);
                DeviceStatusView qsview = quickSettingsView;
                SettingsStore sStore = SettingsStore.INSTANCE;
                TextView ttview = qsview.autoLapText;
                // The colour is read back from SettingsStore.INSTANCE, not taken from the enabled
                // argument. A missing key counts as false and gives gray.
                int rsrcId = sStore.prefs.getBoolean("auto_lap_availability", false) ? R.color.black :
                    R.color.gray;
                int color = ResourceUtil.getColor(qsview.getContext(), rsrcId);
                ttview.setTextColor(color);
                ((ConnectionListener) qsview.settingsBinding).onConnected();
                return;
            default:
                Utils.saveBoolean(this.settings.prefs, "countdown_availability", enabled);
                DeviceStatusView view = quickSettingsView;
                SettingsStore store = SettingsStore.INSTANCE;
                TextView countDownText = view.countdownText;
                int colorId = store.prefs.getBoolean("countdown_availability", false) ? R.color.black : R.color.gray;
                countDownText.setTextColor(ResourceUtil.getColor(view.getContext(), colorId));
                RideState state = RideState.INSTANCE;
                String deviceAddress = state.selectedAddress;
                // With no selected address there is no device to write to, so the binding gets
                // onDisconnected instead.
                if (deviceAddress != null) {
                    ExternalDisplaySetting setting = new DeviceSettings(deviceAddress, 2).buildExternalDisplaySetting();
                    LocalReceiverManager localReceiverManager = new LocalReceiverManager(view.getContext(), "Activity");
                    ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(0, view.getContext().getString(R.string.mes_saving_to_cc), null);
                    dialogFragment.setCancelable(false);
                    // The dialog cannot be cancelled and is shown before the receiver is
                    // registered. The receiver's MultiTaskHandler gets the dialog and the receiver
                    // manager, and the write is sent only after registerWithSystem.
                    dialogFragment.showNowIn(view.getContext(), view.settingsStore);
                    localReceiverManager.register("ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_WRITE", new MultiTaskHandler(view, dialogFragment, localReceiverManager, 13, false));
                    localReceiverManager.registerWithSystem();
                    ((TripRepository) view.settingsBinding).sendExternalDisplay(setting);
                } else {
                    ((ConnectionListener) view.settingsBinding).onDisconnected();
                }
                return;
        }
    }
}
