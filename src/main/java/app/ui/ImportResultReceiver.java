/*
 * Receives import broadcasts for a CcActivityListView. Type 0 handles a finished import, and any
 * other type forwards progress to the open progress dialog. Both find that dialog through the
 * list's fragment host and leave it alone when none is showing.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;

import com.fenmeno.cycling.R;

public final class ImportResultReceiver implements ReceiverCallback {
	public final int type;
	public final CcActivityListView listView;

	public ImportResultReceiver(CcActivityListView listView, int type) {
		this.type = type;
		this.listView = listView;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		switch (type) {
			case 0: {
				CcActivityListView listView = this.listView;
				ProgressDialogFragment progressDialog = ProgressDialogFragment.find(context, listView.host);
				FragmentManagerDelegate host = listView.host;
				if (progressDialog != null) {
					progressDialog.dismissIn(context, host);
				}
				// Result 0 is success: a receiver for the dialog's result is registered with the
				// system before the success dialog is shown, so it is in place when the dialog
				// reports back. Any other result goes to showLoadError together with the import
				// time.
				int result = intent.getIntExtra("result", 0);
				if (result == 0) {
					Context viewContext = listView.getContext();
					LocalReceiverManager receiverManager = new LocalReceiverManager(viewContext, "Activity");
					receiverManager.register("ACTION_SIMPLE_DIALOG_RESULT",
							new StatusReceiver(listView, receiverManager, 3));
					receiverManager.registerWithSystem();
					SimpleDialogFragment.newInstance(viewContext.getString(R.string.mes_import_summary_success),
							viewContext.getString(R.string.dialog_ok), null).showNowIn(viewContext, host);
				} else {
					long time = intent.getLongExtra("time", 0L);
					intent.getIntExtra("size", 0);
					CcActivityListView.showLoadError(listView, result, time);
				}
				return;
			}
			default: {
				// Index and total both default to 0 when the extras are missing.
				int total = intent.getIntExtra("total", 0);
				int index = intent.getIntExtra("index", 0);
				ProgressDialogFragment progressDialog = ProgressDialogFragment.find(context, this.listView.host);
				if (progressDialog != null) {
					progressDialog.setProgressValue(index, total);
				}
				return;
			}
		}
	}
}
