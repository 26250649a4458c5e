package app.broadcast;

import android.content.Intent;

import com.fenmeno.cycling.service.LoggerService;

import app.core2.LocalReceiverManager;

/**
 * Ends a write by unregistering its receiver manager. A settings write (the constructor with the
 * computer's address) then tells the app that the settings were written, as
 * DeviceSession.broadcastOverwrite does for the GPS models.
 */
public final class CompletionCallback {
    public final DeviceController controller;
    public final LocalReceiverManager callback;
    public String address;

    public CompletionCallback(DeviceController o, LocalReceiverManager l) {
        this.controller = o;
        this.callback = l;
    }

    public void onComplete() {
        LoggerService s = this.controller.service;
        this.callback.unregisterFromSystem();
        if (this.address != null) {
            Intent intent = new Intent("ACTION_CC_OVERWROTE_SETTINGS");
            intent.putExtra("address", this.address);
            intent.putExtra("CEDSCharacteristics", this.controller.flags);
            AndroidCompatHelper.getLocalBroadcaster(s).sendBroadcast(intent);
        }
    }

    public CompletionCallback(DeviceController o, String s, LocalReceiverManager l) {
        this.controller = o;
        this.address = s;
        this.callback = l;
    }
}
