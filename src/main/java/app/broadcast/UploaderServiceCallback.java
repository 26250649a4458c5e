package app.broadcast;

import android.os.RemoteException;

/**
 * An upload with an appendix that runs against the bound uploader service.
 */
public interface UploaderServiceCallback {
    void sendAccountsRequest(UploaderService2 uploaderService) throws RemoteException;
}
