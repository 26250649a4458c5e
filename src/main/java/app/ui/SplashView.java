/*
 * Full-screen splash overlay that fills its parent, inflates the splash layout over a gray
 * background and consumes every touch that reaches it, so no touch passes to views behind it while
 * it is shown.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.fenmeno.cycling.R;

import app.res.ResourceUtil;

public final class SplashView extends FrameLayout {
   public SplashView(Context context) {
      super(context);
      this.setup(context);
   }

   private void setup(Context context) {
      this.setLayoutParams(new LayoutParams(-1, -1));
      inflate(context, R.layout.splash, this);
      this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.gray));
   }

   // Consumes every touch event.
   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      return true;
   }
}
