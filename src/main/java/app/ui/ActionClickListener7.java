/*
 * Handles clicks for a DestinationEditView and picks its action by the index fixed at
 * construction. Index 0 saves the destination: it applies pending changes first or, for a Point
 * target with changes, asks through a dialog. Any index other than 0 or 1 asks the user to confirm
 * deletion. Both dialogs report back through a LocalReceiverManager that routes
 * ACTION_SIMPLE_DIALOG_RESULT to a DialogResultReceiver2. That receiver is registered with the
 * system before the dialog is shown so that its result is not missed.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;

import app.core2.LocalReceiverManager;
import app.dialog.SimpleDialogFragment;

public final class ActionClickListener7 implements View.OnClickListener {

    public final DestinationEditView owner;
    public final int index;

    public ActionClickListener7(DestinationEditView owner, int units) {
        index = units;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch(index) {
            case 0:
                // For a Point target with changes, a dialog decides the outcome. Receiver
                // kind 1 applies changes only for button 0, and then saves either way.
                if (owner.targetType == HistoryMode.Point) {
                    if (owner.hasChanges()) {
                        // A new manager is created on each click, and the receiver unregisters it
                        // once the result arrives.
                        final LocalReceiverManager dialog = new LocalReceiverManager(owner.getContext(), "Activity");
                        dialog.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver2(owner, dialog, 1));
                        dialog.registerWithSystem();

                        final SimpleDialogFragment dialog2 = SimpleDialogFragment.newInstance(owner.getContext().getString(R.string.mes_update_goal), owner.getContext().getString(R.string.dialog_update2), owner.getContext().getString(R.string.dialog_later));
                        dialog2.showNowIn(owner.getContext(), owner.lifecycleOwner);
                    } else {
                        owner.save();
                    }
                } else {
                    // Targets other than Point skip the dialog: their changes are applied directly
                    // and then saved.
                    if (owner.hasChanges()) {
                        owner.applyChanges();
                    }

                    owner.save();
                }
                break;
            case 1:
                owner.getContext();
                int touchX = owner.touchX;
                int touchY = owner.touchY;
                view.getWidth();
                int touchX2 = owner.touchX;
                break;
            default:
                final LocalReceiverManager dialog = new LocalReceiverManager(owner.getContext(), "Activity");
                // Receiver kind 0 handles the delete answer. Button 0 hides every row, refreshes
                // the labels, applies the changes and saves; any other answer only unregisters.
                dialog.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver2(owner, dialog, 0));
                dialog.registerWithSystem();

                final SimpleDialogFragment dialog2 = SimpleDialogFragment.newInstance(owner.getContext().getString(R.string.mes_activity_delete_alert), owner.getContext().getString(R.string.dialog_ok), owner.getContext().getString(R.string.dialog_cancel));
                dialog2.showNowIn(owner.getContext(), owner.lifecycleOwner);
                break;
        }
    }
}
