/*
 * Base for the result dialogs in this package: when created and again when dismissed, it hands a
 * new ServiceCallback to the shared static binding, if one is set. It passes true on creation and
 * false on dismissal.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import app.broadcast.ServiceBinding;
import app.compat.BaseFragmentActivity;
import app.cycling.callback.ServiceCallback;

public class CallbackDialogFragment extends BaseFragmentActivity {

    /**
     * This field is static, so every dialog shares it, and while it is null neither callback is
     * sent.
     */
    public static ServiceBinding resultListener;

    public boolean resultSent;

    @Override
    final public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (resultListener != null) {
            resultListener.runWhenBound(new ServiceCallback(true, 1));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (resultListener != null) {
            resultListener.runWhenBound(new ServiceCallback(false, 1));
        }
    }
}
