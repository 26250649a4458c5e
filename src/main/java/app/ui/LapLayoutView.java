/*
 * Settings screen for the lap page layout: one radio group picks a division count and another a
 * time option, and a selected button shows a check balloon. refresh stores a Config. setup2 reads
 * configByteC as the division and configByteB as a one-based time choice to preselect buttons. So
 * a Config must have been refreshed, and the button arrays and groups set, before setup2 runs.
 * Click listeners report choices back, and release removes them.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.fenmeno.cycling.R;

import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.sensor.Config;

public final class LapLayoutView extends ScrollView implements ScreenController {
   /**
    * Division buttons: index 0 stands for 3 divisions and index 1 for 6; setup2 needs at least two
    * entries.
    */
   public RadioButton[] divButtons;
   /**
    * Time option buttons indexed from 0; index i pairs with the group id button_sec(i+1).
    */
   public RadioButton[] secButtons;
   public RadioGroup divGroup;
   public RadioGroup secGroup;
   public FunctionView functionView;
   public Config data;

   public LapLayoutView(Context context) {
      super(context);
   }

   public static void setDivision(LapLayoutView view, int division) {
      view.setChecked(division);
   }

   public static void setSecond(LapLayoutView view, int index) {
      view.setChecked2(index);
   }

   /**
    * Maps a division button id back to its count, 1 to 8; any other id gives 0.
    */
   public static int divisionFromId(int id) {
      int division;
      if(id == R.id.button_div1) {
         division = 1;
      } else if(id == R.id.button_div2) {
         division = 2;
      } else if(id == R.id.button_div3) {
         division = 3;
      } else if(id == R.id.button_div4) {
         division = 4;
      } else if(id == R.id.button_div5) {
         division = 5;
      } else if(id == R.id.button_div6) {
         division = 6;
      } else if(id == R.id.button_div7) {
         division = 7;
      } else if(id == R.id.button_div8) {
         division = 8;
      } else {
         division = 0;
      }

      return division;
   }

   // the first button stands for 3 divisions, the second for 6
   private void setChecked(int division) {
      for(int index = 0; index < this.divButtons.length; ++index) {
         boolean checked;
         if((index == 0 && division == 3) || (index == 1 && division == 6)) {
            checked = true;
         } else {
            checked = false;
         }

         this.divButtons[index].setChecked(checked);
         RadioButton button = this.divButtons[index];
         int drawable;
         if(checked) {
            drawable = R.drawable.i05_bar_balloon_check;
         } else {
            drawable = 0;
         }

         // The balloon goes on the right of the checked button and is cleared on the rest, so at
         // most one of the first two buttons shows it.
         button.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
      }

      int checkedId;
      // The group check is separate from the loop. Divisions other than 3 or 6 still select their
      // group id while no button in divButtons shows the balloon.
      switch(division) {
      case 1:
         checkedId = R.id.button_div1;
         break;
      case 2:
         checkedId = R.id.button_div2;
         break;
      case 3:
         checkedId = R.id.button_div3;
         break;
      case 4:
         checkedId = R.id.button_div4;
         break;
      case 5:
         checkedId = R.id.button_div5;
         break;
      case 6:
         checkedId = R.id.button_div6;
         break;
      case 7:
         checkedId = R.id.button_div7;
         break;
      case 8:
         checkedId = R.id.button_div8;
         break;
      default:
         checkedId = 0;
      }

      this.divGroup.check(checkedId);
   }

   private void setChecked2(int selected) {
      for(int index = 0; index < this.secButtons.length; ++index) {
         // Only the button at selected is checked and shows the balloon; an index outside the
         // array clears all of them.
         this.secButtons[index].setChecked(selected == index);
         RadioButton button = this.secButtons[index];
         int drawable;
         if(selected == index) {
            drawable = R.drawable.i05_bar_balloon_check;
         } else {
            drawable = 0;
         }

         button.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
      }

      int checkedId;
      // selected is zero-based, so index 2 becomes case 3 and checks button_sec3; indexes outside
      // 0 to 4 pass 0 to check.
      switch(selected + 1) {
      case 1:
         checkedId = R.id.button_sec1;
         break;
      case 2:
         checkedId = R.id.button_sec2;
         break;
      case 3:
         checkedId = R.id.button_sec3;
         break;
      case 4:
         checkedId = R.id.button_sec4;
         break;
      case 5:
         checkedId = R.id.button_sec5;
         break;
      default:
         checkedId = 0;
      }

      this.secGroup.check(checkedId);
   }

   @Override
   public final void release() {
      this.functionView.getButton().setOnClickListener(null);
      int secIndex = 0;

      int divIndex;
      RadioButton[] buttons;
      // Clears the listeners that setup2 attached to the two button arrays.
      for(divIndex = secIndex; divIndex < this.divButtons.length; ++divIndex) {
         buttons = this.divButtons;
         buttons[divIndex].setOnClickListener(null);
      }

      while(secIndex < this.secButtons.length) {
         buttons = this.secButtons;
         buttons[secIndex].setOnClickListener(null);
         ++secIndex;
      }

      ((RadioGroup)this.findViewById(R.id.group_div)).setOnCheckedChangeListener(null);
      ((RadioGroup)this.findViewById(R.id.group_sec)).setOnCheckedChangeListener(null);
   }

   @Override
   public final void onMove(Direction action) {
   }

   @Override
   public final void onPageEvent(Object event) {
   }

   @Override
   public final void refresh(Object data) {
      if(data instanceof Config) {
         this.data = (Config)data;
      }

   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.lap_page_layout);
      View button = this.functionView.getButton();
      button.setOnClickListener(new DivisionClickListener(this, 0));
      button.setBackgroundResource(R.drawable.i11_btn_back);
      Drawable icon = ResourceUtil.getDrawable(this.getContext(), R.drawable.i05_bar_grayonly_icon);
      int width = icon.getIntrinsicWidth();
      int height = icon.getIntrinsicHeight();
      icon.setBounds(0, 0, width, height);
      RadioButton[] divButtons = this.divButtons;
      // Only the first two division buttons get click listeners.
      divButtons[0].setOnClickListener(new DivisionClickListener(this, 1));
      divButtons[1].setOnClickListener(new DivisionClickListener(this, 2));

      for(int index = 0; index < this.secButtons.length; ++index) {
         // Each time button's listener is given its own index.
         this.secButtons[index].setOnClickListener(new ActionClickListener(this, index, 4));
      }

      ViewUtils.setBackgroundKeepPadding((FrameLayout)this.findViewById(R.id.group_div3), R.drawable.window_top);
      ViewUtils.setBackgroundKeepPadding((FrameLayout)this.findViewById(R.id.group_div6), R.drawable.window_bottom);
      ViewUtils.setBackgroundKeepPadding((FrameLayout)this.findViewById(R.id.group_sec1), R.drawable.window_top);
      ViewUtils.setBackgroundKeepPadding((FrameLayout)this.findViewById(R.id.group_sec2), R.drawable.window_center);
      ViewUtils.setBackgroundKeepPadding((FrameLayout)this.findViewById(R.id.group_sec3), R.drawable.window_center);
      ViewUtils.setBackgroundKeepPadding((FrameLayout)this.findViewById(R.id.group_sec4), R.drawable.window_center);
      ViewUtils.setBackgroundKeepPadding((FrameLayout)this.findViewById(R.id.group_sec5), R.drawable.window_bottom);
      // The group listener is attached before the saved values are applied, so the group check
      // inside setChecked below also reaches it.
      this.divGroup.setOnCheckedChangeListener(new RadioCheckListener(1));
      byte division = this.data.configByteC;
      // A division of 0 or below leaves the division buttons as they are; for example configByteC
      // 6 checks divButtons[1] and button_div6.
      if(division > 0) {
         this.setChecked(division);
      }

      byte seconds = this.data.configByteB;
      // configByteB is one-based: 1 selects index 0, and 0 or below selects nothing.
      if(seconds > 0) {
         this.setChecked2(seconds - 1);
      }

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
