package app.firmware;

import android.content.Context;
import android.content.Intent;

import androidx.emoji2.text.c_2;

import app.broadcast.ServiceBinding;
import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.trip2.DeviceSettings;
import app.trip2.ScreenshotSaver;
import app.trip2.SettingSender;
import app.trip2.StringFlagAction;
import app.ui.DeviceListener;
import app.ui.PageTransitions;

/**
 * Hears the answer to the "firmware update available" dialog, which only the SC-100B class gets.
 * Choice 0 shows the transfer progress and sends the bundled image to the computer, as the device
 * page's update does for that class; any other choice only unregisters. During the transfer it is
 * the progress dialog's device listener.
 */
public final class FirmwareUpdateDialogReceiver implements ReceiverCallback, DeviceListener {
    public final LocalReceiverManager manager;
    public final FragmentManagerDelegate fragmentManager;
    public final String deviceName;
    public final int deviceType;

    public FirmwareUpdateDialogReceiver(LocalReceiverManager manager, FragmentManagerDelegate fragmentManager, String deviceName, int deviceType) {
        this.manager = manager;
        this.fragmentManager = fragmentManager;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregisters first, so the dialog's result is handled once.
        this.manager.unregisterFromSystem();
        if (intent.getIntExtra("index", -1) == 0) {
            PageTransitions.showTransferProgressDialog(context, this.fragmentManager, this.deviceName, this.deviceType, this);
            ScreenshotSaver.instance.saveImage(this.deviceType, this.deviceName);
        }
    }

    @Override
    public final void onSelected(String name) {
        ((ServiceBinding) ScreenshotSaver.instance.listener).runWhenBound(new DeviceSettings(name, 5));
    }

    @Override
    public final void onConnect() {
    }

    @Override
    public final void onStop() {
        SettingSender.instance.dispatcher.runWhenBound(new c_2(13));
    }

    @Override
    public final void onDeviceState(String name, boolean state) {
        ((ServiceBinding) ScreenshotSaver.instance.listener).runWhenBound(new StringFlagAction(name, state, 2));
    }
}
