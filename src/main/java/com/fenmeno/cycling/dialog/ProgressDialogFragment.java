package com.fenmeno.cycling.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenmeno.cycling.constant.StringResources;

/**
 * A spinner with a message, for the older views, which hold the platform FragmentManager. With a
 * button text it gets a button that closes it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    public static ProgressDialogFragment create(String message, String button) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("button", button);
        dialog.setArguments(args);
        return dialog;
    }

    /** Closes the progress dialog shown in fragmentManager, if there is one. */
    public static void dismiss(Context context, FragmentManager fragmentManager) {
        Fragment shown = fragmentManager.findFragmentByTag(StringResources.get(context, TAG));
        if (shown != null) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
    }

    public final void show(Context context, FragmentManager fragmentManager) {
        show(fragmentManager, StringResources.get(context, TAG));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getArguments().getString("message"));
        String button = getArguments().getString("button");
        if (button != null) {
            // A null listener: the button only closes the dialog.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, button, (DialogInterface.OnClickListener) null);
        }
        return dialog;
    }
}
