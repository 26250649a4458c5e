/*
 * Radio group screen for choosing a 12-hour or 24-hour clock. refresh asks settingsStore to read
 * the computer setting through a listener. setup2 titles the page, wires the back button and the
 * check listener, then checks the button matching use12Hour.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.widget.ClickDispatcher;

import app.core.MultiTaskHandler;
import app.core2.ViewUtils;

public final class ClockFormatView extends RadioGroup implements ScreenController {
   public static final int defaultValue = 0;
   public ComputerSetting setting;
   public boolean use12Hour;
   public FunctionView functionView;
   public MultiTaskHandler settingsStore;

   public ClockFormatView(Context context) {
      super(context);
   }

   @Override
   public final void release() {
      this.functionView.getButton().setOnClickListener(null);
      this.setOnCheckedChangeListener(null);
   }

   @Override
   public final void onMove(Direction action) {
   }

   @Override
   public final void onPageEvent(Object event) {
   }

   @Override
   public final void refresh(Object data) {
      // The setting is delivered to the listener rather than returned here.
      ComputerSettingListener2 listener = new ComputerSettingListener2(this);
      this.settingsStore.readComputerSetting(listener);
   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.clock);
      View button = this.functionView.getButton();
      button.setOnClickListener(new ClickDispatcher(this, 9));
      button.setBackgroundResource(R.drawable.i11_btn_back);
      ViewUtils.setBackgroundKeepPadding((RadioButton)this.findViewById(R.id.button_12h), R.drawable.window_top);
      ViewUtils.setBackgroundKeepPadding((RadioButton)this.findViewById(R.id.button_24h), R.drawable.window_bottom);
      // The listener is attached before check, so the initial selection also reaches it, unless
      // that button is already the checked one.
      this.setOnCheckedChangeListener(new OptionCheckListener(this, 2));
      int checkedId;
      // use12Hour defaults to false, so unless something sets it the 24-hour button is checked.
      if(this.use12Hour) {
         checkedId = R.id.button_12h;
      } else {
         checkedId = R.id.button_24h;
      }

      this.check(checkedId);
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
