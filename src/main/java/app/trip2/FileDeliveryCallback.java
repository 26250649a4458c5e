/*
 * Once the service is ready, hands it a name and the file's path: type 0 calls setKeyValue, every
 * other type calls setCredentials, and a RemoteException from either propagates.
 */
package app.trip2;

import android.os.RemoteException;

import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;

import java.io.File;

public final class FileDeliveryCallback implements ServiceCallback {

	public final String name;
	public final File file;
	public final int type;

	public FileDeliveryCallback(String name, File file, int type) {

		this.type = type;
		this.name = name;
		this.file = file;
	}

	@Override
	public void onServiceReady(CyclingService service) throws RemoteException {

		String path = file.getPath();

		switch (type) {
			case 0:
				service.setKeyValue(name, path);
				break;

			default:
				service.setCredentials(name, path);
				break;
		}
	}
}
