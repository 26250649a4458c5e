/*
 * ProgressDialog subclass that only passes the context to its parent constructor.
 */
package app.compat;

import android.app.ProgressDialog;
import android.content.Context;

public final class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }
}
