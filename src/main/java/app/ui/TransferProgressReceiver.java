/*
 * Handles local broadcasts about a firmware transfer, in one of two modes fixed by the constructor
 * used. Kind 0 acts only on a negative index: it reports the device state, registers for the
 * simple dialog result, and shows a cancel confirmation dialog. Kind 1 either stops on the stop
 * flag or updates the open progress dialog's text and progress. lastMessage holds the last text
 * written, so the dialog text is rewritten only when it changes.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.R;
import app.compat.FragmentManagerDelegate;
import app.compat.LoadingDialog;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;

public final class TransferProgressReceiver implements ReceiverCallback {
    public final DeviceListener callback;
    public final int kind;
    public final FragmentManagerDelegate controller;
    public String lastMessage;

    public TransferProgressReceiver(FragmentManagerDelegate controller, String lastMessage, DeviceListener callback) {
        this.kind = 0;
        this.controller = controller;
        this.lastMessage = lastMessage;
        this.callback = callback;
    }

    public TransferProgressReceiver(DeviceListener callback, String lastMessage, FragmentManagerDelegate controller) {
        this.kind = 1;
        this.callback = callback;
        this.controller = controller;
        // Starts empty, so the first non-empty progress message is always written to the dialog.
        this.lastMessage = "";
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        LocalReceiverManager manager = null;
        switch(this.kind) {
            case 0: {
                // A missing index defaults to 0, which is not negative, so such intents do nothing
                // in this mode.
                if(intent.getIntExtra("index", 0) < 0) {
                    this.callback.onDeviceState(this.lastMessage, true);
                    MultiRoleHelper dispatchHandler = new MultiRoleHelper(this.callback, this.lastMessage, context, this.controller, 25);
                    manager = new LocalReceiverManager(context, "Activity");
                    // The answer is routed to ActionHost kind 9 wrapping MultiRoleHelper kind 25;
                    // registering before the dialog is shown keeps the receiver ready for it.
                    manager.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost(dispatchHandler, manager, 9));
                    manager.registerWithSystem();

                    String listener = context.getString(R.string.mes_firmware_transfer_cancel);
                    String s = context.getString(R.string.dialog_ok);
                    String s2 = context.getString(R.string.dialog_continue);
                    SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(listener, s, s2);
                    // The dialog offers OK and Continue as its two buttons.
                    dialog.showNowIn(context, this.controller);
                }

                return;
            }
            default: {
                int total = intent.getIntExtra("total", 0);
                int index = intent.getIntExtra("index", 0);
                int part = intent.getIntExtra("part", 0);
                intent.getStringExtra("detail");
                intent.getIntExtra("batteryLevel", -1);
                intent.getIntExtra("retry", 0);
                boolean stop = intent.getBooleanExtra("stop", false);
                if(stop) {
                    this.callback.onStop();
                } else {
                    // When no progress dialog is found, the broadcast changes nothing.
                    ProgressDialogFragment dlg = ProgressDialogFragment.find(context, this.controller);
                    if(dlg != null) {
                        String msg = context.getString(R.string.mes_transferring_firmware);
                        if(part > 0) {
                            // Example: part 1 appends a new line and "1/2"; part 0 or a missing
                            // part adds nothing.
                            msg = msg + "\n" + part + "/2";
                        }

                        // Comparing with lastMessage avoids setting identical text on every
                        // progress tick.
                        if(!msg.equals(this.lastMessage)) {
                            ((LoadingDialog) dlg.getDialog()).setMessage(msg);
                            this.lastMessage = msg;
                        }

                        // Progress updates on every broadcast even when the text is unchanged;
                        // missing extras give 0 of 0.
                        dlg.setProgressValue(index, total);
                    }
                }
            }
        }
    }
}
