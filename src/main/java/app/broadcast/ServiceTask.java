package app.broadcast;

import android.os.RemoteException;

/**
 * An upload request that runs against the bound uploader service.
 */
public interface ServiceTask {
    void invoke(UploaderService2 uploaderService) throws RemoteException;
}
