package app.action;

import android.os.RemoteException;

import androidx.emoji2.text.c_2;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;
import app.trip2.SettingSender;
import app.ui.PageListener;

/**
 * Runs the logger service request with the given code, the one c_2 performs for that kind: at
 * once when handed to the service binding, or once a page reports its result.
 */
public final class CodedAction implements ServiceCallback, PageListener {
    public final int code;

    public CodedAction(int code) {
        this.code = code;
    }

    @Override
    public void onServiceReady(CyclingService service) throws RemoteException {
        new c_2(this.code).onServiceReady(service);
    }

    @Override
    public void onPageChanged(int index) {
        SettingSender.instance.dispatcher.runWhenBound(this);
    }
}
