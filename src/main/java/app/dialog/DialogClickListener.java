/*
 * Handles a dialog button for two fragment types, chosen by i. With 0 it broadcasts the item
 * picker's ok result and sets confirmed; with any other value it marks a progress dialog as
 * completed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import app.broadcast.AndroidCompatHelper;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int i;
    public final CallbackDialogFragment target;

    public DialogClickListener(CallbackDialogFragment fragment, int i) {
        this.i = i;
        this.target = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cast in each branch needs target to be the matching subclass:
        // ItemPickerDialogFragment creates this listener with 0 and ProgressDialogFragment with 1.
        switch (i) {
        case 0: {
            ItemPickerDialogFragment fragment = (ItemPickerDialogFragment) target;

            Intent intent = new Intent("ACTION_ITEM_PICKER_DIALOG_RESULT");
            intent.putExtra("status", "ok");
            intent.putExtra("number", fragment.number);
            AndroidCompatHelper.getLocalBroadcaster(fragment.getActivity()).sendBroadcast(intent);
            // Setting confirmed keeps the fragment's onDismiss from also broadcasting a cancel
            // result when the dialog closes after this click.
            fragment.confirmed = true;

            break;
        }
        default:
            ((ProgressDialogFragment) target).completed = true;
        }
    }
}
