/*
 * Handles clicks for the backup/restore screen's buttons, choosing its behaviour by the action
 * code fixed at construction. Code 0 starts a sync on the screen, code 1 asks the user to confirm
 * a backup, and any other code asks the user to confirm a restore. For the two confirmations it
 * first registers a receiver for the dialog result and only then shows the dialog through the
 * screen's presenter.
 */
package app.ui;

import android.view.View;

import app.core2.LocalReceiverManager;
import app.dialog.SimpleDialogFragment;

import com.fenmeno.cycling.R;

public final class BackupRestoreClickListener implements View.OnClickListener {
    public final int action;
    public final BackupRestoreView screen;

    public BackupRestoreClickListener(BackupRestoreView backupRestoreView, int clickId) {
        this.action = clickId;
        this.screen = backupRestoreView;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                BackupRestoreView.runSync(screen);
                return;
            case 1: {
                // A fresh manager is made for each click and handed to the receiver. The backup
                // path passes code 5 while the restore path below passes 0, and these codes are
                // all that separate the two otherwise identical flows.
                LocalReceiverManager receiverManager = new LocalReceiverManager(screen.getContext(), "Activity");
                receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(screen, receiverManager, 5));
                receiverManager.registerWithSystem();
                SimpleDialogFragment.newInstance(screen.getContext().getString(R.string.mes_backup_alert),
                        screen.getContext().getString(R.string.backup), screen.getContext().getString(R.string.dialog_later))
                        .showNowIn(screen.getContext(), screen.presenter);
                return;
            }
            // Every code other than 0 and 1 lands here, so an unexpected code shows the restore
            // confirmation.
            default: {
                LocalReceiverManager receiverManager = new LocalReceiverManager(screen.getContext(), "Activity");
                receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT", new DialogResultReceiver(screen, receiverManager, 0));
                receiverManager.registerWithSystem();
                SimpleDialogFragment.newInstance(screen.getContext().getString(R.string.mes_restore_alert),
                        screen.getContext().getString(R.string.restore), screen.getContext().getString(R.string.dialog_later))
                        .showNowIn(screen.getContext(), screen.presenter);
                return;
            }
        }
    }
}
