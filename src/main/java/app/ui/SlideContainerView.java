/*
 * Provides a full-size vertical container with a base background that hosts a ViewFlipper of pages
 * and a header FunctionView. On attach it sets the header style to Sensors and calls the flipper's
 * current page. On detach it resets page animations before detaching. Both functionView and
 * flipper start as null, so they must be assigned before the view is attached, or
 * onAttachedToWindow dereferences null.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;

import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.trip2.ExternalServiceAccount;

public final class SlideContainerView extends LinearLayout {
   public ViewFlipper flipper = null;
   public FunctionView functionView = null;
   public final ExternalServiceAccount host;
   public final FragmentManagerDelegate psyHost;
   public SlidePanel slideView = null;
   public boolean attached = false;

   public SlideContainerView(Context context, FragmentManagerDelegate psyHost, ExternalServiceAccount host) {
      super(context);
      this.psyHost = psyHost;
      this.host = host;
      this.setup(context);
   }

   private void setup(Context context) {
      this.setOrientation(1);
      // -1 for width and height is MATCH_PARENT, so the container fills its FrameLayout parent.
      this.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
      this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The header style must be set after super so the attach completes first; the page call then
      // runs against a flipper that is already attached.
      this.functionView.setType(HeaderStyle.Sensors);
      PageTransitions.callCurrentPage(this.flipper);
   }

   @Override
   public final void onDetachedFromWindow() {
      // Animations are reset before super detaches, while the flipper is still attached.
      PageTransitions.resetPageAnimations(this.flipper);
      super.onDetachedFromWindow();
   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }

   public void setSlideView(SlidePanel slideView) {
      this.slideView = slideView;
   }
}
