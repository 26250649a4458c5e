/*
 * Shows a non-cancelable progress dialog. With a message it is a LoadingDialog with a bar or
 * spinner and an optional button; without one it is a plain themed dialog with a fixed layout.
 * Callers create it with newInstance, show it under the tag from StringResolver.progressKey, find
 * it again with find, and push updates through setProgressValue. Every dismissal broadcasts
 * ACTION_PROGRESS_DIALOG_RESULT with index -1 if the button was pressed and 0 otherwise.
 */
package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.compat.LoadingDialog;
import ble.protocol.StringResolver;
import com.fenmeno.cycling.R;

import java.text.NumberFormat;

public class ProgressDialogFragment extends CallbackDialogFragment {

    /**
     * Set by DialogClickListener when the button is pressed, and reset in onCreateDialog.
     */
    public boolean completed;

    /**
     * Returns null when nothing is registered under the resolved tag; a fragment of another class
     * under that tag makes the cast fail.
     */
    public static final ProgressDialogFragment find(Context context, FragmentManagerDelegate manager) {
        String tag = StringResolver.resolve(context, StringResolver.progressKey);
        return (ProgressDialogFragment) manager.delegate.findFragmentByTag(tag);
    }

    public static final ProgressDialogFragment newInstance(int maxValue, String message, String button) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("button", button);
        args.putInt("max", maxValue);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing until the dialog exists. The cast expects the LoadingDialog variant, which is
     * only built when a non-null message was given.
     */
    public final void setProgressValue(int value, int pMax) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            LoadingDialog loadingDialog = (LoadingDialog) dialog;
            // pMax > 0 turns on the count and percent formats and sets a new maximum; for example,
            // value 3 with pMax 10 sets max 10 and progress 3. pMax < 0 clears both formats. pMax
            // 0 keeps the current maximum and formats and only moves the progress.
            if (pMax > 0) {
                loadingDialog.setProgressNumberFormat("%1d/%2d");
                loadingDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                loadingDialog.setMax(pMax);
            } else if (pMax < 0) {
                loadingDialog.setProgressNumberFormat(null);
                loadingDialog.setProgressPercentFormat(null);
            }
            loadingDialog.setProgress(value);
        }
    }

    /** Dismisses the progress dialog shown in manager, if there is one. */
    public final void dismissIn(Context context, FragmentManagerDelegate manager) {
        androidx.media.a_2.i(manager, StringResolver.resolve(context, StringResolver.progressKey));
    }

    public final void showNowIn(Context context, FragmentManagerDelegate manager) {
        String tag = StringResolver.progressKey;
        androidx.media.a_2.i(manager, StringResolver.resolve(context, tag));
        androidx.media.a_2.Q(this, manager, StringResolver.resolve(context, tag));
    }

    @Override
    final public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        String button = args.getString("button");
        int maxValue = args.getInt("max");
        Dialog dialog;

        // Cleared on each creation so that a completed flag can't carry over into a rebuilt
        // dialog.
        completed = false;
        getActivity();
        this.toString();

        if (message != null) {
            LoadingDialog loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setMessage(message);
            int progressStyle;
            // Any non-zero max gives a bar, even a negative one; 0 gives a spinner.
            if (maxValue != 0) {
                progressStyle = ProgressDialog.STYLE_HORIZONTAL;
            } else {
                progressStyle = ProgressDialog.STYLE_SPINNER;
            }
            loadingDialog.setProgressStyle(progressStyle);
            if (maxValue > 0) {
                loadingDialog.setMax(maxValue);
            } else if (maxValue < 0) {
                loadingDialog.setProgressNumberFormat(null);
                loadingDialog.setProgressPercentFormat(null);
            }
            // The dialog is not cancelable, so the back key doesn't close it.
            loadingDialog.setCancelable(false);
            if (button != null) {
                // The button sits in the negative slot; its listener sets completed, which turns
                // the dismissal result into -1.
                loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button, new DialogClickListener(this, 1));
            }
            dialog = loadingDialog;

        } else {
            // This variant has no button, so its dismissal reports 0 as long as completed stays
            // false.
            Dialog d = new Dialog(getActivity(), R.style.Theme_CustomProgressDialog);
            d.setContentView(R.layout.progress_dialog);
            d.setCancelable(false);
            dialog = d;
        }
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        getActivity();
        this.toString();
        Intent intent = new Intent("ACTION_PROGRESS_DIALOG_RESULT");
        // Unlike the other dialogs here, this one sends its result on every dismissal, not only
        // when confirmed is false.
        intent.putExtra("index", completed ? -1 : 0);
        AndroidCompatHelper.getLocalBroadcaster(getActivity()).sendBroadcast(intent);
    }
}
