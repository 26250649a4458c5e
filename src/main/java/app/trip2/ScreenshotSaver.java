/*
 * Saves an image either to a target the user picks or through a background loader, and writes a
 * received bitmap to a file. The untyped helper, context and listener fields are cast differently
 * on each path. saveImage needs a LoaderManagerDelegate helper and a Context. onReceive needs an
 * ActionHost helper and a LocalReceiverManager listener. A field holding another type throws
 * ClassCastException.
 */
package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import ble.protocol.TypeFlags;
import app.compat.LoaderManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.crash.FileBrowserDialog;
import app.cycling.callback.BackgroundLoader;
import app.trip.FileTypeFilter;
import app.ui.ActionHost;

public final class ScreenshotSaver implements ReceiverCallback {

	public static final ScreenshotSaver instance = new ScreenshotSaver();
	public Object helper;
	public Object context;
	public Object listener;

	// known types let the user pick a target in a file browser, others restart loader 1
	public void saveImage(int type, String filePath) {

		boolean available = TypeFlags.isKnownType(type);

		if (available) {

			// create browser settings
			FileTypeFilter filter = new FileTypeFilter(3);
			String dirPath = Environment.getExternalStorageDirectory().getPath();

			FileBrowserDialog dialog = new FileBrowserDialog(dirPath, filter, null, true);

			dialog.listener = new FileTransferTask(this, filePath, 1);
			dialog.createDialog((Context) context).buildDialog().show();
		} else {

			RideState.INSTANCE.getClass();

			LoaderManagerDelegate loaderHelper = (LoaderManagerDelegate) this.helper;
			Context context = (Context) this.context;

			// restartLoader replaces any loader already running under id 1, so only the newest
			// request delivers a result.
			loaderHelper.restartLoader(1, null, new BackgroundLoader(this, context, filePath, 2));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Bitmap thumbnail = intent.getParcelableExtra("bitmap");
		// Here context must hold the destination path string.
		String filePath = (String) this.context;

		// save received bitmap as local file
		FileTransferTask.saveThumbnail(FileTransferTask.INSTANCE, thumbnail, filePath);
		((ActionHost) helper).onEvent();

		((LocalReceiverManager) listener).unregisterFromSystem();
	}
}
