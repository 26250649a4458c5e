/*
 * Receives dialog result broadcasts through a LocalReceiverManager and acts on a device screen or
 * a backup and restore screen, whichever constructor was used. The answer is read from the
 * intent's "index" extra, and a missing extra reads as -1. onReceive checks view first, so a
 * receiver built for BackupRestoreView never reaches the device cases. Each device case ends by
 * unregistering its manager.
 */
package app.ui;

import app.broadcast.AndroidCompatHelper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;

import com.fenmeno.cycling.R;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.ble.SensorStore2;
import app.trip2.DeviceSettingsManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Tasks;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import app.drive.DriveBackupManager;
import app.drive.DriveDownloadTask;
import app.trip2.BackupLoader;
import app.trip2.DeviceController;
import app.trip2.FitEncoder;
import app.trip2.RideState;

/**
 * kind selects the dialog: 0 delete all devices, 1 finish pairing on any answer, other values
 * finish pairing only on the first button. Built with a BackupRestoreView, it answers the backup and restore dialogs
 * instead (see onBackupResult).
 */
public final class DialogResultReceiver implements ReceiverCallback {
    public final int kind;
    public final DeviceView deviceView;
    /**
     * Non-null only when the BackupRestoreView constructor is used. Its presence, not kind,
     * selects the backup handling.
     */
    public final BackupRestoreView view;
    /**
     * The manager that registered this receiver. Every branch unregisters it when done.
     */
    public final LocalReceiverManager dialog;

    public DialogResultReceiver(DeviceView deviceView, LocalReceiverManager localReceiverManager, int i) {
        this.kind = i;
        this.deviceView = deviceView;
        this.dialog = localReceiverManager;
        this.view = null;
    }

    public DialogResultReceiver(BackupRestoreView view, LocalReceiverManager manager, int kind) {
        super();
        this.kind = kind;
        this.view = view;
        this.deviceView = null;
        this.dialog = manager;
    }

    @Override // app.core2.ReceiverCallback
    public final void onReceive(Context context, Intent intent) {
        if (this.view != null) {
            onBackupResult(intent);
            return;
        }
        switch (this.kind) {
            case 0:
                // Only index 0 deletes. Any other answer, including a missing extra, just
                // unregisters.
                if (intent.getIntExtra("index", -1) == 0) {
                    DeviceView view = this.deviceView;
                    DeviceSettingsManager settingsManager = view.controller;
                    SensorStore2 sensorStore = SensorStore2.INSTANCE;
                    // commit() writes the cleared sensor preferences synchronously before the
                    // STB-1000 and DI2 pairings are reported gone.
                    SharedPreferences.Editor editor = sensorStore.prefs.edit();
                    editor.clear();
                    editor.commit();
                    sensorStore.broadcastStb1000Pairing(false);
                    sensorStore.broadcastDi2Pairing(false);
                    // After clearing, the app sensors, the controller's device (sent as null), the
                    // device list and the delete button (8 is View.GONE) are all brought to the
                    // empty state.
                    DeviceView.refreshAppSensors(view);
                    settingsManager.sendDevice(null);
                    view.refreshDeviceList();
                    ((Button) view.findViewById(R.id.button_delete)).setVisibility(8);
                }
                this.dialog.unregisterFromSystem();
                return;
            case 1:
                DeviceView.finishPairingAttempt(this.deviceView);
                this.dialog.unregisterFromSystem();
                return;
            default:
                int index = intent.getIntExtra("index", -1);
                DeviceView view2 = this.deviceView;
                if (index == 0) {
                    DeviceView.finishPairingAttempt(view2);
                } else {
                    // Any answer other than 0 clears resumed instead of finishing the attempt.
                    view2.resumed = false;
                }
                this.dialog.unregisterFromSystem();
                return;
        }
    }

    /**
     * Backup and restore dialog answers, picked by kind. Every branch ends by unregistering target,
     * so each registration handles a single broadcast.
     */
    private void onBackupResult(Intent intent) {
        switch (kind) {
            case 0: {
                // A backup starts only on index 0. Progress is switched on, and the signed-in
                // account's id, or null when no one is signed in, is passed to the encoder.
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

                    // The archive is written to backup.zip in the app's files directory.
                    File backupFile = new File(controller.context2.getFilesDir(), "backup.zip");
                    FitEncoder encoder = null;
                    BufferedOutputStream out = null;
                    // If opening the stream or building the encoder throws, encoder stays null and
                    // the backup is skipped.
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(backupFile));
                        encoder = new FitEncoder(controller, userId, out);
                    } catch (IOException e) {
                    }

                    if (encoder != null) {
                        Uri uri = RideState.INSTANCE.uri;

                        // With a Drive service, the task runs on the manager's executor through
                        // Tasks.call. Without one, the open stream is closed here.
                        if (manager.drive != null) {
                            Context applicationContext = manager.signInClient.getApplicationContext();
                            Tasks.call(manager.executor, new DriveDownloadTask(manager, applicationContext, encoder));
                        } else {
                            AndroidCompatHelper.closeQuietly(out);
                        }
                    }
                }
                this.dialog.unregisterFromSystem();
                return;
            }
            case 1: {
                // Cases 1, 3 and 4 behave the same whatever was answered: progress is switched on
                // and runSync runs.
                intent.getIntExtra("index", -1);
                BackupRestoreView view = this.view;
                BackupRestoreView.applyProgressStyle(view, 0);
                BackupRestoreView.applyEnabledProgress(view, true);
                BackupRestoreView.runSync(view);
                this.dialog.unregisterFromSystem();
                return;
            }
            case 2: {
                intent.getIntExtra("index", -1);
                // Case 2 only turns the enabled progress off.
                BackupRestoreView.applyEnabledProgress(this.view, false);
                this.dialog.unregisterFromSystem();
                return;
            }
            case 3: {
                intent.getIntExtra("index", -1);
                BackupRestoreView view = this.view;
                BackupRestoreView.applyProgressStyle(view, 0);
                BackupRestoreView.applyEnabledProgress(view, true);
                BackupRestoreView.runSync(view);
                this.dialog.unregisterFromSystem();
                return;
            }
            case 4: {
                intent.getIntExtra("index", -1);
                BackupRestoreView view = this.view;
                BackupRestoreView.applyProgressStyle(view, 0);
                BackupRestoreView.applyEnabledProgress(view, true);
                BackupRestoreView.runSync(view);
                this.dialog.unregisterFromSystem();
                return;
            }
            default: {
                int index = intent.getIntExtra("index", -1);
                // The default kind acts only on index 0, turning progress on and starting loader
                // id 0 with a BackupLoader.
                if (index == 0) {
                    BackupRestoreView view = this.view;
                    BackupRestoreView.applyProgressStyle(view, 0);
                    BackupRestoreView.applyEnabledProgress(view, true);
                    DeviceController controller = view.settings;
                    controller.database.startLoader(0, null, new BackupLoader(controller, controller.context2, 0));
                }
                this.dialog.unregisterFromSystem();
                return;
            }
        }
    }
}
