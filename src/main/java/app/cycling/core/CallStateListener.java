/*
 * Forwards call-state changes to an owner chosen by kind: kind 0 to a CyclingComputer2, kind 1 to
 * a CyclingComputer together with the number, and any other kind to both computers of a
 * LoggerService in turn. The owner is cast on every call, so its runtime type must match the kind.
 */
package app.cycling.core;

import android.telephony.PhoneStateListener;

import com.fenmeno.cycling.service.LoggerService;

public final class CallStateListener extends PhoneStateListener {
    @Override
    public final void onCallStateChanged(int state, String number) {
        switch (this.kind) {
            case 0:
                ((CyclingComputer2) this.owner).onCallStateChanged(state);
                break;
            case 1:
                ((CyclingComputer) this.owner).handleNotify(state,number);
                break;
            default:
                LoggerService svc = (LoggerService) this.owner;
                svc.mCyclingComputer2.onCallStateChanged(state);
                svc.mCyclingComputer.handleNotify(state, number);
                break;
        }
    }

    public CallStateListener(final Object o, final int kind) {
        this.kind = kind;
        this.owner = o;
    }

    public final Object owner;
    public final int kind;
}
