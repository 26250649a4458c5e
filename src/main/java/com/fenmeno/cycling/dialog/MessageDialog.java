package com.fenmeno.cycling.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.StringResources;

/**
 * A message with an OK button, for the older views, which hold the platform FragmentManager.
 */
public class MessageDialog extends DialogFragment {

    private static final String TAG = MessageDialog.class.getSimpleName();

    public static MessageDialog create(String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A message already shown under the same tag is replaced, so only the latest one is on screen.
     */
    public final void show(Context context, FragmentManager fragmentManager) {
        String tag = StringResources.get(context, TAG);
        Fragment shown = fragmentManager.findFragmentByTag(tag);
        if (shown != null) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
        show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
