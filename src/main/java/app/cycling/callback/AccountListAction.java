package app.cycling.callback;

import android.os.RemoteException;

import app.broadcast.CyclingService;

/**
 * Asks the logger service for the firmware list of a computer; value holds the computer's
 * characteristic flags, which pick the list. The answer comes as ACTION_PACKET_FIRMWARE_LIST.
 */
public final class AccountListAction implements app.broadcast.ServiceCallback {
    public final int value;
    public final int kind;

    public AccountListAction(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void onServiceReady(CyclingService service) throws RemoteException {
        // The binder's names do not match their bodies: setBrightness posts the value to the
        // task that fetches the firmware list.
        service.setBrightness(this.value);
    }
}
