/*
 * Reacts to edits in a DestinationView field. After each change, type 0 re-checks the add button
 * and any other type sets the view's busy flag. The before and on-change hooks do nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class SettingTextWatcher implements TextWatcher {
    public final int type;
    public final DestinationView mailAccountView;

    public SettingTextWatcher(DestinationView mailAccountView, int i) {
        this.type = i;
        this.mailAccountView = mailAccountView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.type) {
            case 0:
                this.mailAccountView.updateAddButton();
                break;
            default:
                // This flag is set to true here and is never set back to false in this class.
                this.mailAccountView.busy = true;
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
