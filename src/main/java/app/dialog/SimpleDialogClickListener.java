/*
 * Sends a SimpleDialogFragment's button result, mapping the listener's i to the broadcast index.
 */
package app.dialog;

import android.content.DialogInterface;

public final class SimpleDialogClickListener implements DialogInterface.OnClickListener {

    public final int i;
    public final SimpleDialogFragment target;

    public SimpleDialogClickListener(SimpleDialogFragment fragment, int i) {
        this.i = i;
        this.target = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // i 0 is button2 of a two-button dialog and gives 1; i 1 and the single-button i 2 give 0,
        // so index 0 stands for button1 in both layouts.
        switch (i) {
        case 0:
            SimpleDialogFragment.sendResult(target, 1);

            break;
        case 1:
            SimpleDialogFragment.sendResult(target, 0);

            break;
        default:
            SimpleDialogFragment.sendResult(target, 0);
        }
    }
}
