package app.input;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.ui.DestinationPlanView;

/**
 * Search field actions; kind 1 is the destination search. A hardware Enter searches when it is
 * released (its press is consumed too), and so does the keyboard's search action. Other actions
 * are left to the default handling.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final DestinationPlanView owner;
    public final int kind;

    public EditorActionListener(DestinationPlanView owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                DestinationPlanView.searchIfConnected(this.owner);
            }
            return true;
        }
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            DestinationPlanView.searchIfConnected(this.owner);
            return true;
        }
        return false;
    }
}
