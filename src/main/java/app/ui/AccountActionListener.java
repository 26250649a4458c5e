/*
 * Handles the account button in the account settings view according to the view's current mode. In
 * Add mode it reads both text fields, shows a progress dialog and starts an AccountAuthLoader that
 * is handed the credentials, the view's loader manager and that dialog. In Delete mode it
 * registers a local receiver for the simple-dialog result, which dispatches to the view with code
 * 11, and then shows a delete confirmation. Any other mode does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import app.broadcast.DispatchHandler;
import app.compat.LoaderManagerDelegate;
import app.core2.LocalReceiverManager;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import com.fenmeno.cycling.R;

// Handles the account add/delete button click
public final class AccountActionListener implements View.OnClickListener {
    /**
     * Supplies the mode, the context, the navigator used to show dialogs and the loader manager
     * bridge.
     */
    public final AccountSettingView owner;
    public final EditText usernameField;
    public final EditText passwordField;

    public AccountActionListener(AccountSettingView owner, EditText usernameField, EditText passwordField) {
        this.owner = owner;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(View v) {
        AccountSettingView view = this.owner;
        ListAction mode = view.mode;
        String username;
        String password;
        if (mode == ListAction.Add) {
            username = usernameField.getText().toString();
            password = passwordField.getText().toString();
            // If either field is empty the click does nothing, and no dialog or loader is started.
            if (!username.isEmpty() && !password.isEmpty()) {
                String message = view.getContext().getString(R.string.mes_authenticating);
                ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, message, null);
                // The dialog cannot be dismissed by the user, and the same instance is passed to
                // the loader below.
                dialog.setCancelable(false);
                dialog.showNowIn(view.getContext(), view.navigator);
                LoaderManagerDelegate loaderManager = view.settings.bridge;
                AccountAuthLoader loader = new AccountAuthLoader(this, view.getContext(), username, password, loaderManager, dialog);
                // Every authentication request uses loader id 0 with no arguments, because the
                // credentials travel inside the loader object.
                loaderManager.restartLoader(0, null, loader);
                return;
            }
            return;
        }
        if (mode == ListAction.Delete) {
            // A new receiver manager is created and registered on each delete click, before the
            // dialog is shown, so the dialog's result broadcast has a listener.
            LocalReceiverManager receiverManager = new LocalReceiverManager(view.getContext(), "Activity");
            receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new DispatchHandler(view, receiverManager, 11));
            receiverManager.registerWithSystem();
            String alertText = view.getContext().getString(R.string.mes_account_delete_alert);
            String positive = view.getContext().getString(R.string.dialog_delete);
            String negative = view.getContext().getString(R.string.dialog_cancel);
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(alertText, positive, negative);
            dialog.showNowIn(view.getContext(), view.navigator);
        }
    }
}
