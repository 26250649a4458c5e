/*
 * Broadcast callback for an UploadScreen whose action depends on mode. Mode 0 acts only on intents
 * with a negative index: it sends a local ACTION_UPLOADER_SERVICE_LATCH broadcast with mode 0,
 * registers a handler for the dialog result, and shows a non-cancelable stop or resume dialog. Any
 * other mode reads total, index and flag and, if a progress dialog is present in the screen's
 * manager, replaces its message with one built from the screen's upload list.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import androidx.fragment.app.DialogFragment;

import app.broadcast.AndroidCompatHelper;
import app.compat.LoadingDialog;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;

import com.fenmeno.cycling.R;

public final class UploadProgressReceiver implements ReceiverCallback
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
    	final int mode = this.mode;
    	switch (mode) {
			
    		case 0:
	{
		final UploadScreen this2 = owner;
		final Intent finishIntent;
		final SimpleDialogFragment cancelDialog;
		final LocalReceiverManager receiver;
		final String scopeActivity;
		final boolean isDocumented;
		// A missing index defaults to 0, which is not negative, so such intents are ignored.
		isDocumented = intent.getIntExtra ("index", 0) < 0;
		if (isDocumented == false) return;

		finishIntent = new Intent("ACTION_UPLOADER_SERVICE_LATCH");
		finishIntent.putExtra("mode", 0);
		
		AndroidCompatHelper.getLocalBroadcaster(this2.getContext()).sendBroadcast(finishIntent);
		
		scopeActivity = "Activity";
		receiver = new LocalReceiverManager(this2.getContext(), scopeActivity);
		// Registered before the dialog is shown; the receiver is passed in so the result handler
		// holds it.
		receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost(this2, receiver, 23));
		
		receiver.registerWithSystem();

		cancelDialog = SimpleDialogFragment.newInstance(
			this2.getContext().getString(R.string.mes_cancel_uploading_alert),
			this2.getContext().getString(R.string.dialog_stop),
			this2.getContext().getString(R.string.dialog_resume)
		);
		// Not cancelable, so the user has to pick stop or resume.
		cancelDialog.setCancelable(false);
		cancelDialog.showNowIn(this2.getContext(), this2.manager);
	}
	
	break;
	
		default:
	{
		final UploadScreen thiz = owner;
		final DialogFragment dialog;
		final int total;
		final int index;
		final int flag;
		// Missing extras default to 0.
		total = intent.getIntExtra("total", 0);
		index = intent.getIntExtra("index", 0);
		flag = intent.getIntExtra("flag", 0);
		
		// When no progress dialog is found, the update is dropped.
		dialog = ProgressDialogFragment.find(thiz.getContext(), thiz.manager);
		if(dialog != null)
		{
			final SpannableStringBuilder message;
	
			message = PageTransitions.buildUploadMessage(thiz.getContext(), thiz.uploadList, total, index, flag);
			((LoadingDialog)dialog.getDialog()).setMessage(message);
		}
	}
	
    	}
    }
	public UploadProgressReceiver(UploadScreen owner, int mode) { this.mode=mode; this.owner=owner; }
	public final int mode;
public final UploadScreen owner;

}
