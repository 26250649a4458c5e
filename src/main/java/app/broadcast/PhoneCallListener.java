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
        service.phoneStateHelper.updateCallState(state);
        service.callNotifier.notifyCallState(state, eventName);
    }
}
