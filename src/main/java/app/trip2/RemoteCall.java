/*
 * Holds one call to make on the cycling service once it is ready. onServiceReady passes name and
 * value to setKeyValue for kind 0, to setCredentials for kind 1, and to setAccount for any other
 * kind.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

public final class RemoteCall implements ServiceCallback {

    public final int kind;
    public String name;
    public String value;

    @Override
    public void onServiceReady(CyclingService cyclingService) throws RemoteException {
        switch (kind) {
            case 0:
                cyclingService.setKeyValue(name, value);
                return;
            case 1:
                cyclingService.setCredentials(name, value);
                return;
            default:
                cyclingService.setAccount(name, value);
                return;
        }
    }

    public RemoteCall() {
        // Kind 3 takes the setAccount branch, using whatever the public name and value fields hold
        // when the service is ready.
        this.kind = 3;
    }

    public RemoteCall(String str, String str2, int i) {
        this.kind = i;
        this.name = str;
        this.value = str2;
    }
}
