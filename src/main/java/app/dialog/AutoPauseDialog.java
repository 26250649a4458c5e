package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import app.compat.FragmentManagerDelegate;
import ble.protocol.StringResolver;
import com.fenmeno.cycling.R;

/**
 * Bare waiting dialog (the progress_dialog layout, no text or button) that a page shows while a
 * command or load runs and dismisses when the result comes. It has its own tag, so it can be shown
 * beside a ProgressDialogFragment.
 */
public class AutoPauseDialog extends CallbackDialogFragment {

    public static final String KEY = "auto_pause_dialog";

    public static final AutoPauseDialog find(Context context, FragmentManagerDelegate manager) {
        return (AutoPauseDialog) manager.delegate.findFragmentByTag(StringResolver.resolve(context, KEY));
    }

    /** Replaces any waiting dialog shown in manager with this one, at once. */
    public final void show(Context context, FragmentManagerDelegate manager) {
        androidx.media.a_2.i(manager, StringResolver.resolve(context, KEY));
        androidx.media.a_2.Q(this, manager, StringResolver.resolve(context, KEY));
    }

    /** Dismisses the waiting dialog shown in manager, if there is one. */
    public final void dismiss(Context context, FragmentManagerDelegate manager) {
        androidx.media.a_2.i(manager, StringResolver.resolve(context, KEY));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_CustomProgressDialog);
        dialog.setContentView(R.layout.progress_dialog);
        return dialog;
    }
}
