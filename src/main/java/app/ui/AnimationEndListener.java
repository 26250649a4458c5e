/*
 * Reports the end of a page transition animation to the page in PageTransitions.currentPage, then
 * clears that reference so later animation ends do nothing until it is set again. Slide-in-next
 * and fade-in count as moving In and slide-in-previous as Back; any other animation only clears
 * the reference.
 */
package app.ui;

import android.view.animation.Animation;

public final class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public final void onAnimationEnd(Animation animation) {
        if(PageTransitions.currentPage != null) {
            if(animation.equals(PageTransitions.slideInNext) || animation.equals(PageTransitions.fadeIn)) {
                PageTransitions.currentPage.onMove(Direction.In);
            }

            if(animation.equals(PageTransitions.slideInPrevious)) {
                PageTransitions.currentPage.onMove(Direction.Back);
            }

            PageTransitions.currentPage = null;
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
