/*
 * Receives the result of a simple dialog opened for a DestinationEditView and acts on the button
 * index in the intent's "index" extra, which defaults to -1 when the extra is absent.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;

public final class DialogResultReceiver2 implements ReceiverCallback {

    public final LocalReceiverManager dialog;
    public final DestinationEditView owner;
    public final int index;

    public DialogResultReceiver2(DestinationEditView owner, LocalReceiverManager owner2, int units) {
        index = units;
        this.owner = owner;
        dialog = owner2;
    }

    @Override
    public final void onReceive(Context activity, Intent intent) {
        switch (index) {
            case 0:
                // Delete confirmation: only button 0 hides every row, refreshes the labels,
                // applies the changes and saves. The manager is unregistered for any answer.
                int code = intent.getIntExtra("index", -1);
                if (code == 0) {
                    for (int i3 = 0; i3 < owner.rowViews.size(); i3 += 1) {
                        owner.hideRow(i3);
                    }
                    owner.refreshLabels();
                    owner.applyChanges();

                    owner.save();
                }
                dialog.unregisterFromSystem();
                break;
            default:
                // Update prompt: it unregisters first, applies changes only for button 0, and
                // saves in every case, so declining still saves but without the changes.
                code = intent.getIntExtra("index", -1);
                dialog.unregisterFromSystem();
                if (code == 0) {
                    owner.applyChanges();
                }
                owner.save();
                break;
        }
    }
}
