package app.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import app.compat.FragmentManagerDelegate;
import app.trip2.TripRepository;

/**
 * The root container view hosting paged content.
 */
public final class PageFlipper extends ViewFlipper {

    /** Reference to pager operations. */
    public SlidePanel slideView = null;

    /** Reference to top, left and right function. */
    public FunctionView functionView = null;

    /** Table of Altitude preset list. */
    public AddressButtonsView altitudePresetListView = null;

    /** Reference to map functions. */
    public MapController mapController;

    /** Reference to pause and quit operation. */
    public OperationView operationView = null;

    /** Page indicator */
    public int indicatorHeight;

    public final FragmentManagerDelegate appContext;

    /** Trip data repository. */
    public final TripRepository dataStore;

    /** Trip graph memory. */
    public SessionState tripGraphMemory;

    public boolean enabled = false;

    /**
     * Both dependencies are final and assigned before setup runs, so they are set for the whole
     * life of the view.
     */
    public PageFlipper(Context context,
                       FragmentManagerDelegate appContext,
                       TripRepository dataStore) {
        super(context);
        this.appContext = appContext;
        this.dataStore = dataStore;
        this.setup(context);
    }

    /**
     * Sets the layout parameters and reads the HTTPS system properties.
     */
    private void setup(Context context) {
        // The flipper fills its parent in both directions; the params are FrameLayout ones,
        // matching a FrameLayout-style parent.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        getContext();
        System.getProperty("https.cipherSuites");
        getContext();
        System.getProperty("https.protocols");
    }

    /**
     * Triggers an action when the view becomes attached to a window.
     * Calls `callCurrentPage` from `PageTransitions` for this view.
     */
    @Override
    public final void onAttachedToWindow() {
        // The superclass attach runs first, so the current page is called only once this view is
        // attached to a window.
        super.onAttachedToWindow();
        PageTransitions.callCurrentPage(this);
    }

    /**
     * Executes code when the view is detached from a window.
     * Calls `resetPageAnimations` from `PageTransitions` for this view.
     */
    @Override
    public final void onDetachedFromWindow() {
        // Page animations are reset while the view is still attached, before the superclass detach
        // runs; this is the reverse of the attach order.
        PageTransitions.resetPageAnimations(this);
        super.onDetachedFromWindow();
    }

    /**
     * Set the reference to altitude preset list view.
     *
     * @param aListView the preset altitude list view.
     */
    public void setAltitudePresetListView(AddressButtonsView aListView) {
        this.altitudePresetListView = aListView;
    }

    /**
     * Set the reference to top the left and right function buttons.
     *
     * @param view the function view.
     */
    public void setFunctionView(FunctionView view) {
        this.functionView = view;
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
    }

    /**
     * Sets the reference to the map controller.
     * This is used to interact with the map.
     *
     * @param controller The map controller to use.
     */
    public void setMapController(MapController controller) {
        this.mapController = controller;
    }

    /**
     * Sets the reference to the panel that displays pause and quit operations.
     *
     * @param view The panel view for operations.
     */
    public void setOperationView(OperationView view) {
        this.operationView = view;
    }

    /**
     * Sets the reference to the pager view.
     *
     * @param view The pager view to use.
     */
    public void setSlideView(SlidePanel view) {
        this.slideView = view;
    }

    /**
     * Sets the memory for the trip graph.
     *
     * @param sessionState The new trip graph memory.
     */
    public void setTripGraphMemory(SessionState sessionState) {
        // The given state replaces any earlier one; null is stored as is.
        this.tripGraphMemory = sessionState;
    }

}
