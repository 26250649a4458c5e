/*
 * Radio-group page that chooses between speed and cadence for one device's sensor mode. refresh()
 * takes the device and its command value once. setup2() sets the title and back button, styles the
 * two buttons, attaches an OptionCheckListener and checks the button that matches mode. release()
 * removes the back-button and checked-change listeners.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.core.MultiTaskHandler;
import app.core2.ViewUtils;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettingsManager;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

public final class SensorModeView extends RadioGroup implements ScreenController {
   public DeviceSettingsManager settings;
   public FunctionView functionView;
   public MultiTaskHandler adapter;
   public DeviceInfo target;
   /**
    * Copied from target.command on the first refresh. A value of 2 selects cadence; any other
    * value selects speed.
    */
   public int mode;

   public SensorModeView(Context context) {
      super(context);
   }

   @Override
   public final void release() {
      this.functionView.getButton().setOnClickListener((OnClickListener)null);
      this.setOnCheckedChangeListener((OnCheckedChangeListener)null);
   }

   @Override
   public final void onMove(Direction dir) {
   }

   @Override
   public final void onPageEvent(Object data) {
   }

   @Override
   public final void refresh(Object payload) {
      // Only the first payload is taken, and it must be a DeviceInfo or the cast throws. Later
      // refreshes keep the current target and mode.
      if (this.target == null) {
         this.target = (DeviceInfo)payload;
         this.mode = this.target.command;
      }

   }

   public void setFunctionView(FunctionView mFunctionView) {
      this.functionView = mFunctionView;
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.sensor_mode);
      View button = this.functionView.getButton();
      button.setOnClickListener(new ClickDispatcher(this, 20));
      button.setBackgroundResource(R.drawable.i11_btn_back);
      RadioButton speedButton = (RadioButton)this.findViewById(R.id.button_speed);
      // The speed button takes the top window background and the cadence button the bottom one.
      // The helper keeps each button's padding.
      ViewUtils.setBackgroundKeepPadding(speedButton, R.drawable.window_top);
      RadioButton cadenceButton = (RadioButton)this.findViewById(R.id.button_cadence);
      ViewUtils.setBackgroundKeepPadding(cadenceButton, R.drawable.window_bottom);
      // The listener is attached before check(), so it is also notified of this initial selection
      // when the checked id changes.
      this.setOnCheckedChangeListener(new OptionCheckListener(this, 8));
      int buttonId;
      // For example, command 2 checks button_cadence, while 0 or 1 check button_speed.
      if (this.mode == 2) {
         buttonId = R.id.button_cadence;
      } else {
         buttonId = R.id.button_speed;
      }

      this.check(buttonId);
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
