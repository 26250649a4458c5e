/*
 * Handles the buttons of ScreenSwapView. Kind 0 compares the edited screen set with the current
 * one. If they differ and the same set id is still selected in DeviceSettings, it saves the set
 * and then uses the device's ride state flags to show an error dialog, write a rebuilt screen
 * setting, or go back. Any other kind asks the user to confirm a reset of the screen settings; the
 * answer arrives as a local broadcast handled by DispatchHandler kind 25.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ScreenSetting;
import app.broadcast.DispatchHandler;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.SimpleDialogFragment;
import app.sensor.Channel;
import app.trip2.DeviceSettings;
import app.trip2.RideState;
import ble.protocol.TypeFlags;

public final class ButtonClickListener3 implements View.OnClickListener {
    public final int kind;
    public final ScreenSwapView owner;

    public ButtonClickListener3(ScreenSwapView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View item) {
        switch(this.kind) {
            case 0: {
                DeviceSettings settings = this.owner.screenController;
                ScreenSetting swapping = this.owner.swapSet;
                ScreenSetting current = this.owner.currentSet;
                // The loop walks swapSet items by index and reads the same index of currentSet, so
                // currentSet needs at least as many items.
                int i = 0;
                while(true) {
                    Channel[] items = swapping.items;
                    if(i >= items.length) {
                        break;
                    }
                    // Equal entries just advance; if all match, the loop ends at the length check
                    // and the page goes back without saving.
                    if(MultiTaskHandler.sameEntries(items[i], current.items[i])) {
                        ++i;
                        continue;
                    }
                    // the first changed entry decides; it is only saved while the same set is still selected
                    if(this.owner.screenSetId == settings.getScreenSetId()) {
                        this.owner.screenController.saveScreenSetting(this.owner.swapSet, this.owner.screenSetId);
                        DeviceSettings deviceController = this.owner.screenController;
                        // For a known device type that is not selected, the running bit is added,
                        // so for example flags with neither SELECTED nor RUNNING become RUNNING.
                        int flags = RideState.INSTANCE.computeFlags(deviceController.deviceId);
                        if(TypeFlags.isKnownType(deviceController.getDeviceType()) && (RideState.FLAG_SELECTED & flags) == 0) {
                            flags |= RideState.FLAG_RUNNING;
                        }

                        // When the device is not active, only the running bit leads to the error
                        // dialog (with true); otherwise control falls through to going back.
                        if((flags & RideState.FLAG_NOT_ACTIVE) != 0) {
                            if((flags & RideState.FLAG_RUNNING) != 0) {
                                DialogResultHandler handler = new DialogResultHandler(this.owner, 1);
                                this.owner.screenProvider.showSetError(true, handler);
                                return;
                            }
                        } else {
                            // Selected takes priority over running: the device gets the
                            // five-screen setting and DialogResultHandler kind 2 handles what
                            // follows. Each return here leaves navigation to the dialog callbacks.
                            if((flags & RideState.FLAG_SELECTED) != 0) {
                                ScreenSetting scrsetting = this.owner.screenController.buildFiveScreenSetting();
                                DialogResultHandler handler = new DialogResultHandler(this.owner, 2);
                                this.owner.screenProvider.writeScreenSetting(scrsetting, handler);
                                return;
                            }
                            if((flags & RideState.FLAG_RUNNING) != 0) {
                                DialogResultHandler handler = new DialogResultHandler(this.owner, 1);
                                this.owner.screenProvider.showSetError(false, handler);
                                return;
                            }
                        }
                    }
                    // Reached at the first differing entry when no dialog was shown, either after
                    // saving or because the selected set id changed, so the page goes back.
                    break;
                }
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, true, false, false);
                return;
            }
            default:
                LocalReceiverManager localBroadcastReceiver = new LocalReceiverManager(this.owner.getContext(), "Activity");
                // The result receiver is registered before the dialog is shown, so it is in place
                // when the OK or cancel result is broadcast.
                localBroadcastReceiver.register("ACTION_SIMPLE_DIALOG_RESULT", new DispatchHandler(this.owner, localBroadcastReceiver, 25));
                localBroadcastReceiver.registerWithSystem();
                SimpleDialogFragment dlg = SimpleDialogFragment.newInstance(this.owner.getContext().getString(R.string.mes_reset_screen_settings_alert), this.owner.getContext().getString(R.string.dialog_ok), this.owner.getContext().getString(R.string.dialog_cancel));
                dlg.showNowIn(this.owner.getContext(), this.owner.clearListeners);
                break;
        }
    }
}
