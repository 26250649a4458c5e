/*
 * Reacts to a local broadcast for a CcActivityListView in the way its construction-time mode
 * selects. Every branch that acts first unregisters its LocalReceiverManager, so each receiver
 * handles one result. Outcomes reload the list, show a load error, send the activity's address
 * with a flag through the data store, broadcast a switch to the activity list, or refresh; the
 * last mode also opens a stop-or-resume dialog whose answer a new mode-2 receiver handles.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.R;

import app.broadcast.AndroidCompatHelper;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.trip2.StringFlagAction;

public final class StatusReceiver implements ReceiverCallback {
   public final int mMode;
   public final CcActivityListView mTarget;
   public final LocalReceiverManager mReceiver;

   public StatusReceiver(CcActivityListView target, LocalReceiverManager receiver, int mode) {
      this.mMode = mode;
      this.mTarget = target;
      this.mReceiver = receiver;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      switch(this.mMode) {
         case 0:
            // Only a negative index acts; a missing extra reads as 0 and is ignored, which leaves
            // the receiver registered.
            if(intent.getIntExtra("index", 0) < 0) {
               this.mReceiver.unregisterFromSystem();
               this.mTarget.loadActivities();
            }
            return;
         case 1: {
            this.mReceiver.unregisterFromSystem();
            CcActivityListView target = this.mTarget;
            ProgressDialogFragment progress = ProgressDialogFragment.find(context, target.host);
            if(progress != null) {
               progress.dismissIn(context, target.host);
            }

            int result = intent.getIntExtra("result", 0);
            // A result of 0, or no result extra, reloads the list; any other code is shown along
            // with the reported time.
            if(result == 0) {
               target.loadActivities();
            } else {
               long time = intent.getLongExtra("time", 0L);
               intent.getIntExtra("size", 0);
               CcActivityListView.showLoadError(target, result, time);
            }
            return;
         }
         case 2: {
            this.mReceiver.unregisterFromSystem();
            // Defaults to -1, so a missing answer matches neither button and only unregisters.
            int index = intent.getIntExtra("index", -1);
            CcActivityListView target = this.mTarget;
            if(index == 0) {
               target.loadActivities();
            } else if(index == 1) {
               // Sends the address with false once the data store's dispatcher is bound, then
               // posts a TaskRunnable with 0 on the view's queue.
               StringFlagAction action = new StringFlagAction(target.activityInfo.address, false, 1);
               target.dataStore.dispatcher.runWhenBound(action);
               target.post(new TaskRunnable(target, 0));
            }
            return;
         }
         case 3: {
            this.mReceiver.unregisterFromSystem();
            Intent changeIntent = new Intent("ACTION_CHANGE_TO_ACTIVITY_LIST");
            AndroidCompatHelper.getLocalBroadcaster(this.mTarget.getContext()).sendBroadcast(changeIntent);
            return;
         }
         case 4:
            this.mReceiver.unregisterFromSystem();
            this.mTarget.refresh(true);
            return;
         default:
            if(intent.getIntExtra("index", 0) < 0) {
               this.mReceiver.unregisterFromSystem();
               CcActivityListView target = this.mTarget;
               StringFlagAction action = new StringFlagAction(target.activityInfo.address, true, 1);
               target.dataStore.dispatcher.runWhenBound(action);
               Context targetContext = target.getContext();
               // Ask whether the import should be stopped or resumed.
               LocalReceiverManager receiver = new LocalReceiverManager(targetContext, "Activity");
               // The manager exists before registration, so the mode-2 handler can unregister this
               // same manager.
               receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new StatusReceiver(target, receiver, 2));
               receiver.registerWithSystem();
               SimpleDialogFragment.newInstance(targetContext.getString(R.string.mes_cancel_import), targetContext.getString(R.string.dialog_stop), targetContext.getString(R.string.dialog_resume)).showNowIn(targetContext, target.host);
            }
            return;
      }
   }
}
