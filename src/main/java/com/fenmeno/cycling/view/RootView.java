/*
 * Frame layout over a slide panel and a function bar that intercepts touches to enlarge the hit
 * area of the bar's two buttons and to block touches near an open panel. On down it records
 * whether the touch began in an enlarged area, and on move it clears that record if the finger
 * leaves. On up it clicks the enabled button when the release lands in the margin around the
 * button. Both setters must be called before any touch reaches the children.
 */
package com.fenmeno.cycling.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.FunctionView;
import app.ui.PageTransitions;
import app.ui.SlidePanel;

public class RootView extends FrameLayout {

    public RootView(Context context, AttributeSet attr) {
        super(context, attr);
        setup(context);
    }

    /**
     * Set on down and kept across the later events of the same gesture.
     */
    public boolean buttonPressed;
    public boolean rightButtonPressed;

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int pointerCount = ev.getPointerCount();

        // Returning true keeps the event from the children, so touches are blocked until both
        // views are set, during a page transition, while the panel animates, or when more than one
        // finger is down.
        if (slideView == null || functionView == null || PageTransitions.currentPage != null
                || slideView.animating || pointerCount > 1) {
            return true;
        }

        float x = ev.getRawX();
        float y = ev.getRawY();
        float density = getResources().getDisplayMetrics().density;

        Rect btnRect = new Rect();
        View btn = functionView.getButton();
        btn.getGlobalVisibleRect(btnRect);
        Rect rightBtnRect = new Rect();
        View rightBtn = functionView.getRightButton();
        rightBtn.getGlobalVisibleRect(rightBtnRect);

        // Touch targets are enlarged around the visible buttons
        int padding = (int) (10 * density);
        // The left target grows by padding on the left, right and bottom but not the top. At
        // density 2, padding is 20 px, so a button at (100,50)-(200,90) gets a target of
        // (80,50)-(220,110).
        Rect tgtRect = new Rect();
        tgtRect.left = btnRect.left - padding;
        tgtRect.top = btnRect.top - 0;
        tgtRect.right = btnRect.right + padding;
        tgtRect.bottom = btnRect.bottom + padding;

        Rect rightTgtRect = new Rect();
        // The right target grows only to the left, by 40 dp.
        rightTgtRect.left = rightBtnRect.left - (int) (40 * density);
        rightTgtRect.top = rightBtnRect.top - 0;
        rightTgtRect.right = rightBtnRect.right - 0;
        rightTgtRect.bottom = rightBtnRect.bottom - 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                buttonPressed = tgtRect.contains((int) x, (int) y);
                rightButtonPressed = rightTgtRect.contains((int) x, (int) y);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (buttonPressed) {
                    buttonPressed = false;
                    if (tgtRect.contains((int) x, (int) y)) {
                        // Releases on the button itself are left to the button's own handling;
                        // only the extra margin triggers performClick here.
                        if (btn.isEnabled() && !btnRect.contains((int) x, (int) y)) {
                            btn.performClick();
                            rightButtonPressed = false;
                            return true;
                        }
                    }
                }
                if (rightButtonPressed) {
                    rightButtonPressed = false;
                    if (rightTgtRect.contains((int) x, (int) y)) {
                        if (rightBtn.isEnabled() && !rightBtnRect.contains((int) x, (int) y)) {
                            rightBtn.performClick();
                            return true;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (buttonPressed) buttonPressed = tgtRect.contains((int) x, (int) y);
                if (rightButtonPressed) rightButtonPressed = rightTgtRect.contains((int) x, (int) y);
                break;
        }

        Rect funcViewRect = new Rect();
        // btnRect is reused here. It takes the function view's bounds and is then cut to the band
        // from the left target's bottom down to the slide view's bottom; funcViewRect holds the
        // slide view's bounds.
        functionView.getGlobalVisibleRect(btnRect);
        slideView.getGlobalVisibleRect(funcViewRect);
        btnRect.top = tgtRect.bottom;
        btnRect.bottom = funcViewRect.bottom;

        if (slideView.opened) {
            if (btnRect.contains((int) x, (int) y)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) { return false; }

    public void setSlideView(SlidePanel view) {
        slideView = view;
    }

    public void setFunctionView(FunctionView view) {
        functionView = view;
    }

    private void setup(Context context) { }
    public SlidePanel slideView;
    public FunctionView functionView;
}
