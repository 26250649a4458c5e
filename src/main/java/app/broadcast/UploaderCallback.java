package app.broadcast;

import android.os.RemoteException;

/**
 * Work that runs against the bound uploader service.
 */
public interface UploaderCallback {
    void onUploaderReady(UploaderService2 uploaderService) throws RemoteException;
}
