/*
 * Shows a text-entry alert built from the arguments message, button1, button2, inputType and text.
 * The keyboard is raised in two ways: ShowKeyboardListener asks for it when the dialog shows, and
 * onResume sets the window's soft input mode each time the fragment resumes. onDismiss broadcasts
 * a cancel result unless confirmed was set before the dismissal.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import app.alert.AlertDialogBuilder;
import app.alert.controller.AlertParams;
import app.broadcast.AndroidCompatHelper;

public class EditTextDialogFragment extends CallbackDialogFragment {

    /**
     * If this is still false at dismissal, onDismiss broadcasts status cancel.
     */
    public boolean confirmed;

    @Override
    final public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        String button1 = args.getString("button1");
        String button2 = args.getString("button2");
        int inputType = args.getInt("inputType");
        String text = args.getString("text");
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        AlertParams alertParams = (AlertParams) builder.params;
        alertParams.message = message;
        EditText input = new EditText(getActivity());
        // A null text leaves the field empty.
        if (text != null) {
            input.setText(text);
        }
        input.requestFocus();
        input.setInputType(inputType);
        alertParams.view = input;
        // The name is fully qualified to pick the listener from app.crash rather than the
        // same-named class in this package; it is given both this fragment and the input field.
        app.crash.DialogClickListener listener = new app.crash.DialogClickListener(this, input, 1);
        alertParams.positiveButtonText = button1;
        alertParams.positiveButtonListener = listener;
        // With no negative listener, confirmed stays false, so a dismissal through that button is
        // reported as cancel.
        builder.setNegativeButton(button2, null);
        Dialog dialog = builder.buildDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new ShowKeyboardListener(this, input));
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (!confirmed) {
            Intent intent = new Intent("ACTION_EDITTEXT_DIALOG_RESULT");
            intent.putExtra("status", "cancel");
            AndroidCompatHelper.getLocalBroadcaster(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    final public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // The window mode is reapplied on every resume, so the keyboard comes back after the
        // fragment returns to the foreground.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
