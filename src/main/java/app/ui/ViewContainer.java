/*
 * Builds a full-screen vertical container with the base background that holds a page flipper and
 * the shared views set on it. On attach it has PageTransitions call the flipper's current page,
 * and on detach it resets the page animations. The constructor leaves flipper null and no setter
 * here assigns it, so its value at attach time comes from code writing the public field.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;
import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.trip2.EmptyTripRepository;

public final class ViewContainer extends LinearLayout {
    public final FragmentManagerDelegate controller;
    public ViewFlipper flipper;
    public FunctionView functionView;
    public final EmptyTripRepository model;
    public OperationView operationView;
    public boolean showing;
    public SlidePanel slideView;

    public ViewContainer(Context context, FragmentManagerDelegate controller, EmptyTripRepository model) {
        super(context);
        this.showing = false;
        this.slideView = null;
        this.functionView = null;
        this.operationView = null;
        this.flipper = null;
        this.controller = controller;
        this.model = model;
        this.setup(context);
    }

    private void setup(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        // Both -1 values are MATCH_PARENT, so the container fills its FrameLayout parent.
        this.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        PageTransitions.callCurrentPage(this.flipper);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Animations are reset while the view is still attached, before the superclass detaches
        // it.
        PageTransitions.resetPageAnimations(this.flipper);
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setSlideView(SlidePanel slidePanel) {
        this.slideView = slidePanel;
    }
}
