/*
 * Callback that, once a CyclingService is ready, passes the stored value and name to its
 * setNameAt, so both fields must be set before it is invoked.
 */
package app.ble;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

public final class NamedValueWriter implements ServiceCallback {
    public int value;
    public String name;

    @Override
    public void onServiceReady(CyclingService service) throws RemoteException {
        service.setNameAt(this.value, this.name);
    }
}
