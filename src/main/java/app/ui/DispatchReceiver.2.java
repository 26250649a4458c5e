package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.drive.DriveBackupManager;
import app.drive.DriveDownloadTask;
import app.trip2.BackupLoader;
import app.trip2.DeviceController;
import app.trip2.FitEncoder;
import app.trip2.RideState;

/**
 * One callback class whose behaviour is picked by kind. Every branch ends by unregistering target,
 * so each registration handles a single broadcast.
 */
public final class DispatchReceiver implements ReceiverCallback {
    public final int kind;
    public final BackupRestoreView view;
    public final LocalReceiverManager target;

    public DispatchReceiver(BackupRestoreView view, LocalReceiverManager manager, int kind) {
        super();
        this.kind = kind;
        this.view = view;
        this.target = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                // Only index 0 starts the Drive backup. Any other index, or a missing extra (read
                // as -1), goes straight to unregistering.
                if (intent.getIntExtra("index", -1) == 0) {
                    BackupRestoreView view = this.view;
                    BackupRestoreView.applyProgressStyle(view, 0);
                    BackupRestoreView.applyEnabledProgress(view, true);

                    DeviceController controller = view.settings;

                    DriveBackupManager manager = DriveBackupManager.instance;
                    GoogleSignInAccount account = manager.account;
                    String userId = null;
                    if (account != null) {
                        userId = account.getId();
                    }

                    File backupFile = new File(controller.context2.getFilesDir(), "backup.zip");
                    FitEncoder encoder = null;
                    // If the file cannot be opened, encoder stays null and no Drive task is
                    // queued.
                    try {
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(backupFile));
                        encoder = new FitEncoder(controller, userId, out);
                    } catch (IOException e) {
                    }

                    if (encoder != null) {
                        Uri uri = RideState.INSTANCE.fileUri;

                        // The task is queued only when a Drive client exists. It runs on the
                        // manager's executor, not on the broadcast thread.
                        if (manager.drive != null) {
                            Context applicationContext = manager.signInClient.getApplicationContext();
                            Tasks.call(manager.executor, new DriveDownloadTask(manager, applicationContext, encoder));
                        }
                    }
                }
                this.target.unregisterFromSystem();
                return;
            }
            case 1: {
                // The index is read but does not change what kinds 1, 3 and 4 do. All three show
                // progress and start runSync.
                intent.getIntExtra("index", -1);
                BackupRestoreView view = this.view;
                BackupRestoreView.applyProgressStyle(view, 0);
                BackupRestoreView.applyEnabledProgress(view, true);
                BackupRestoreView.runSync(view);
                this.target.unregisterFromSystem();
                return;
            }
            case 2: {
                intent.getIntExtra("index", -1);
                // Kind 2 only turns progress off. It starts no work.
                BackupRestoreView.applyEnabledProgress(this.view, false);
                this.target.unregisterFromSystem();
                return;
            }
            case 3: {
                intent.getIntExtra("index", -1);
                BackupRestoreView view = this.view;
                BackupRestoreView.applyProgressStyle(view, 0);
                BackupRestoreView.applyEnabledProgress(view, true);
                BackupRestoreView.runSync(view);
                this.target.unregisterFromSystem();
                return;
            }
            case 4: {
                intent.getIntExtra("index", -1);
                BackupRestoreView view = this.view;
                BackupRestoreView.applyProgressStyle(view, 0);
                BackupRestoreView.applyEnabledProgress(view, true);
                BackupRestoreView.runSync(view);
                this.target.unregisterFromSystem();
                return;
            }
            default: {
                // Unlike kind 0, index 0 here queues a local BackupLoader on the database queue
                // and does not use Drive.
                int index = intent.getIntExtra("index", -1);
                if (index == 0) {
                    BackupRestoreView view = this.view;
                    BackupRestoreView.applyProgressStyle(view, 0);
                    BackupRestoreView.applyEnabledProgress(view, true);
                    DeviceController controller = view.settings;
                    controller.database.enqueue(0, null, new BackupLoader(controller, controller.context2, 0));
                }
                this.target.unregisterFromSystem();
                return;
            }
        }
    }
}
