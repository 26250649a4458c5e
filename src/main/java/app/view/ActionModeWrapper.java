package app.view;

import android.content.Context;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportActionModeWrapper;

/**
 * A platform ActionMode over a support ActionMode; actionMode is the support mode it wraps.
 */
public class ActionModeWrapper extends SupportActionModeWrapper {
    public final ActionMode actionMode;

    public ActionModeWrapper(Context context, ActionMode actionMode) {
        super(context, actionMode);
        this.actionMode = actionMode;
    }
}
