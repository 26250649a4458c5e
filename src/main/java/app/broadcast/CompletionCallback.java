package app.broadcast;

import com.fenmeno.cycling.service.LoggerService;

import app.core2.LocalReceiverManager;

/**
 * Ends a settings write by unregistering its receiver manager.
 */
public final class CompletionCallback {
    public final DeviceController controller;
    public final LocalReceiverManager callback;

    public CompletionCallback(DeviceController o, LocalReceiverManager l) {
        this.controller = o;
        this.callback = l;
    }

    public void onComplete() {
        LoggerService s = this.controller.service;
        this.callback.unregisterFromSystem();
    }

    /**
     * The string argument is not stored.
     */
    public CompletionCallback(DeviceController o, String s, LocalReceiverManager l) {
        this.controller = o;
        this.callback = l;
    }
}
