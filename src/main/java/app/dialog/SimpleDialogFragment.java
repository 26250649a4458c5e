/*
 * Shows a message with one or two buttons and reports the outcome by broadcasting
 * ACTION_SIMPLE_DIALOG_RESULT: index 0 for button1, 1 for button2, and -1 for a dismissal without
 * a button. Each dialog takes its number from the static count shown, and the -1 result also
 * carries that number. sendResult sets confirmed after a button press, which keeps onDismiss from
 * sending the -1.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.alert.AlertDialogBuilder;
import app.alert.controller.AlertParams;
import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.intent.Utils;
import ble.protocol.StringResolver;

public class SimpleDialogFragment extends CallbackDialogFragment {

    public boolean confirmed;

    /**
     * The dialogs shown so far, and this one's number among them. Its -1 carries the number under
     * "shown": a receiver registered after it was shown (LocalReceiverManager.dialogsShown), such as
     * the one of a dialog that replaces it, does not take it.
     */
    public static int shown;
    public int number;

    /**
     * Called by SimpleDialogClickListener with 0 or 1. The broadcast goes out first, and then
     * confirmed is set, the flag onDismiss checks.
     */
    public static void sendResult(SimpleDialogFragment target, int index) {
        Intent intent = new Intent("ACTION_SIMPLE_DIALOG_RESULT");
        intent.putExtra("index", index);
        AndroidCompatHelper.getLocalBroadcaster(target.getActivity()).sendBroadcast(intent);
        target.confirmed = true;
    }

    /**
     * Returns null when no fragment is registered under the resolved simple tag.
     */
    public static final SimpleDialogFragment find(Context context, FragmentManagerDelegate manager) {
        String tag = StringResolver.resolve(context, StringResolver.simpleKey);
        return (SimpleDialogFragment) manager.delegate.findFragmentByTag(tag);
    }

    /**
     * A null button2 produces a single-button dialog.
     */
    public static final SimpleDialogFragment newInstance(String message, String button1, String button2) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("button1", button1);
        args.putString("button2", button2);
        fragment.setArguments(args);
        return fragment;
    }

    public final void dismissIn(Context context, FragmentManagerDelegate manager) {
        androidx.media.a_2.i(manager, StringResolver.resolve(context, StringResolver.simpleKey));
    }

    public final void showNowIn(Context context, FragmentManagerDelegate manager) {
        String tag = StringResolver.simpleKey;
        androidx.media.a_2.i(manager, StringResolver.resolve(context, tag));
        androidx.media.a_2.Q(this, manager, StringResolver.resolve(context, tag));
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Pre-increment: with shown at 2, this dialog takes 3 and shown becomes 3. A dialog
        // rebuilt through onCreateDialog takes a new number.
        number = ++shown;
        Bundle args = getArguments();
        String message = args.getString("message");
        String button1 = args.getString("button1");
        String button2 = args.getString("button2");
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        AlertParams alertParams = (AlertParams) builder.params;
        alertParams.message = message;
        // With two buttons, button2 sits in the negative slot and button1 in the positive one;
        // listener indexes 0 and 1 map to results 1 and 0.
        if (button2 != null) {
            builder.setNegativeButton(button2, new SimpleDialogClickListener(this, 0));
            SimpleDialogClickListener listener = new SimpleDialogClickListener(this, 1);
            alertParams.positiveButtonText = button1;
            alertParams.positiveButtonListener = listener;
        } else {
            // With one button, button1 goes in the negative slot, and its listener index 2 reports
            // 0, the same as button1 in the two-button case.
            builder.setNegativeButton(button1, new SimpleDialogClickListener(this, 2));
        }
        Dialog dialog = builder.buildDialog();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a dismissal without a button press gets here. The intent is built from -1, the
        // action and the key index, and then gets this dialog's number under shown.
        if (!confirmed) {
            Intent intent = Utils.createIntentWithExtra(-1, "ACTION_SIMPLE_DIALOG_RESULT", "index");
            intent.putExtra("shown", number);
            AndroidCompatHelper.getLocalBroadcaster(getActivity()).sendBroadcast(intent);
        }
    }
}
