/*
 * Routes a click to refresh(true), performAction(0) or performAction(1) on a CcActivityListView,
 * picked by the mode given at construction.
 */
package app.ui;

import android.view.View;

public final class ClickAction implements View.OnClickListener {
   public final int mMode;
   public final CcActivityListView target;

   public ClickAction(CcActivityListView target, int mode) {
      this.mMode = mode;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch(this.mMode) {
      case 0:
         this.target.refresh(true);
         return;
      case 1:
         this.target.performAction(0);
         return;
      // Every mode other than 0 and 1 lands here.
      default:
         this.target.performAction(1);
         return;
      }
   }
}
