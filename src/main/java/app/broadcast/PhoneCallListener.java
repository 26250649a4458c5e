/*
 * Forwards each phone call state change to the logger service's two computers: mCyclingComputer2
 * gets the raw state first, then mCyclingComputer gets it with a fixed event tag.
 */
package app.broadcast;

import com.fenmeno.cycling.service.LoggerService;

public final class PhoneCallListener extends PhoneStateCallback {
    public final LoggerService service;

    public PhoneCallListener(LoggerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state) {
        String eventName = "numbe";
        LoggerService service = this.service;
        service.mCyclingComputer2.onCallStateChanged(state);
        service.mCyclingComputer.handleNotify(state, eventName);
    }
}
