/*
 * Pairs a DeviceSession with the LocalReceiverManager holding its receivers.
 */
package app.broadcast;

import app.core2.LocalReceiverManager;

public final class Session2 {
    public final DeviceSession view;
    public final LocalReceiverManager listener;

    public Session2(DeviceSession view, LocalReceiverManager listener) {
        this.view = view;
        this.listener = listener;
    }
}
