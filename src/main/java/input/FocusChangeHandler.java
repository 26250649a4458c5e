package input;

import android.content.Context;
import android.view.View;

import app.broadcast.AndroidCompatHelper;

/**
 * Focus changes of a text field (kind 2 is the title field of TitleEditView): when the field loses
 * focus the keyboard is hidden.
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final Context context;
    public final int kind;

    public FocusChangeHandler(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            AndroidCompatHelper.hideKeyboard(this.context, view.getWindowToken());
        }
    }
}
