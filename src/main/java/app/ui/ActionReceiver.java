/*
 * Handles a one-shot local broadcast result for the tire circumference screen and picks the
 * follow-up by actionType. It unregisters its manager after the first result, whatever the status.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;

public final class ActionReceiver implements ReceiverCallback {
   public final int actionType;
   public final TireCircumferenceView owner;
   public final LocalReceiverManager completion;

   public ActionReceiver(TireCircumferenceView owner, LocalReceiverManager completion, int actionType) {
      this.actionType = actionType;
      this.owner = owner;
      this.completion = completion;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      switch(this.actionType) {
      // Type 0: an ok status with number 0 opens the wheel length picker, and any other number
      // goes to applyTableSize. A missing number extra reads as 0.
      case 0:
         if("ok".equals(intent.getStringExtra("status"))) {
            int number = intent.getIntExtra("number", 0);
            if(number == 0) {
               TireCircumferenceView.showWheelLengthPicker(this.owner);
            } else {
               TireCircumferenceView.applyTableSize(this.owner, number);
            }
         }

         this.completion.unregisterFromSystem();
         break;
      // Any other type applies the returned wheel length on ok and reopens the tire size picker
      // otherwise.
      default:
         if("ok".equals(intent.getStringExtra("status"))) {
            TireCircumferenceView.applyWheelLength(this.owner, intent.getIntExtra("number", 0));
         } else {
            TireCircumferenceView.showTireSizePicker(this.owner);
         }

         this.completion.unregisterFromSystem();
      }

   }
}
