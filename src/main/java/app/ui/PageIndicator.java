/*
 * Builds a full-width bar from the indicator4 layout on the base colour, holding left and right
 * text views, an optional right button and three or four page dots. setPage highlights one dot
 * with the point drawable and greys the rest, and setMarksVisibility shows or hides every dot at
 * once. The right button is shown only when the secondary push preferences have lap_availability
 * set.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeno.cycling.R;

import app.res.ResourceUtil;
import app.trip2.PushPreferences;

public final class PageIndicator extends FrameLayout {
   public PageIndicator(Context context) {
      super(context);
      this.setup(context);
   }

   private void setup(Context context) {
      // -1 is match_parent width and -2 is wrap_content height.
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
      this.setLayoutParams(layoutParams);
      View.inflate(context, R.layout.indicator4, this);
      Context viewContext = this.getContext();
      int baseColor = ResourceUtil.getColor(viewContext, R.color.base);
      this.setBackgroundColor(baseColor);
      PushPreferences preferences = PushPreferences.secondary;
      Button rightButton = this.getRightButton();
      // The right button is optional in the layout; 8 is GONE and 0 is VISIBLE.
      if (rightButton != null) {
         int visibility;
         // The preference is read once here, so a later change to lap_availability does not update
         // an existing bar.
         if (!preferences.prefs.getBoolean("lap_availability", false)) {
            visibility = 8;
         } else {
            visibility = 0;
         }

         rightButton.setVisibility(visibility);
      }
   }

   /**
    * Each getter looks the view up again on every call and returns null if the layout has no view
    * with that id.
    */
   public final TextView getLeftTextView() {
      return (TextView)this.findViewById(R.id.text_left);
   }

   public final Button getRightButton() {
      return (Button)this.findViewById(R.id.button_right);
   }

   public final TextView getRightTextView() {
      return (TextView)this.findViewById(R.id.text_right);
   }

   /**
    * Only the fourth dot may be absent; the first three are used without a null check.
    */
   public final void setMarksVisibility(int visibility) {
      ImageView page1 = (ImageView)this.findViewById(R.id.image_page1);
      ImageView page2 = (ImageView)this.findViewById(R.id.image_page2);
      ImageView page3 = (ImageView)this.findViewById(R.id.image_page3);
      ImageView page4 = (ImageView)this.findViewById(R.id.image_page4);
      page1.setVisibility(visibility);
      page2.setVisibility(visibility);
      page3.setVisibility(visibility);
      if (page4 != null) {
         page4.setVisibility(visibility);
      }
   }

   /**
    * page is zero-based; a value outside 0 to 3 leaves every dot unchanged, and page 3 without a
    * fourth dot greys the first three and highlights none.
    */
   public final void setPage(int page) {
      ImageView page1 = (ImageView)this.findViewById(R.id.image_page1);
      ImageView page2 = (ImageView)this.findViewById(R.id.image_page2);
      ImageView page3 = (ImageView)this.findViewById(R.id.image_page3);
      ImageView page4 = (ImageView)this.findViewById(R.id.image_page4);
      if (page == 0) {
         page1.setImageResource(R.drawable.point);
         page2.setImageResource(R.drawable.point_gray);
         page3.setImageResource(R.drawable.point_gray);
         if (page4 != null) {
            page4.setImageResource(R.drawable.point_gray);
         }
      } else if (page == 1) {
         page1.setImageResource(R.drawable.point_gray);
         page2.setImageResource(R.drawable.point);
         page3.setImageResource(R.drawable.point_gray);
         if (page4 != null) {
            page4.setImageResource(R.drawable.point_gray);
         }
      } else if (page == 2) {
         page1.setImageResource(R.drawable.point_gray);
         page2.setImageResource(R.drawable.point_gray);
         page3.setImageResource(R.drawable.point);
         if (page4 != null) {
            page4.setImageResource(R.drawable.point_gray);
         }
      } else if (page == 3) {
         page1.setImageResource(R.drawable.point_gray);
         page2.setImageResource(R.drawable.point_gray);
         page3.setImageResource(R.drawable.point_gray);
         if (page4 != null) {
            page4.setImageResource(R.drawable.point);
         }
      }
   }
}
