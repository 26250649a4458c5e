/*
 * A full-size vertical container with the base background colour that turns a shared FunctionView
 * into a title bar reading all-activity, with a menu button, each time it is attached to a window.
 * On detach it removes that button's click handler. setFunctionView must be called before the view
 * is attached, because onAttachedToWindow reaches functionView, which starts as null.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.trip2.TripDelegate;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

public final class ActivityHeaderView extends LinearLayout {
    public FunctionView functionView = null;
    public final TripDelegate model;
    public int operationHeight;
    public SlidePanel slideView = null;
    public boolean enabled = false;
    public final FragmentManagerDelegate deviceSettings;
    
    public ActivityHeaderView(Context context, FragmentManagerDelegate deviceSettings, TripDelegate model) {
        super(context);
        this.deviceSettings = deviceSettings;
        this.model = model;
        setup(context);
    }
    
    private void setup(Context context) {
        setOrientation(VERTICAL);
        // The params are FrameLayout's type, matching a FrameLayout parent, and fill it in both
        // directions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }
    
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        showMenuButton();
    }
    
    @Override
    public final void onDetachedFromWindow() {
        // Drops the ClickDispatcher that showMenuButton gave this view, so the header button no
        // longer points back here; the next attach installs a new one.
        functionView.getButton().setOnClickListener(null);
        super.onDetachedFromWindow();
    }
    
    public final void showMenuButton() {
        FunctionView view = this.functionView;
        view.setType(HeaderStyle.Title);
        view.setTitle(R.string.all_activity);
        View button = this.functionView.getButton();
        // The dispatcher receives this view and the code 7, and it decides what a tap on the menu
        // button does.
        button.setOnClickListener(new ClickDispatcher(this, 7));
        button.setBackgroundResource(R.drawable.i05_btn_menu);
    }
    
    public final void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }
    
    public final void setOperationHeight(int operationHeight) {
        this.operationHeight = operationHeight;
    }
    
    public final void setSlideView(SlidePanel slideView) {
        this.slideView = slideView;
    }
    
}
