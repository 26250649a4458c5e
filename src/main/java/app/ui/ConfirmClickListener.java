/*
 * Click handler for AvrPowerView. Action 0 returns to the previous page; any other action opens a
 * seconds number picker seeded with the host's current custom value.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;

import app.broadcast.DispatchHandler;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.dialog.NumberPickerDialogFragment;

public final class ConfirmClickListener
    implements View.OnClickListener
{
    public final AvrPowerView host;
    public final int action;
    public ConfirmClickListener(AvrPowerView objFlagPack, int n) {
        action = n;
        host = objFlagPack;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
        default:
        case 1:
            // The receiver for the picker result is registered before the dialog is shown, so the
            // chosen number is delivered to DispatchHandler code 20 on the host.
            LocalReceiverManager cb = new LocalReceiverManager(host.getContext(), "Activity");
            cb.register("ACTION_NUMBER_PICKER_DIALOG_RESULT", new DispatchHandler(host, cb, 20));
            cb.registerWithSystem();
            String done = host.getContext().getString(R.string.dialog_done);
            String cancel = host.getContext().getString(R.string.dialog_cancel);
            String message = host.getContext().getString(R.string.sec);
            // Uses the N0_999 picker type, seeded with host.counter's custom time, with the done
            // and cancel labels and the seconds string.
            NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(NumberPickerDialogFragment.PickerType.N0_999, host.counter.getCustomAvrPowerTime(), null, done, cancel, message);
            dialog.showIn(host.getContext(), host.state);
            break;

        case 0:
            PageTransitions.showPreviousPage(
                    ViewUtils.getParentFlipper(host),
                    null,
                    false,
                    false,
                    false
            );
    }
    }
}
