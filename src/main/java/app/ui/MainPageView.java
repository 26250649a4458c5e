/*
 * Vertical full-size container for the main page that holds references to its header, operation,
 * list, slide, address and map parts. All of them are null after construction and are filled only
 * through the setters. On attach it sets the header to the Sensors style and asks PageTransitions
 * to call the flipper's current page. On detach it resets that flipper's page animations before
 * the base detach. viewFlipper has no setter here, and getViewFlipper returns the field as it
 * stands.
 */
package app.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;

import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.trip2.DeviceSettingsManager;

public final class MainPageView extends LinearLayout {

	public final FragmentManagerDelegate controller;
	public final DeviceSettingsManager dataSource;
	public int destinationItemHeight;
	public FunctionView functionView;
	public OperationView operationView;
	public FunctionListView functionListView;
	public boolean initialized;
    public FunctionListView functionLapListView;
	public FunctionListView functionSwitchListView;
	public SlidePanel slideView;
    public MapController mapController;
	public ViewFlipper viewFlipper;
	public AddressButtonsView postalAddressListView;

	/**
	 * controller and dataSource are final and stored as given; the layout setup runs last, after
	 * every view field has been cleared.
	 */
	public MainPageView(Context context, FragmentManagerDelegate controller2,
					   DeviceSettingsManager dataSource2) {
		super(context);
		initialized = false;
		functionView = null;
		functionListView = null;
		functionLapListView = null;
		functionSwitchListView = null;
		operationView = null;
		slideView = null;
		postalAddressListView = null;
		viewFlipper = null;
		this.controller = controller2;
		this.dataSource = dataSource2;
		setup(context);
	}

	private void setup(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		// The params fill both width and height; they are FrameLayout params because layout params
		// describe how the parent places this view, not how this LinearLayout arranges its
		// children.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		setLayoutParams(params);

		setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
	}
	
	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		// functionView is optional; without it only the current-page call runs.
		if (functionView != null) {
			functionView.setType(HeaderStyle.Sensors);
		}
		PageTransitions.callCurrentPage(viewFlipper);
	}

    @Override
    public final void onDetachedFromWindow() {
	    // Animations are reset before super.onDetachedFromWindow, while the flipper is still
	    // attached.
	    PageTransitions.resetPageAnimations(viewFlipper);
        super.onDetachedFromWindow();
    }
	
	/**
	 * Stored only; nothing in this class reads it.
	 */
	public void setDestinationItemHeight(int destinationItemHeight) {
		this.destinationItemHeight = destinationItemHeight;
	}

	public void setFunctionLapListView(FunctionListView functionLapListView) {
		this.functionLapListView = functionLapListView;
	}
	
	public void setFunctionListView(FunctionListView functionListView) {
		this.functionListView = functionListView;
	}
	
	public void setFunctionSwitchListView(FunctionListView functionSwitchListView) {
		this.functionSwitchListView = functionSwitchListView;
	}
	
	public void setFunctionView(FunctionView functionView) {
		this.functionView = functionView;
	}

	public void setMapController(MapController mapController) {
		this.mapController = mapController;
	}

	public void setOperationView(OperationView operationView) {
		this.operationView = operationView;
	}

	public void setPostalAddressListView(AddressButtonsView postalAddressListView) {
		this.postalAddressListView = postalAddressListView;
	}

	public void setSlideView(SlidePanel slideView) {
		this.slideView = slideView;
	}
}
