/*
 * Shows a page of mail provider buttons, each bound to a fixed provider index. setup2 titles the
 * page, wires the back button and binds eight buttons through bindButton. Each button gets an
 * ActionClickListener carrying its index. release clears those listeners again. Both helpers skip
 * ids absent from the inflated layout.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

import app.compat.FragmentManagerDelegate;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;

public final class MailServiceSelectorView extends LinearLayout implements ScreenController {
   public FunctionView functionView;
   public DeviceInfo pageData;
   public FragmentManagerDelegate host;
   public BaseController settingsHost;

   public MailServiceSelectorView(Context context) {
      super(context);
   }

   /**
    * Absent ids are ignored, so release works on layouts that omit some buttons.
    */
   public final void clearButton(int id) {
      ImageButton button = (ImageButton)this.findViewById(id);
      if(button != null) {
         button.setOnClickListener((OnClickListener)null);
      }

   }

   /**
    * Passes the provider index to the listener with mode 10. The button for index 0 is hidden
    * (GONE) even though it still gets a listener.
    */
   public final void bindButton(int id, final int service) {
      ImageButton button = (ImageButton)this.findViewById(id);
      if(button != null) {
         button.setOnClickListener((OnClickListener)(new ActionClickListener(this, service, 10)));
         if(service == 0) {
            button.setVisibility(View.GONE);
         }
      }

   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
   }

   @Override
   public final void onMove(Direction direction) {
   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
   }

   @Override
   public final void onPageEvent(Object data) {
   }

   /**
    * Only DeviceInfo data is kept; anything else is ignored.
    */
   @Override
   public final void refresh(Object data) {
      if(data instanceof DeviceInfo) {
         this.pageData = (DeviceInfo)data;
      }

   }

   /**
    * Clears the same eight buttons that setup2 wires.
    */
   @Override
   public final void release() {
      this.functionView.getButton().setOnClickListener((OnClickListener)null);
      this.clearButton(R.id.button_google);
      this.clearButton(R.id.button_yahoo);
      this.clearButton(R.id.button_yahoo_japan);
      this.clearButton(R.id.button_aol);
      this.clearButton(R.id.button_outlook);
      this.clearButton(R.id.button_softbank);
      this.clearButton(R.id.button_docomo);
      this.clearButton(R.id.button_etc);
   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.mail_account);
      View backButton = this.functionView.getButton();
      backButton.setOnClickListener(new ClickDispatcher(this, 29));
      backButton.setBackgroundResource(R.drawable.i11_btn_back);
      // The indices are not contiguous: docomo is 7 and etc is 9, so no button carries 6 or 8.
      this.bindButton(R.id.button_google, 0);
      this.bindButton(R.id.button_yahoo, 1);
      this.bindButton(R.id.button_yahoo_japan, 2);
      this.bindButton(R.id.button_aol, 3);
      this.bindButton(R.id.button_outlook, 4);
      this.bindButton(R.id.button_softbank, 5);
      this.bindButton(R.id.button_docomo, 7);
      this.bindButton(R.id.button_etc, 9);
   }
}
