package app.sensor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fenmeno.cycling.widget.SlideSwitch;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.AutoPauseDialog;
import app.trip.DeviceCommandExecutor;
import app.trip.Packet;
import app.trip2.DeviceSettings;
import app.trip2.PushPreferences;
import app.ui.NotificationSettingsView;
import app.ui.SideMenuView;

/**
 * Hears the answer to a dialog; the constructor used picks the role.
 * <ul>
 * <li>SMS consent of the notification settings: Allow (choice 0) records the consent time and
 * goes on to the SMS and contacts permissions with the requested state; deny turns the SMS switch
 * back off.</li>
 * <li>Result of the debug file check (ResultDialogRunnable): choice 0 uploads the file through the
 * executor's thread when allowUpload is set, else deletes it; any other choice ends the
 * executor.</li>
 * </ul>
 */
public final class SensorManagerHolder implements ReceiverCallback {
    public final NotificationSettingsView view;
    public final SlideSwitch smsSwitch;
    public final boolean enabled;
    public final DeviceSettings settings;
    public final LocalReceiverManager manager;
    public final SideMenuView menu;
    public final DeviceCommandExecutor executor;
    public final String path;

    public SensorManagerHolder(NotificationSettingsView view, SlideSwitch smsSwitch, boolean enabled, DeviceSettings settings, LocalReceiverManager manager) {
        this.view = view;
        this.smsSwitch = smsSwitch;
        this.enabled = enabled;
        this.settings = settings;
        this.manager = manager;
        this.menu = null;
        this.executor = null;
        this.path = null;
    }

    /**
     * enabled holds allowUpload: whether choice 0 is Upload or Delete.
     */
    public SensorManagerHolder(SideMenuView menu, boolean allowUpload, DeviceCommandExecutor executor, String path, LocalReceiverManager manager) {
        this.view = null;
        this.smsSwitch = null;
        this.settings = null;
        this.menu = menu;
        this.enabled = allowUpload;
        this.executor = executor;
        this.path = path;
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregisters first, so the dialog's result is handled once.
        this.manager.unregisterFromSystem();
        if (this.executor != null) {
            onFileResult(intent.getIntExtra("index", -1));
            return;
        }
        if (intent.getIntExtra("index", -1) == 0) {
            PushPreferences.primary.saveSmsTime(System.currentTimeMillis());
            this.view.requestSmsAndContactsPermissions(this.smsSwitch, this.enabled, this.settings);
        } else {
            this.smsSwitch.setChecked(false);
        }
    }

    /**
     * Upload hands the path to the executor's thread again, now to its ack handler, behind a new
     * waiting dialog; the upload result ends the executor and closes that dialog. Delete and
     * Cancel end the executor here.
     */
    public final void onFileResult(int index) {
        DeviceCommandExecutor executor = this.executor;
        if (index == 0 && this.enabled) {
            SideMenuView menu = this.menu;
            AutoPauseDialog dialog = new AutoPauseDialog();
            dialog.setCancelable(false);
            dialog.show(menu.getContext(), menu.activityHolder);
            // The ack handler reads the menu as owner, the executor as target; the error reporter
            // reads the dialog as listener.
            executor.helper = new MultiTaskHandler(menu, dialog, executor, 0, false);
            Packet packet = executor.replies.obtainBuffer(executor.ackHandler);
            ByteBuffer buffer = packet.buffer;
            for (int i = 0; i < this.path.length(); ++i) {
                buffer.put((byte) this.path.charAt(i));
            }

            buffer.put((byte) 0);
            ((Buffer) buffer).position(0);
            Handler threadHandler = executor.threadHandler;
            Message message = threadHandler.obtainMessage();
            message.obj = packet;
            threadHandler.sendMessage(message);
            return;
        }

        if (index == 0) {
            new File(this.path).delete();
        }

        LocalReceiverManager.unregister(executor.context, "f");
        executor.thread.quitSafely();
        executor.context = null;
    }
}
