/*
 * Click handler for the AvrPowerTimeView buttons, choosing its action by mode. Mode 0 goes back to
 * the previous page, mode 1 opens the next page for the device, and any other mode opens a seconds
 * number picker for the custom time.
 */
package app.ui;

import android.view.View;

import app.broadcast.DispatchHandler;
import app.core2.ViewUtils;
import app.core2.LocalReceiverManager;
import app.dialog.NumberPickerDialogFragment;
import app.trip.CommandDispatcher;

import com.fenmeno.cycling.R;

public final class SettingClickListener implements View.OnClickListener {
    public final int mode;
    public final AvrPowerTimeView owner;

    public SettingClickListener(AvrPowerTimeView avrPowerTimeView, int mode) {
        this.mode = mode;
        this.owner = avrPowerTimeView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.owner.getClass();
                // Passes Boolean true as the page payload when moving back.
                PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), Boolean.valueOf(true), true, false, false);
                return;
            case 1:
                AvrPowerTimeView avrPowerTimeView = this.owner;
                // The next page receives the owner's device and a CommandDispatcher bound to the
                // owner.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(avrPowerTimeView), false, avrPowerTimeView.target, new CommandDispatcher(avrPowerTimeView, 21));
                return;
            default:
                AvrPowerTimeView avrPowerTimeView2 = this.owner;
                // The result receiver is registered with the system before the dialog is shown, so
                // a result the dialog sends can reach DispatchHandler.
                LocalReceiverManager resultRegistry = new LocalReceiverManager(avrPowerTimeView2.getContext(), "Activity");
                resultRegistry.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new DispatchHandler(avrPowerTimeView2, resultRegistry, 19));
                resultRegistry.registerWithSystem();
                String string = avrPowerTimeView2.getContext().getString(R.string.dialog_done);
                String string2 = avrPowerTimeView2.getContext().getString(R.string.dialog_cancel);
                String string3 = avrPowerTimeView2.getContext().getString(R.string.sec);
                // The picker starts at the current custom time, so this path needs avrPowerConfig
                // set by refresh().
                NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N0_999, avrPowerTimeView2.avrPowerConfig.getCustomAvrPowerTime(), null, string, string2, string3).showIn(avrPowerTimeView2.getContext(), avrPowerTimeView2.pageHandler);
                return;
        }
    }
}
