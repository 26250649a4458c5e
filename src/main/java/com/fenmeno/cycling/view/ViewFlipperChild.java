/*
 * Drives page navigation inside an Android ViewFlipper whose children may implement FlipPage. Each
 * step deactivates the outgoing child, binds or prepares the incoming one, activates it, picks
 * slide animations and then flips. State is static and shared by all flippers: six animations set
 * by loadAnimations, and one pending currentPage. A shared listener tells that page when its entry
 * animation ends and then clears it. loadAnimations must run first, otherwise every flip is
 * unanimated and the listener never fires.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public class ViewFlipperChild {

    private static final String tag = ViewFlipperChild.class.getSimpleName();

    /**
     * In is reported when a page enters going forward (right or bottom), Back when it returns via
     * the left-in slide.
     */
    enum AnimationType {
        In, Back, Out
    };

    public interface FlipCondition
    {
        boolean canFlip();
    }

    /**
     * Implemented by child views. The order of calls is bindData (forward or reset) or
     * prepareWithData (backward), then activate. deactivate is called on the page being left, and
     * onAnimationFinished after its entry animation.
     */
    public interface FlipPage
    {
        void bindData(Object data);
        void prepareWithData(Object data);
        void activate();
        void deactivate();
        void onAnimationFinished(AnimationType animType);
    }

    /**
     * isReusable decides whether the child already after the displayed one may be kept; otherwise
     * createView supplies a fresh child to append.
     */
    public interface ChildFactory
    {
        boolean isReusable(View view);
        View createView();
    }

    public static final class NamedValue {
        public String name;
        public Object value;

        public NamedValue(String _name, Object _value) {
            name = _name;
            value = _value;
        }
    }

    private static Animation rightInAnimation = null;
    private static Animation leftInAnimation = null;
    private static Animation rightOutAnimation = null;
    private static Animation leftOutAnimation = null;
    private static Animation bottomInAnimation = null;
    private static Animation bottomOutAnimation = null;

    /**
     * Page waiting for its entry animation to end. It is set by showNextInternal and by non-bottom
     * showPrevious, and cleared by the listener, clearCurrentPage or the showOnly path.
     */
    private static FlipPage currentPage = null;

    private static Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only the three entry animations carry this listener, so out animations never reach
            // here.
            if (currentPage != null) {
                if (animation.equals(rightInAnimation) || (animation.equals(bottomInAnimation))) {
                    currentPage.onAnimationFinished(AnimationType.In);
                }
                if (animation.equals(leftInAnimation)) {
                    currentPage.onAnimationFinished(AnimationType.Back);
                }
                // Cleared so a later animation end cannot notify the same page a second time.
                currentPage = null;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private ViewFlipperChild() {
    }

    /**
     * Detaches the listener before dropping each reference. Afterwards the show methods pass null
     * animations, so flips are instant and no page is notified.
     */
    public static void clearAnimations() {
        if (rightInAnimation != null) {
            rightInAnimation.setAnimationListener(null);
        }
        rightInAnimation = null;
        if (leftInAnimation != null) {
            leftInAnimation.setAnimationListener(null);
        }
        leftInAnimation = null;
        rightOutAnimation = null;
        leftOutAnimation = null;
        if (bottomInAnimation != null) {
            bottomInAnimation.setAnimationListener(null);
        }
        bottomInAnimation = null;
        bottomOutAnimation = null;
    }

    /**
     * Only the three entry animations get the listener, because completion is reported for the
     * page coming in, not for the one leaving.
     */
    public static void loadAnimations(Context context) {
        rightInAnimation = AnimationUtils.loadAnimation(context, R.anim.right_in);
        rightInAnimation.setAnimationListener(animationListener);
        leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.left_in);
        leftInAnimation.setAnimationListener(animationListener);
        rightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.right_out);
        leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.left_out);
        bottomInAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        bottomInAnimation.setAnimationListener(animationListener);
        bottomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.bottom_out);
    }

    /**
     * Wraps forward around the children: with nc = 3 and displayed child 2, the next view is child
     * 0. The next page is bound with null, not with caller data.
     */
    public static void showNextWithoutAnimation(ViewFlipper viewFlipper) {
        if (viewFlipper == null)
            return;
        // With no children both views stay null, so no page callbacks run, but showNext is still
        // called.
        View currentView = null, nextView = null;
        int nc = viewFlipper.getChildCount();
        if (nc > 0) {
            int i = viewFlipper.getDisplayedChild();
            currentView = viewFlipper.getChildAt(i);
            nextView = viewFlipper.getChildAt((i + 1) % nc);
        }
        if (currentView instanceof FlipPage) {
            ((FlipPage) currentView).deactivate();
        }
        if (nextView instanceof FlipPage) {
            ((FlipPage) nextView).bindData(null);
            ((FlipPage) nextView).activate();
        }
        // Clearing the flipper's animations lasts beyond this call, until a later call sets them
        // again.
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
        viewFlipper.showNext();
    }

    /**
     * Always slides in from the right; only a direct call to showNextInternal can choose the
     * bottom entry.
     */
    public static void showNextWithFactory(ViewFlipper viewFlipper,
                                           Object data, ChildFactory childFactory) {
        showNextInternal(viewFlipper, false, data, childFactory);
    }

    /**
     * Wraps backward: with nc = 3 and displayed child 0, i becomes -1 + 3 = 2.
     */
    public static void showPreviousWithoutAnimation(ViewFlipper viewFlipper) {
        if (viewFlipper == null)
            return;
        View currentView = null, nextView = null;
        int nc = viewFlipper.getChildCount();
        if (nc > 0) {
            int i = viewFlipper.getDisplayedChild();
            currentView = viewFlipper.getChildAt(i);
            i--;
            if (i < 0) i += nc;
            nextView = viewFlipper.getChildAt(i);
        }
        if (currentView instanceof FlipPage) {
            ((FlipPage) currentView).deactivate();
        }
        if (nextView instanceof FlipPage) {
            ((FlipPage) nextView).bindData(null);
            ((FlipPage) nextView).activate();
        }
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
        viewFlipper.showPrevious();
    }

    public static void showPreviousWithOptions(ViewFlipper viewFlipper, Object data,
                                               boolean clearAhead, boolean fromBottom) {
        showPrevious(viewFlipper, data, clearAhead, fromBottom, false);
    }

    public static void showPreviousWithData(ViewFlipper viewFlipper, Object data) {
        showPrevious(viewFlipper, data, false, false, false);
    }

    /**
     * Unlike showPreviousWithoutAnimation, this does not wrap. At displayed child 0 the next view
     * stays null, so only the current page is deactivated. showOnly flips without animation and
     * reports Back at once.
     */
    public static void showPrevious(ViewFlipper viewFlipper, Object data,
                                    boolean clearAhead, boolean fromBottom, boolean showOnly) {
        if (viewFlipper == null)
            return;
        View currentView = null, nextView = null;
        int nc = viewFlipper.getChildCount();
        if (nc > 0) {
            int i = viewFlipper.getDisplayedChild();
            currentView = viewFlipper.getChildAt(i);
            if (i > 0) {
                i--;
                nextView = viewFlipper.getChildAt(i);
            }
        }
        if (currentView instanceof FlipPage) {
            ((FlipPage) currentView).deactivate();
        }
        if (nextView instanceof FlipPage) {
            ((FlipPage) nextView).prepareWithData(data);
            ((FlipPage) nextView).activate();
            // A bottom return uses no in-animation and an out-animation without a listener, so no
            // completion would ever arrive; currentPage is therefore not set.
            if (!fromBottom) {
                currentPage = (FlipPage) nextView;
            }
        }
        if (showOnly) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            // With no animation the listener will not fire, so Back is delivered here directly.
            if (!fromBottom && currentPage != null) {
                currentPage.onAnimationFinished(AnimationType.Back);
                currentPage = null;
            }
        } else if (fromBottom) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(bottomOutAnimation);
        } else {
            viewFlipper.setInAnimation(leftInAnimation);
            viewFlipper.setOutAnimation(rightOutAnimation);
        }
        viewFlipper.showPrevious();

        // drop the pages after the one now shown
        if (clearAhead && viewFlipper != null) {
            int nc1 = viewFlipper.getChildCount();
            if (nc1 > 0) {
                // After the flip, for example nc1 = 4 with child 1 displayed: index 2 and count 2,
                // so children 2 and 3 are removed.
                int index = viewFlipper.getDisplayedChild() + 1;
                int count = nc1 - index;
                if (count > 0) {
                    viewFlipper.removeViews(index, count);
                    new StringBuilder("index ").append(index).append(" count ").append(count);
                }
            }
        }

    }

    /**
     * childFactory must be non-null, since it is used whenever a next view is missing or checked
     * for reuse. On an empty flipper i stays -1, so index 0 and count 0 remove nothing and the new
     * child is added first.
     */
    public static void showNextInternal(ViewFlipper viewFlipper, boolean fromBottom,
                                        Object data, ChildFactory childFactory) {
        if (viewFlipper == null)
            return;

        View currentView = null, nextView = null;
        int i = -1;
        int nc = viewFlipper.getChildCount();
        if (nc > 0) {
            i = viewFlipper.getDisplayedChild();
            currentView = viewFlipper.getChildAt(i);
            nextView = viewFlipper.getChildAt(i + 1);
        }
        // Child i + 1 past the end yields null. Example: nc = 4, i = 1 and child 2 not reusable,
        // so children 2 and 3 are dropped and a new child becomes index 2.
        if (nextView == null || (!childFactory.isReusable(nextView))) {
            int index = i + 1;
            int count = nc - index;
            if (count > 0) {
                viewFlipper.removeViews(index, count);
            }
            nextView = childFactory.createView();
            viewFlipper.addView(nextView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (currentView instanceof FlipPage) {
            ((FlipPage) currentView).deactivate();
        }
        if (nextView instanceof FlipPage) {
            ((FlipPage) nextView).bindData(data);
            ((FlipPage) nextView).activate();
            // Recorded so the listener reports In when the right-in or bottom-in animation ends.
            currentPage = (FlipPage) nextView;
        }
        // Bottom entry slides the new page up over the current one, which leaves without
        // animation.
        if (fromBottom) {
            viewFlipper.setInAnimation(bottomInAnimation);
            viewFlipper.setOutAnimation(null);
        } else {
            viewFlipper.setInAnimation(rightInAnimation);
            viewFlipper.setOutAnimation(leftOutAnimation);
        }
        viewFlipper.showNext();
    }

    /**
     * True while a page still awaits its entry-animation callback.
     */
    public static boolean hasCurrentPage() {
        return currentPage != null;
    }

    public static void clearCurrentPage() {
        currentPage = null;
    }

    /**
     * Rebinds the shown page with null and activates it again, without deactivating it first and
     * without flipping.
     */
    public static void resetDisplayedPage(ViewFlipper viewFlipper) {
        if (viewFlipper == null || viewFlipper.getChildCount() <= 0) {
            return;
        }

        int i = viewFlipper.getDisplayedChild();
        View currentView = viewFlipper.getChildAt(i);
        if (currentView instanceof FlipPage) {
            ((FlipPage) currentView).bindData(null);
            ((FlipPage) currentView).activate();
        }
    }

    /**
     * Deactivates the shown page and removes the flipper's animations, so its next flip is instant
     * unless a show method sets them again.
     */
    public static void clearDisplayedPage(ViewFlipper viewFlipper) {
        if (viewFlipper == null) {
            return;
        }
        if (viewFlipper.getChildCount() > 0) {
            int i = viewFlipper.getDisplayedChild();
            View currentView = viewFlipper.getChildAt(i);
            if (currentView instanceof FlipPage) {
                ((FlipPage) currentView).deactivate();
            }
        }
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
    }

}
