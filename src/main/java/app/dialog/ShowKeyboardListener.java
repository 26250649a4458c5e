/*
 * Opens the soft keyboard for an EditTextDialogFragment's input field once its dialog is shown,
 * after the fragment has requested focus for that field.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class ShowKeyboardListener implements DialogInterface.OnShowListener {

    public final EditTextDialogFragment fragment;
    public final EditText input;

    public ShowKeyboardListener(EditTextDialogFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        final InputMethodManager keyboard = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // This runs on every show of the dialog, with no flags passed.
        keyboard.showSoftInput(input, 0);
    }
}
