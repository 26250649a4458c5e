/*
 * Radio-group screen offering five percentage buttons, from 10 to 50, for the device last
 * selected. refresh records the first DeviceInfo it receives. setup2 then builds DeviceSettings
 * from that device's address, attaches a check listener that holds those settings, and checks the
 * button that matches getBatteryLevel. release detaches the back-button and check listeners.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import com.fenmeno.cycling.R;

public final class PercentRadioGroup extends RadioGroup implements ScreenController {
   public DeviceInfo selected;
   public BaseController config;
   public FunctionView functionView;

   @Override
   public final void release() {
      this.functionView.getButton().setOnClickListener(null);
      this.setOnCheckedChangeListener(null);
   }

   @Override
   public final void onMove(Direction direction) {
   }

   @Override
   public final void onPageEvent(Object event) {
   }

   @Override
   public final void refresh(Object data) {
      // Only the first DeviceInfo is kept, and later ones are ignored; setup2 reads
      // selected.address, so refresh must deliver one before setup2 runs.
      if (data instanceof DeviceInfo && this.selected == null) {
         this.selected = (DeviceInfo)data;
      }

   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.notification_value);
      View backButton = (View)this.functionView.getButton();
      backButton.setOnClickListener(new ClickHandler3(this, 0));
      backButton.setBackgroundResource(R.drawable.i11_btn_back);
      RadioButton percent10 = (RadioButton)this.findViewById(R.id.button_percent_10);
      RadioButton percent20 = (RadioButton)this.findViewById(R.id.button_percent_20);
      RadioButton percent30 = (RadioButton)this.findViewById(R.id.button_percent_30);
      RadioButton percent40 = (RadioButton)this.findViewById(R.id.button_percent_40);
      RadioButton percent50 = (RadioButton)this.findViewById(R.id.button_percent_50);
      // Top, center and bottom backgrounds make the five buttons draw as one stacked panel, and
      // each button keeps its padding.
      ViewUtils.setBackgroundKeepPadding((View)percent10, R.drawable.window_top);
      ViewUtils.setBackgroundKeepPadding((View)percent20, R.drawable.window_center);
      ViewUtils.setBackgroundKeepPadding((View)percent30, R.drawable.window_center);
      ViewUtils.setBackgroundKeepPadding((View)percent40, R.drawable.window_center);
      ViewUtils.setBackgroundKeepPadding((View)percent50, R.drawable.window_bottom);
      DeviceSettings settings = new DeviceSettings(this.selected.address, 2);
      // The listener is attached before check() below, so RadioGroup also reports the initial
      // selection to it.
      this.setOnCheckedChangeListener(new SettingsCheckListener(this, settings, 5));
      int level = settings.getBatteryLevel();
      // Maps the stored level to its button id, e.g. 30 to button_percent_30; any other value
      // becomes 0.
      if (level != 10) {
         if (level != 20) {
            if (level != 30) {
               if (level != 40) {
                  if (level != 50) {
                     level = 0;
                  } else {
                     level = R.id.button_percent_50;
                  }
               } else {
                  level = R.id.button_percent_40;
               }
            } else {
               level = R.id.button_percent_30;
            }
         } else {
            level = R.id.button_percent_20;
         }
      } else {
         level = R.id.button_percent_10;
      }

      this.check(level);
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
   }

   public PercentRadioGroup(Context context) {
      super(context);
   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }
}
