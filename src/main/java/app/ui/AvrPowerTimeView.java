/*
 * Settings page for one device's average-power time, showing a stored time for the CC event row
 * and the custom time on a button, with three buttons routed through SettingClickListener by mode.
 * refresh() builds avrPowerConfig from the DeviceInfo address. setup2() wires the buttons and
 * fills the labels through updateTimeLabel. onPageEvent re-reads the labels when a page hands back
 * Boolean true, and release() clears the three click listeners that setup2 installs.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ble.SensorStore2;
import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;

import com.fenmeno.cycling.R;

/**
 * Average-power time page for one device. refresh() with a DeviceInfo must come before setup2(),
 * because updateTimeLabel reads avrPowerConfig.
 */
public final class AvrPowerTimeView extends LinearLayout implements ScreenController {
   public FragmentManagerDelegate pageHandler;
   public DeviceSettingsManager cyclingSettings;
   public FunctionView functionView;
   public DeviceInfo target;
   /**
    * Built in refresh() from the target's address with the value 2. updateTimeLabel and the
    * number-picker path in SettingClickListener both read it, so it is null until a DeviceInfo
    * payload arrives.
    */
   public DeviceSettings avrPowerConfig;

   public AvrPowerTimeView(Context ctx) {
      super(ctx);
   }

   @Override
   public final void release() {
      this.functionView.getButton().setOnClickListener((OnClickListener)null);
      ((Button)this.findViewById(R.id.button_time_for_cc)).setOnClickListener((OnClickListener)null);
      ((Button)this.findViewById(R.id.button_time)).setOnClickListener((OnClickListener)null);
   }

   @Override
   public final void onMove(Direction dir) {
      Direction inDirection = Direction.In;
   }

   @Override
   public final void onPageEvent(Object data) {
      // Only a Boolean TRUE payload refreshes the labels; false, null or any other type is
      // ignored.
      if (data instanceof Boolean && ((Boolean)data).booleanValue()) {
         this.updateTimeLabel();
      }

   }

   @Override
   public final void refresh(Object payload) {
      // A payload that is not a DeviceInfo leaves target and avrPowerConfig unchanged.
      if (payload instanceof DeviceInfo) {
         this.target = (DeviceInfo)payload;
         this.avrPowerConfig = new DeviceSettings(this.target.address, 2);
      }

   }

   public void setFunctionView(FunctionView mFunctionView) {
      this.functionView = mFunctionView;
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.avr_power_x);
      View button = this.functionView.getButton();
      // Mode 0 here returns to the previous page, mode 1 on the event row opens the next page, and
      // mode 2 on the time button opens a number picker.
      button.setOnClickListener(new SettingClickListener(this, 0));
      button.setBackgroundResource(R.drawable.i11_btn_back);
      Drawable icon = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_grayonly_icon);
      // Compound drawables are drawn at their bounds, so the icon gets its intrinsic size before
      // it is placed on the right side of the event button.
      icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
      Button eventButton = (Button)this.findViewById(R.id.button_time_for_cc);
      eventButton.setOnClickListener(new SettingClickListener(this, 1));
      eventButton.setCompoundDrawables((Drawable)null, (Drawable)null, icon, (Drawable)null);
      ViewUtils.setBackgroundKeepPadding(eventButton, R.drawable.window);
      // Needs avrPowerConfig from refresh(); without it the labels cannot be filled.
      this.updateTimeLabel();
      ((Button)this.findViewById(R.id.button_time)).setOnClickListener(new SettingClickListener(this, 2));
      TextView rangeText = (TextView)this.findViewById(R.id.text_about_range);
      // Formats the range message with 1 and 300 seconds as its two arguments.
      rangeText.setText(this.getContext().getString(R.string.mes_setting_range_for_sec, Integer.valueOf(1), Integer.valueOf(300)));
   }

   public final void updateTimeLabel() {
      TextView textView = (TextView)this.findViewById(R.id.text_time_for_cc);
      DeviceSettings config = this.avrPowerConfig;
      Context context = this.getContext();
      // Throws NullPointerException when refresh() has not yet set avrPowerConfig.
      config.getClass();
      SensorStore2 holder = SensorStore2.INSTANCE;
      String deviceId = config.deviceId;
      // Reads the per-device key deviceId + "-CustomAvrPowerTimeForCC". When the key is absent the
      // value is 5, so the 5-second string is shown.
      int customAvrPowerTimeForEvent = holder.prefs.getInt(deviceId + "-CustomAvrPowerTimeForCC", 5);
      String text;
      if (customAvrPowerTimeForEvent == 3) {
         text = context.getString(R.string.sec_3);
      } else if (customAvrPowerTimeForEvent == 5) {
         text = context.getString(R.string.sec_5);
      } else if (customAvrPowerTimeForEvent == 10) {
         text = context.getString(R.string.sec_10);
      } else if (customAvrPowerTimeForEvent == 30) {
         text = context.getString(R.string.sec_30);
      } else if (customAvrPowerTimeForEvent == 60) {
         text = context.getString(R.string.sec_60);
      } else {
         // Values other than 3, 5, 10, 30 and 60 leave the label empty; for example, a stored 7
         // shows no text.
         text = "";
      }

      textView.setText(text);
      textView = (TextView)this.findViewById(R.id.button_time);
      StringBuilder builder = new StringBuilder();
      int time = this.avrPowerConfig.getCustomAvrPowerTime();
      // The custom time is shown as a plain decimal with no unit; for example, 45 becomes "45".
      textView.setText((CharSequence)builder.append(time).toString());
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
   }
}
