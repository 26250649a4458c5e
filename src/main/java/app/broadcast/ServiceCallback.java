/*
 * Callback run with a live logger service interface; may throw RemoteException.
 */
package app.broadcast;

import android.os.RemoteException;

public interface ServiceCallback {
    void onServiceReady(CyclingService service) throws RemoteException;
}
