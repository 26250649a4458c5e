/*
 * Runs after a file transfer to dismiss the progress dialog and show a summary dialog. The summary
 * lists the file name, the timestamp, the transferred count against the total and the CRC outcome.
 * The run method casts several untyped fields of the task to the types it needs. It registers a
 * local receiver for the dialog result before showing the dialog, so the SensorManagerHolder can
 * act on the user's choice, either upload or delete.
 */
package app.ui;

import com.fenmeno.cycling.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core2.LocalReceiverManager;
import app.dialog.AutoPauseDialog;
import app.dialog.SimpleDialogFragment;
import app.sensor.SensorManagerHolder;
import app.trip.DeviceCommandExecutor;
import app.trip2.AppPreferences;

public final class ResultDialogRunnable implements Runnable {
    public final UploadServiceProvider task;
    public final int current;
    public final int total;
    public final boolean crcOk;
    public final String fileName;
    public final long timestamp;

    public ResultDialogRunnable(
            UploadServiceProvider task,
            int current,
            int total,
            boolean crcOk,
            String fileName,
            long timestamp) {
        this.task = task;
        this.current = current;
        this.total = total;
        this.crcOk = crcOk;
        this.fileName = fileName;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        UploadServiceProvider task = this.task;
        // The executor and scheduler fields of the task are cast here, so they must hold an
        // AutoPauseDialog and a BluetoothHandler or the cast throws.
        AutoPauseDialog dialog = (AutoPauseDialog) task.executor;
        BluetoothHandler bluetoothHandler = (BluetoothHandler) task.scheduler;
        dialog.dismiss(bluetoothHandler.owner.getContext(), bluetoothHandler.owner.activityHolder);

        // The timestamp is formatted with a fixed US-locale pattern in the device's default time
        // zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Only the first element of the stored credentials is checked; a null there means no
        // upload is offered.
        String credential = AppPreferences.INSTANCE.getCredentials()[0];

        boolean allowUpload = false;
        // All four conditions must hold: credentials present, every part received, CRC good, and
        // more than 16 parts. For example, 20/20 with a good CRC offers Upload, while 16/16 or
        // 19/20 offers Delete.
        if (credential != null && current == total && crcOk && total > 16) {
            allowUpload = true;
        }

        SideMenuView view = bluetoothHandler.owner;
        StringBuilder message = new StringBuilder();
        // The message has four lines: file name, formatted time, "current/total" such as "20/20",
        // and "CRC" followed by OK or NG.
        message.append(fileName)
                .append("\n")
                .append(dateFormat.format(new Date(timestamp)))
                .append("\n")
                .append(current + "/" + total)
                .append("\n")
                .append("CRC");
        String crcLabel;
        if (crcOk) {
            crcLabel = "OK";
        } else {
            crcLabel = "NG";
        }
        message.append(" ").append(crcLabel);

        DeviceCommandExecutor deviceCommandExecutor = (DeviceCommandExecutor) task.httpClient;
        // The receiver is registered before the dialog is shown, so the button press cannot be
        // broadcast before anyone listens. The handler also gets the receiver itself, together
        // with the upload decision and the executor.
        LocalReceiverManager receiver = new LocalReceiverManager(view.getContext(), "Activity");
        receiver.register(
                "ACTION_SIMPLE_DIALOG_RESULT",
                new SensorManagerHolder(view, allowUpload, deviceCommandExecutor, (String) task.settings, receiver)
        );
        receiver.registerWithSystem();

        // The positive button text follows the same allowUpload decision that the result handler
        // was given, so the label matches the action taken.
        SimpleDialogFragment.newInstance(
                message.toString(),
                allowUpload ? "Upload" : "Delete",
                view.getContext().getString(R.string.dialog_cancel)
        ).showNowIn(view.getContext(), view.activityHolder);
    }
}
