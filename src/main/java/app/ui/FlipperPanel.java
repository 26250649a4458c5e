/*
 * Vertical, full-screen panel that holds a three-page ViewFlipper and a FunctionView whose radio
 * group switches between the pages. The views it works with are handed in through public fields
 * and setters after construction. Both viewFlipper and functionView must be set before the panel
 * is attached, because onAttachedToWindow uses them. On attach it registers a local broadcast
 * receiver, shows page 1, checks the list button and installs an OptionCheckListener in mode 0 to
 * turn button changes into page flips. On detach it undoes these steps in reverse order.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.cycling.callback.DispatchReceiver;
import app.res.ResourceUtil;
import app.trip2.TripManager;

import com.fenmeno.cycling.R;

public final class FlipperPanel extends LinearLayout {
    public MapController mapController;
    public FilterSelectView filterView;
    public TitleEditView titleEditView;
    public int indicatorHeight;
    public TypeSelectorController filterStore;
    public ImportButtonHelper tripSource;

    public boolean active = false;
    public boolean pending = false;
    public final TripManager settings;
    public final FragmentManagerDelegate presenter;
    public SlidePanel slideView = null;
    public FunctionView functionView = null;
    public OperationView operationView = null;
    public ViewFlipper viewFlipper = null;
    /**
     * One receiver instance lives as long as the panel, so the object unregistered on detach is
     * the same one that was registered on attach.
     */
    public final DispatchReceiver receiver = new DispatchReceiver(this,15);

    public FlipperPanel(Context context, FragmentManagerDelegate presenter, TripManager settings) {
        super(context);
        this.presenter = presenter;
        this.settings = settings;
        setup(context);
    }


    private void setup(Context context) 
    {
    	setOrientation(VERTICAL);
    	// Uses FrameLayout params that fill the parent in both directions, so the panel covers its
    	// container.
    	setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
	}

    public ViewFlipper getViewFlipper() {
        return this.viewFlipper;
    }
    
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();        
        // The receiver hears these six actions only while the panel is attached. Each attach
        // registers it and each detach unregisters it, so the two calls stay paired.
        IntentFilter iF = new IntentFilter();
        iF.addAction("ACTION_CHANGE_TO_CALENDAR");
        iF.addAction("ACTION_CC_OVERWROTE_SETTINGS");
        iF.addAction("ACTION_CC_DISCONNECTED");
        iF.addAction("ACTION_TOPMENU_CLOSED");
        iF.addAction("ACTION_ACTIVITY_LIST_MONTHLY_SUMMARIES");
        iF.addAction("ACTION_ACTIVITY_LIST_UPDATE");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(this.receiver, iF);
		// Start on the list page
		viewFlipper.setDisplayedChild(1);
		// The list button is checked before the listener is installed, so this check flips no
		// page. The flipper already shows page 1, which is the page mode 0 maps to button_list.
		RadioGroup radioGroup = this.functionView.getRadioGroup();
		radioGroup.check(R.id.button_list);
		radioGroup.setOnCheckedChangeListener(new OptionCheckListener(this, 0));
		PageTransitions.callCurrentPage(viewFlipper);
    }
    
    @Override
    public final void onDetachedFromWindow() 
    {
		// Tear-down runs in reverse of attach: reset the animations, remove the listener so a
		// later check change cannot flip pages, unregister the receiver, and only then call the
		// superclass.
		PageTransitions.resetPageAnimations(viewFlipper);
		RadioGroup radioGroup = this.functionView.getRadioGroup();
		radioGroup.setOnCheckedChangeListener(null);
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(this.receiver);
        super.onDetachedFromWindow();
    }

    public void setFilterView(FilterSelectView filterView) {
        this.filterView = filterView;
    }

    /**
     * Must be called before the panel is attached, since onAttachedToWindow reads this view's
     * radio group.
     */
    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setIndicatorHeight(int height) {
        this.indicatorHeight = height;
    }

    public void setMapController(MapController mapC) {
        this.mapController = mapC;
    }

    public void setOperationView(OperationView opView) {
        this.operationView = opView;
    }

    public void setSlideView(SlidePanel slideV) {
        this.slideView = slideV;
    }

    public void setTitleEditView(TitleEditView titleEditView) {
        this.titleEditView = titleEditView;
    }
}
