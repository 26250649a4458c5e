package request;

import android.os.RemoteException;

import java.util.ArrayList;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

/**
 * Asks the logger service to fetch the chosen activity files (FitInformation) from the device at
 * address.
 */
public final class FitUploadRequest implements ServiceCallback {
    public final String address;
    public final ArrayList files;
    public final boolean first;
    public final boolean second;

    public FitUploadRequest(String address, ArrayList files, boolean first, boolean second) {
        this.address = address;
        this.files = files;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onServiceReady(CyclingService service) throws RemoteException {
        service.setRouteFiles(this.address, this.files, this.first, this.second);
    }
}
