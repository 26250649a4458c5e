package app.ui;

import android.view.View;

import app.core2.ViewUtils;

public final class ActionClickListener8 implements View.OnClickListener {
   public final boolean isPrimary;
   public final DeviceSettingsView owner;

   public ActionClickListener8(DeviceSettingsView owner, boolean isPrimary) {
      this.owner = owner;
      this.isPrimary = isPrimary;
   }

   /**
    * The primary button moves to the next page toward owner.device. Any other button sends a
    * request through the owner's sensorCommandHelper.
    */
   @Override
   public final void onClick(View view) {
      DeviceSettingsView owner = this.owner;
      if(this.isPrimary) {
         PageTransitions.showNextPage(ViewUtils.getParentFlipper(owner), false, owner.device, new PeripheralViewFactory(owner, 5));
         return;
      }

      owner.sensorCommandHelper.execute(new SwitchingCallback(this, 17));
   }
}
