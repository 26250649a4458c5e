/*
 * Handles clicks on an account flipper page: mode 0 navigates back, mode 1 reloads the data, and
 * any other mode asks for confirmation before deleting the account.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.broadcast.DispatchHandler;
import app.core2.LocalReceiverManager;
import app.dialog.SimpleDialogFragment;
import com.fenmeno.cycling.R;

//------------------------------------------------------------------------------------------------------------------------
//Event Listener
//------------------------------------------------------------------------------------------------------------------------
public final class SettingsClickListener implements View.OnClickListener {

    public final int mode;
    /** owner */
    public final AccountFlipper owner;

    public SettingsClickListener(AccountFlipper owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        switch (mode) {
            case 0: {
                owner.navigateBack();
                return;
            }
            case 1: {
                owner.loadData();
                return;
            }
        }
        // Reached for every mode except 0 and 1. The dialog-result receiver is registered with
        // code 12 before the dialog appears, so a Delete or Cancel answer has a listener; the
        // dialog is shown through the owner's navigator.
        final AccountFlipper owner = this.owner;
        final Context context = owner.getContext();
        LocalReceiverManager localReceiver = new LocalReceiverManager(context, "Activity");
        localReceiver.register("ACTION_SIMPLE_DIALOG_RESULT", new DispatchHandler(owner, localReceiver, 12));
        localReceiver.registerWithSystem();

        final String string = owner.getContext().getString(R.string.mes_account_delete_alert);
        final String string2 = owner.getContext().getString(R.string.dialog_delete);
        final String string3 = owner.getContext().getString(R.string.dialog_cancel);
        SimpleDialogFragment.newInstance(string, string2, string3).showNowIn(owner.getContext(), owner.navigator);
    }
}
