package app.input;

import android.view.View;

import app.broadcast.AndroidCompatHelper;
import app.ui.DestinationView;

/**
 * Focus changes of an input field; kind 1 is the mail address of DestinationView: when the field
 * loses focus the keyboard is hidden.
 */
public final class FocusListener implements View.OnFocusChangeListener {
    public final DestinationView owner;
    public final int kind;

    public FocusListener(DestinationView owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            AndroidCompatHelper.hideKeyboard(this.owner.getContext(), view.getWindowToken());
        }
    }
}
