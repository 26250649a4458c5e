/*
 * Bundles several callbacks for a DisplayCustomizationView2 and works on its fields directly. A
 * setting that arrives is stored on the owner, and its two options are copied into the display
 * config value and the visible fields as they are passed to updateSelection; a null setting shows
 * a loading error instead. Toggling availability queues a service call and also saves the flag to
 * preferences. The slide content is a SensorSelectView tied to the owner's title bar.
 */
package app.ui;

import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.widget.ToggleCallback;

import app.cycling.callback.ServiceCallback;
import app.core2.ViewUtils;
import app.intent.Utils;
import app.trip.CommandDispatcher;
import app.trip2.DeviceSettingsManager;
import app.trip2.RideState;

public final class ComputerSettingsListener implements ToggleCallback, SlideTarget, ComputerSettingListener, IndexListener {
   public final DisplayCustomizationView2 owner;

   public ComputerSettingsListener(DisplayCustomizationView2 owner) {
      this.owner = owner;
   }

   @Override
   public void onSelected(int index) {
      // Index 0 goes back one page in the parent flipper; any other index shows the save error.
      if(index == 0) {
         PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this.owner), null, false, false, false);
         return;
      }
      this.owner.DataController.showSaveError(new CommandDispatcher(this, 29));
   }

   @Override
   public void onSettingChanged(ComputerSetting setting) {
      if(setting != null) {
         this.owner.computerSetting = setting;
         this.owner.updateSelection(this.owner.displayConfig.value = this.owner.computerSetting.option1, this.owner.visibleFields = this.owner.computerSetting.option2);
      } else {
         this.owner.DataController.showMessage(R.string.mes_loading_from_cc_error, new CommandDispatcher(this, 28));
      }
   }

   @Override
   public boolean accepts(View view) {
      return view instanceof SensorSelectView;
   }

   @Override
   public void onToggled(boolean available) {
      DeviceSettingsManager settings = this.owner.deviceSettings;
      settings.dispatcher.runWhenBound(new ServiceCallback(available, 2));
      Utils.saveBoolean(RideState.INSTANCE.preferences, "altitude_availability", available);
   }

   @Override
   public View getContentView() {
      SensorSelectView view = new SensorSelectView(this.owner.getContext());
      view.setFunctionView(this.owner.titleBar);
      return view;
   }
}
