/*
 * Root view for the sensor screens: a vertical layout on the base color that fills its parent.
 * Other code hands it the header delegate, settings, function view, slide panel, map controller
 * and view flipper. On attach it switches the header to the sensors style and calls the flipper's
 * current page. On detach it resets the page animations. functionView must be set before the view
 * is attached.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;

import app.res.ResourceUtil;
import app.compat.FragmentManagerDelegate;
import app.trip2.DeviceController;

public final class ScreenContainer extends LinearLayout
{
    public boolean ready = false;
    public final FragmentManagerDelegate header;
    public SlidePanel slideView = null;
    public FunctionView functionView = null;
    public MapController mapController;
    public ViewFlipper viewFlipper = null;
    public final DeviceController settings;
    public ScreenContainer(Context context, FragmentManagerDelegate header, DeviceController settings)
    {
        super(context);
        this.header = header;
        this.settings = settings;
        setup(context);
    }

    private void setup(Context context)
    {
        setOrientation(VERTICAL);
        // These are FrameLayout params, matching a FrameLayout parent, and fill it both ways.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        int color = ResourceUtil.getColor(getContext(), R.color.base);
        setBackgroundColor(color);
    }

    public ViewFlipper getViewFlipper()
    {
        return viewFlipper;
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Used without a null check, so setFunctionView must run before attachment.
        functionView.setType(HeaderStyle.Sensors);
        PageTransitions.callCurrentPage(viewFlipper);
    }

    @Override
    public final void onDetachedFromWindow()
    {
        // Animations are reset before the superclass detach runs.
        PageTransitions.resetPageAnimations(viewFlipper);
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView v)
    {
        this.functionView = v;
    }

    public void setMapController(MapController m)
    {
        mapController = m;
    }

    public void setSlideView(SlidePanel s)
    {
        slideView = s;
    }
}
