/*
 * Charts per-entry distance and altitude as bars scaled to five grid steps. updateLabels and
 * updateBars read totals and the first screenTotal entries of dataArray, picking x, y or both by
 * ViewMode, in km and metres or in miles and feet. On attach, the view registers five actions on
 * its own LocalReceiverManager with MonthlyGraphFactory modes 1 to 5. setup2 registers the
 * import-list action under the name F. release and detach unregister F, and detach also
 * unregisters the attach-time manager. resetOperationButtons configures the header and operation
 * bar, and release reverts them.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;
import app.res.ResourceUtil;
import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.trip2.SettingsStore;
import app.trip2.TripManager;
import app.task.BlinkTask;
import app.core2.LocalReceiverManager;

public final class SummaryView
        extends LinearLayout
        implements ScreenController
{

    public static final int FLAG = 0;
    public final FragmentManagerDelegate presenter;
    public final TripManager dataSource;
    public final LocalReceiverManager messenger;
    public ImportButtonHelper importButtonController;
    public OperationView operationView;
    public SlidePanel slideView;
    public TypeSelectorController filterController;
    public FunctionView functionView;
    /**
     * One sample per bar: updateBars reads x, y and z for sizes and index for clicks, and needs at
     * least screenTotal entries.
     */
    public SensorSample[] dataArray;
    /**
     * The label steps and the full bar scale come from this; being final, updates change its
     * fields, not the reference.
     */
    public final SensorSample totals;
    /**
     * Set once in setup; later unit changes are not reread by the label and bar code.
     */
    public boolean useImperialUnits;
    /**
     * Ensures setup2 posts the BlinkTask at most once per view.
     */
    public boolean labelsInitialized;
    public boolean pendingRefresh;
    public int screenCount;
    /**
     * The number of bars updateBars fills; the distance and altitude groups each need at least
     * this many children.
     */
    public int screenTotal;

    public SummaryView(Context context, FragmentManagerDelegate monthlyPresenter, TripManager dataSource) {
        super(context);
        this.pendingRefresh = false;
        this.slideView = null;
        this.functionView = null;
        this.operationView = null;
        this.totals = new SensorSample();
        // Lives as long as the view: registered on attach and unregistered from the system on
        // detach.
        this.messenger = new LocalReceiverManager(getContext(), "Activity");
        this.presenter = monthlyPresenter;
        this.dataSource = dataSource;

        setup(context);
    }

    public static void updateLabels(SummaryView summary, ViewMode viewMode) {
        LinearLayout groupGrid = (LinearLayout) summary.findViewById(R.id.group_grid);
        SensorSample j = summary.totals;
        // All adds x and y, Trip takes x, and Summary takes y. Summary also yields no altitude, so
        // its altitude labels all read 0.
        float distance = viewMode == ViewMode.All ? j.x + j.y : (viewMode == ViewMode.Trip ? j.x : (viewMode == ViewMode.Summary ? j.y : 0.0F));
        float altitude = viewMode == ViewMode.All ? j.z : (viewMode == ViewMode.Trip ? j.z : 0.0F);
        boolean useMiles = summary.useImperialUnits;
        // One grid step is a fifth of the total, rounded up
        float distanceUnit = useMiles ? 1609.344f : 1000.0f;
        // Example: 23,000 m in km gives 23 * 0.2 = 4.6, rounded up to 5, so the labels
        // read 5, 10, 15, 20, 25. The same distance in miles gives 14.29 * 0.2 = 2.86, so
        // the step is 3.
        int distanceVal = (int) Math.ceil(distance / distanceUnit * 0.2f);
        float altitudeUnit = useMiles ? 0.3048f : 1.0f;
        // Example: 1,000 m shown in feet is 3280.8 ft; 3280.8 * 0.2 rounds up to 657.
        int altitudeVal = (int) Math.ceil(altitude / altitudeUnit * 0.2f);
        ((TextView) groupGrid.findViewById(R.id.text_distance1)).setText(String.format("%d", Integer.valueOf(distanceVal)));
        ((TextView) groupGrid.findViewById(R.id.text_distance2)).setText(String.format("%d", Integer.valueOf(distanceVal * 2)));
        ((TextView) groupGrid.findViewById(R.id.text_distance3)).setText(String.format("%d", Integer.valueOf(distanceVal * 3)));
        ((TextView) groupGrid.findViewById(R.id.text_distance4)).setText(String.format("%d", Integer.valueOf(distanceVal * 4)));
        ((TextView) groupGrid.findViewById(R.id.text_distance5)).setText(String.format("%d", Integer.valueOf(distanceVal * 5)));
        ((TextView) groupGrid.findViewById(R.id.text_altitude1)).setText(String.format("%d", Integer.valueOf(altitudeVal)));
        ((TextView) groupGrid.findViewById(R.id.text_altitude2)).setText(String.format("%d", Integer.valueOf(altitudeVal * 2)));
        ((TextView) groupGrid.findViewById(R.id.text_altitude3)).setText(String.format("%d", Integer.valueOf(altitudeVal * 3)));
        ((TextView) groupGrid.findViewById(R.id.text_altitude4)).setText(String.format("%d", Integer.valueOf(altitudeVal * 4)));
        ((TextView) groupGrid.findViewById(R.id.text_altitude5)).setText(String.format("%d", Integer.valueOf(altitudeVal * 5)));
        groupGrid.invalidate();
        ((TextView) summary.findViewById(R.id.text_distance)).setText(summary.getContext().getString(R.string.distance) + " [" + summary.getDistanceUnitString() + "]");
        ((TextView) summary.findViewById(R.id.text_altitude_gain)).setText(summary.getContext().getString(R.string.altitude_gain) + " [" + summary.getAltitudeUnitString() + "]");
    }

    /**
     * Sizes each bar as a fraction of five grid steps. The steps match updateLabels, in the units
     * that useImperialUnits selects.
     */
    public static void updateBars(SummaryView summary, ViewMode viewMode) {
        LinearLayout groupDistance = (LinearLayout) summary.findViewById(R.id.group_distance);
        LinearLayout groupAltitude = (LinearLayout) summary.findViewById(R.id.group_altitude);
        SensorSample j = summary.totals;
        float distance = viewMode == ViewMode.All ? j.x + j.y : (viewMode == ViewMode.Trip ? j.x : (viewMode == ViewMode.Summary ? j.y : 0.0F));
        float altitude = viewMode == ViewMode.All ? j.z : (viewMode == ViewMode.Trip ? j.z : 0.0F);
        boolean useMiles = summary.useImperialUnits;
        float distanceUnit = useMiles ? 1609.344f : 1000.0f;
        int distanceVal = (int) Math.ceil(distance / distanceUnit * 0.2f);
        // Full scale in metres is the rounded-up km or mile step times five, converted back to
        // metres. Example: 23,000 m in km gives step 5 and a scale of 25,000 m, so an entry of
        // 23,000 m gets weight 0.92.
        float distanceMax = distanceVal * 5 * distanceUnit;
        float altitudeUnit = useMiles ? 0.3048f : 1.0f;
        int altitudeVal = (int) Math.ceil(altitude / altitudeUnit * 0.2f);
        // Altitude full scale is the rounded-up metre or feet step times five, converted back to
        // metres. Example: 1,000 m gives step 200 and a scale of 1,000 m.
        float altitudeMax = altitudeVal * 5 * altitudeUnit;
        // Each of the first screenTotal children is one bar: the space gets weight 1 - ratio and
        // the filled view gets ratio. Example: with a 25,000 m scale, a 5,000 m entry has ratio
        // 0.2 and space weight 0.8.
        int i = 0;
        while (i < summary.screenTotal) {
            float ratio;
            LinearLayout groupBar = (LinearLayout) groupDistance.getChildAt(i);
            View space = groupBar.findViewById(R.id.space);
            View button = groupBar.findViewById(R.id.button);
            // A zero total gives distanceVal and distanceMax of 0, so this test keeps the division
            // from producing NaN or infinite weights.
            if (distance > 0.0F) {
                if (viewMode == ViewMode.All) {
                    ratio = (summary.dataArray[i].x + summary.dataArray[i].y) / (float) distanceMax;
                } else if (viewMode == ViewMode.Trip) {
                    ratio = summary.dataArray[i].x / (float) distanceMax;
                } else if (viewMode == ViewMode.Summary) {
                    ratio = summary.dataArray[i].y / (float) distanceMax;
                } else {
                    ratio = 0.0F;
                }
            } else {
                ratio = 0.0F;
            }
            LinearLayout.LayoutParams spaceParams = (LinearLayout.LayoutParams) space.getLayoutParams();
            spaceParams.weight = 1.0F - ratio;
            space.setLayoutParams(spaceParams);
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonParams.weight = ratio;
            button.setLayoutParams(buttonParams);
            int index = summary.dataArray[i].index;
            // Each distance bar passes its entry's index to ActionClickListener in mode 0; the
            // altitude bars get no listener.
            button.setOnClickListener(new ActionClickListener(summary, index, 0));
            groupBar.invalidate();
            LinearLayout groupAltBar = (LinearLayout) groupAltitude.getChildAt(i);
            View altSpace = groupAltBar.findViewById(R.id.space1);
            View altButton = groupAltBar.findViewById(R.id.space2);
            // Same guard for altitude; in Summary mode the altitude is 0, so every altitude bar
            // stays empty.
            float altRatio = altitude > 0.0F ? summary.dataArray[i].z / (float) altitudeMax : 0.0F;
            LinearLayout.LayoutParams altSpaceParams = (LinearLayout.LayoutParams) altSpace.getLayoutParams();
            altSpaceParams.weight = 1.0F - altRatio;
            altSpace.setLayoutParams(altSpaceParams);
            LinearLayout.LayoutParams altButtonParams = (LinearLayout.LayoutParams) altButton.getLayoutParams();
            altButtonParams.weight = altRatio;
            altButton.setLayoutParams(altButtonParams);
            groupAltBar.invalidate();
            i++;
        }
    }

    private String getDistanceUnitString() {
        return getResources().getString(useImperialUnits ? R.string.mile : R.string.km);
    }

    private String getAltitudeUnitString() {
        return getResources().getString(useImperialUnits ? R.string.feet : R.string.m);
    }

    private void setup(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
        // A units value of 1 selects miles and feet; any other value selects km and metres.
        this.useImperialUnits = SettingsStore.INSTANCE.getUnits() == 1;
    }

    @Override
    public final void setup2() {
        resetOperationButtons();
        ((LinearLayout) findViewById(R.id.group_distance)).invalidate();
        if (!labelsInitialized) {
            HorizontalScrollView v = (HorizontalScrollView) findViewById(R.id.group_scroll);
            // Posted to the scroll view's message queue, so it runs after the current UI work and
            // not inline.
            v.post(new BlinkTask(v, 23));
            labelsInitialized = true;
        }
        // A new F manager is made on each setup2; release and detach remove it by name through the
        // static unregister, not through this reference.
        LocalReceiverManager messenger = new LocalReceiverManager(getContext(), "F");
        messenger.register("ACTION_CHANGE_TO_IMPORT_LIST", new DispatchHandler(this, messenger, 15));
        messenger.registerWithSystem();
    }

    public final void resetOperationButtons() {
        // filterController must be set whenever functionView is, since both are used here and in
        // release.
        if (this.functionView != null) {
            this.functionView.setType(HeaderStyle.Tab);
            this.functionView.setTitle(R.string.activity_list);
            View button = this.functionView.getButton();
            button.setOnClickListener(new ClickDispatcher(this, 6));
            button.setBackgroundResource(R.drawable.i05_btn_menu);
            this.filterController.setRightSectionVisible(true);
        }
        if (this.operationView != null) {
            View leftText2 = this.operationView.getLeftTextView();
            this.operationView.getLeftCaption();
            View rightCaption = this.operationView.getRightCaption();
            this.operationView.getLeftButton();
            View buttonRight = this.operationView.getRightButton();
            View buttonCenter = this.operationView.getCenterButton();
            // 4 is View.INVISIBLE, which hides the views but keeps their space in the bar.
            leftText2.setVisibility(4);
            rightCaption.setVisibility(4);
            buttonRight.setVisibility(4);
            buttonCenter.setVisibility(4);
            // importButtonController must be set whenever operationView is.
            this.importButtonController.refresh(true);
        }
    }

    final public void setSlideView(SlidePanel slideView) {
        this.slideView = slideView;
    }

    final public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    final public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    final public void setFilterController(TypeSelectorController filterController) {
        this.filterController = filterController;
    }

    final public void setImportButtonController(ImportButtonHelper importButtonController) {
        this.importButtonController = importButtonController;
    }

    @Override
    final public void release() {
        // Undoes setup2 and resetOperationButtons: drops the F receiver, detaches the menu button,
        // hides the filter's right section and refreshes the import button with false.
        LocalReceiverManager.unregister(getContext(), "F");
        if (this.functionView != null) {
            this.functionView.getButton().setOnClickListener(null);
            this.filterController.setRightSectionVisible(false);
        }
        if (this.operationView != null)
            this.importButtonController.refresh(false);
    }

    /**
     * These three ScreenController callbacks do nothing in this view.
     */
    @Override
    final public void refresh(Object data) {}

    @Override
    final public void onMove(Direction direction) {}

    @Override
    final public void onPageEvent(Object event) {}

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalReceiverManager messenger = this.messenger;
        // Each action gets its own MonthlyGraphFactory, told apart by mode; registerWithSystem
        // follows once all five are added.
        messenger.register("ACTION_RESET_VIEW", new MonthlyGraphFactory(this, 1));
        messenger.register("ACTION_PACKET_YEAR_AND_MONTH", new MonthlyGraphFactory(this, 2));
        messenger.register("ACTION_PACKET_MONTHLY_SUMMARY", new MonthlyGraphFactory(this, 3));
        messenger.register("ACTION_FILTER_CHANGED", new MonthlyGraphFactory(this, 4));
        messenger.register("ACTION_UNITS_CHANGED", new MonthlyGraphFactory(this, 5));
        messenger.registerWithSystem();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The F receiver is dropped here as well, so detaching without release also removes it.
        LocalReceiverManager.unregister(getContext(), "F");
        this.messenger.unregisterFromSystem();
        super.onDetachedFromWindow();
    }
}
