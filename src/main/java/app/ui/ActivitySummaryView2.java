/*
 * Vertical list page for activities that wires the injected header, filter and import controls and
 * reacts to local broadcasts. The host supplies collaborators through the setters before setup2.
 * setup2 (via applyTabMode) turns the header menu button, filter section and import button on, and
 * release turns the same controls off. onAttachedToWindow routes six actions on actionBus to
 * MonthPagerReceiver instances with modes 2 to 7, and onDetachedFromWindow removes them. The
 * import-list action registered in setup2 uses a separate manager keyed "y", removed by both
 * release and onDetachedFromWindow.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broadcast.DispatchHandler;
import app.compat.FragmentManagerDelegate;
import app.core2.LocalReceiverManager;
import androidx.viewpager.widget.ViewPager;
import app.sensor.SummaryRecord;
import app.trip2.SettingsStore;
import app.trip2.TripManager;
import app.res.ResourceUtil;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

/**
 * Activity list page showing total distance and altitude gain.
 */
public final class ActivitySummaryView2 extends LinearLayout implements ScreenController {

    public boolean enabled;
    public ViewPager listener;
    public final LocalReceiverManager actionBus;
    public TypeSelectorController filterController;
    public FunctionView functionView;
    public ImportButtonHelper importButtonController;
    public MapController mapController;
    public TitleEditView titleEditView;
    public final TripManager model;
    public int[] bounds;
    public SummaryRecord[] items;
    public final FragmentManagerDelegate settings;
    public int indicatorHeight;
    public OperationView operationView;
    /**
     * Set once in setup from the units setting; selects the divisors in updateTotals and the unit
     * strings.
     */
    public boolean imperial;
    public SlidePanel slideView;

    public int mode;

    public final MonthPagerReceiver actionHandler;

    public static final int defaultIndex = 0;

    public ActivitySummaryView2(final Context context, final FragmentManagerDelegate settings, final TripManager model) {
        super(context);
        this.enabled = false;
        this.slideView = null;
        this.functionView = null;
        this.operationView = null;
        this.titleEditView = null;
        this.listener = null;
        // Created in the constructor, keyed "Activity", so the registrations in onAttachedToWindow
        // have a manager; the same instance is detached in onDetachedFromWindow.
        this.actionBus = new LocalReceiverManager(this.getContext(), "Activity");
        this.actionHandler = new MonthPagerReceiver(this, 1);
        this.model = model;
        this.settings = settings;
        // Runs after the fields are assigned; it applies orientation and background and reads the
        // unit setting.
        this.setup(context);
    }

    /**
     * Static helper that takes the page explicitly; view must contain text_total_distance and
     * text_altitude_gain. Example: 16093.44 m gives "10.00" with the mile string when imperial, or
     * "16.09" with km otherwise. String.format uses the default locale, so the decimal separator
     * follows the device.
     */
    public static void updateTotals(final ActivitySummaryView2 target, final LinearLayout view, final float totalDistance, final float totalElevation) {
        final TextView distanceText = (TextView) view.findViewById(R.id.text_total_distance);
        final float distance = totalDistance / (target.imperial ? 1609.344f : 1000.0f);

        distanceText.setText(String.format("%s %5.2f %s", target.getContext().getString(R.string.total_distance), distance, target.getDistanceUnitString()));

        final TextView elevationText = (TextView) view.findViewById(R.id.text_altitude_gain);
        // Metres become feet by dividing by 0.3048, and the int cast truncates: 100 m imperial is
        // 328.08, shown as 328.
        final float value = totalElevation / (target.imperial ? 0.3048f : 1.0f);

        elevationText.setText(String.format("%s %d %s", target.getContext().getString(R.string.altitude_gain), (int) value, target.getAltitudeUnitString()));
    }

    private String getAltitudeUnitString() {
        return this.getResources().getString(this.imperial ? R.string.feet : R.string.m);
    }

    private String getDistanceUnitString() {
        return this.getResources().getString(this.imperial ? R.string.mile : R.string.km);
    }

    private void setup(final Context context) {
        // Orientation 1 is LinearLayout.VERTICAL.
        this.setOrientation(1);
        this.setBackgroundColor(ResourceUtil.getColor(this.getContext(), R.color.base));
        // A units value of 1 switches to miles and feet; any other value keeps km and metres.
        this.imperial = SettingsStore.INSTANCE.getUnits() == 1;
    }

    @Override
    public final void release() {
        // Undoes setup2. filterController must be set whenever functionView is, and
        // importButtonController whenever operationView is, or these calls fail on null.
        LocalReceiverManager.unregister(this.getContext(), "y");
        if (this.functionView != null) {
            this.functionView.getButton().setOnClickListener(null);
            this.filterController.setRightSectionVisible(false);
        }

        if (this.operationView != null) {
            this.importButtonController.refresh(false);
        }
    }

    @Override
    public final void onMove(final Direction direction) {
    }

    @Override
    public final void onPageEvent(final Object object) {
    }

    @Override
    public final void refresh(final Object object) {
    }

    @Override
    public final void setup2() {
        // クリックリスナーの設定
        this.applyTabMode();

        // inject actionListener
        LocalReceiverManager local = new LocalReceiverManager(this.getContext(), "y");
        byte b = 13;
        // Registered under the "y" key so release and onDetachedFromWindow can drop it by key
        // alone.
        local.register("ACTION_CHANGE_TO_IMPORT_LIST", new DispatchHandler(this, local, b));
        local.registerWithSystem();
    }

    /**
     * Each block runs only when its view was injected, so the page also works without a header or
     * operation bar.
     */
    public final void applyTabMode() {
        final FunctionView functionView = this.functionView;
        if (functionView != null) {
            functionView.setType(HeaderStyle.Tab);
            this.functionView.setTitle(R.string.activity_list);
            final View button = this.functionView.getButton();
            // ClickDispatcher mode 5, bound to this page, handles the header's menu button.
            final OnClickListener clickListener = new ClickDispatcher(this, 5);
            button.setOnClickListener(clickListener);
            button.setBackgroundResource(R.drawable.i05_btn_menu);

            // フィルタ表示
            this.filterController.setRightSectionVisible(true);
        }

        // インポート表示
        if (this.operationView != null) {
            this.importButtonController.refresh(true);

            final View leftCaptionView = this.operationView.getRightCaption();
            final View leftIconView = this.operationView.getRightButton();
            // 4 is View.INVISIBLE: the right caption and button are hidden but still take layout
            // space, so neighbouring controls do not shift.
            final int visibility = 4;
            leftCaptionView.setVisibility(visibility);
            leftIconView.setVisibility(visibility);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each action gets its own MonthPagerReceiver instance, distinguished only by mode.
        MonthPagerReceiver handler = new MonthPagerReceiver(this, 2);
        this.actionBus.register("ACTION_RESET_VIEW", handler);
        MonthPagerReceiver handler3 = new MonthPagerReceiver(this, 3);
        this.actionBus.register("ACTION_PACKET_YEAR_AND_MONTH", handler3);
        handler3 = new MonthPagerReceiver(this, 4);
        this.actionBus.register("ACTION_PACKET_MONTHLY_SUMMARY", handler3);
        handler3 = new MonthPagerReceiver(this, 5);
        this.actionBus.register("ACTION_FILTER_CHANGED", handler3);

        handler3 = new MonthPagerReceiver(this, 6);
        this.actionBus.register("ACTION_UNITS_CHANGED", handler3);
        handler3 = new MonthPagerReceiver(this, 7);
        this.actionBus.register("ACTION_CHANGE_TO_CALENDAR", handler3);
        // Called once, after all six actions have been added to the manager.
        this.actionBus.registerWithSystem();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Both receiver sets are removed before the superclass detach.
        LocalReceiverManager.unregister(this.getContext(), "y");
        this.actionBus.unregisterFromSystem();
        super.onDetachedFromWindow();
    }

    //region Getters & Setters

    public void setFilterController(final TypeSelectorController filterView) {
        this.filterController = (filterView);
    }

    public void setFunctionView(final FunctionView view) {
        this.functionView = view;
    }

    public void setImportButtonController(final ImportButtonHelper view) {
        this.importButtonController = view;
    }

    public void setIndicatorHeight(final int height) {
        this.indicatorHeight = height;
    }

    public void setMapController(final MapController controller) {
        this.mapController = controller;
    }

    public void setOperationView(final OperationView view) {
        this.operationView = view;
    }

    public void setSlideView(final SlidePanel view) {
        this.slideView = view;
    }

    public void setTitleEditView(final TitleEditView view) {
        this.titleEditView = view;
    }

    //endregion
}
