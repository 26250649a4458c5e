/*
 * Builds the app's side menu: it inflates the menu layout, hooks each menu button to a numbered
 * click listener, and builds, swaps and rewinds the pages shown in a shared slide panel. The
 * shared views and services come in through the setters and are read by buildListPages,
 * buildTripPage and showPage, so they must be set before those run. showPage records the displayed
 * page in currentPage and currentView, and the static CC and rewind helpers read currentView to
 * decide which ViewFlipper to move and to which child. While the view is attached, a local
 * broadcast receiver is registered; detaching unregisters it.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.GraphLinearLayout;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.ble.SensorStore;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceBinding;
import app.broadcast.UploaderServiceConnection;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.cycling.callback.LayoutListener;
import app.cycling.callback.PermissionHelper;
import app.dialog.SimpleDialogFragment;
import app.intent.Utils;
import app.res.ResourceUtil;
import app.trip2.ActivityHolder;
import app.trip2.BaseController;
import app.trip2.RideState;
import app.trip2.TripFileStore;
import app.trip2.TripManager;
import app.trip2.TripRepository;
import ble.protocol.TypeFlags;

import java.util.Locale;

/**
 * Horizontal menu panel that also acts as the page switcher for the main screen. Its public fields
 * are shared with the listener and receiver objects created with `this`, which read and change
 * them.
 */
public final class SideMenuView extends LinearLayout {
    public static final int DEFAULT_VALUE = 0;
    /**
     * These collaborators and shared views are set from outside through the setters and passed on
     * to every page this menu builds. A page built before they are set receives nulls.
     */
    public ServiceBinding loggerServiceConnection;
    public UploaderServiceConnection uploaderServiceConnection;
    public SensorStore bluetoothSmartDevice;
    public ActivityHolder wifiController;
    public MapController mapController;
    public SessionState tripGraphMemory;
    public SlidePanel slideView;
    public FunctionView functionView;
    public OperationView operationView;
    public FilterSelectView filterView;
    public TitleEditView titleEditView;
    public FunctionListView functionListView;
    public FunctionListView functionLapListView;
    public FunctionListView functionSwitchListView;
    public AddressButtonsView altitudePresetListView;
    /**
     * Pixel heights are passed unchanged to the pages this menu builds.
     */
    public int indicatorHeight;
    public final FragmentManagerDelegate activityHolder;
    public final LoaderManagerDelegate serviceHolder;
    public int destinationItemHeight;
    /**
     * Null until setModelListener is called. While it is null, showPage swaps views but does not
     * start the new page or register it with the activity.
     */
    public Callback modelListener = null;
    /**
     * The page controller and its root view currently placed in slideView. showPage replaces both
     * together, and the CC and rewind helpers test currentView's type.
     */
    public BaseController currentPage = null;
    public ViewGroup currentView = null;
    /**
     * Last animate flag given to setPageVisible. It stops a repeated show from sending its flags
     * again.
     */
    public boolean pageActive = false;
    /**
     * When true, onInterceptTouchEvent lets touches through to the child views.
     */
    public boolean touchLocked = false;
    public TextView debugInfoView;
    public boolean ccStatusPending = false;
    /**
     * Response fields start at -1, meaning "not received". getCCCSResponseStatusString shows
     * dashes until both R and S are zero or above.
     */
    public int ccResponseR = -1;
    public int ccResponseS = -1;
    public int ccResponseF = -1;

    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so broadcasts
     * reach this menu only while it is on screen.
     */
    public final DispatchReceiver actionReceiver = new DispatchReceiver(this, 2);

    /**
     * The two delegates are stored before setup runs, so the dialogs and pages that use them later
     * find them in place.
     */
    public SideMenuView(Context context, FragmentManagerDelegate activityHolder, LoaderManagerDelegate serviceHolder) {
        super(context);
        this.activityHolder = activityHolder;
        this.serviceHolder = serviceHolder;
        setup(context);
    }

    /**
     * Inflates the menu into this layout and wires its controls. Views that are looked up with a
     * null check may be missing from the layout; the others must exist, or the cast or the call on
     * them throws.
     */
    private void setup(Context context) {
        // OnClickListenerを設定
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        inflate(context, R.layout.menu, this);

        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.black));

        // The switch starts from the current Bluetooth availability in RideState. setConnectSwitch
        // updates it later.
        SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.slide_connect);
        slideSwitch.setChecked(RideState.INSTANCE.isBluetoothAvailable());
        slideSwitch.setListener(new BluetoothHandler(this, 4));

        // Every button gets its own MenuClickListener; the listeners differ only by the index
        // passed in, 0 to 12, which is how one listener class tells the buttons apart.
        TextView button = (TextView) findViewById(R.id.button_trip);
        button.setOnClickListener(new MenuClickListener(this, 9));

        button = (TextView) findViewById(R.id.button_account);
        button.setOnClickListener(new MenuClickListener(this, 10));

        button = (TextView) findViewById(R.id.button_device);
        button.setOnClickListener(new MenuClickListener(this, 11));

        button = (TextView) findViewById(R.id.button_all_activity);
        button.setOnClickListener(new MenuClickListener(this, 12));

        button = (TextView) findViewById(R.id.button_activity_list);
        button.setOnClickListener(new MenuClickListener(this, 0));

        // The file-list entry keeps its listener, but the entry and its divider are hidden, so the
        // entry does not show in the menu.
        button = (TextView) findViewById(R.id.button_fit_file_list);
        if (button != null) {
            button.setOnClickListener(new MenuClickListener(this, 1));
            button.setVisibility(GONE);
        }
        View divider = findViewById(R.id.divider_fit_file_list);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }

        button = (TextView) findViewById(R.id.button_upload);
        button.setOnClickListener(new MenuClickListener(this, 2));

        button = (TextView) findViewById(R.id.button_general);
        button.setOnClickListener(new MenuClickListener(this, 3));

        button = (TextView) findViewById(R.id.button_notices);
        if (button != null) {
            button.setOnClickListener(new MenuClickListener(this, 4));
        }
        button = (TextView) findViewById(R.id.button_manual);
        button.setOnClickListener(new MenuClickListener(this, 5));

        button = (TextView) findViewById(R.id.button_faq);
        button.setOnClickListener(new MenuClickListener(this, 6));

        button = (TextView) findViewById(R.id.button_website);
        button.setOnClickListener(new MenuClickListener(this, 7));

        button = (TextView) findViewById(R.id.button_policy);
        if (button != null) {
            button.setOnClickListener(new MenuClickListener(this, 8));
        }

        // The long-click listener is attached to the debug text. The field must be assigned before
        // showDeviceKeyCode, which writes the key code into it, even though the debug views are
        // hidden right after.
        TextView textView = (TextView) findViewById(R.id.text_debug_info);
        if (textView != null) {
            textView.setOnLongClickListener(new ConsumingLongClickListener());
        }
        this.debugInfoView = textView;
        showDeviceKeyCode();
        ((TextView) findViewById(R.id.text_debug_info)).setVisibility(GONE);
        ((TextView) findViewById(R.id.text_debug)).setVisibility(GONE);
        ((LinearLayout) findViewById(R.id.group_debug)).setVisibility(GONE);
        ((LinearLayout) findViewById(R.id.group_push_test)).setVisibility(GONE);
        ((LinearLayout) findViewById(R.id.group_push_refresh)).setVisibility(GONE);
    }

    /**
     * ページ遷移
     */
    public final void showPage(BaseController newPage, ViewGroup newView, boolean animate) {
        // The map is reset and the old page is told to reset before the new page replaces it, so
        // the old controller is already reset when the new page starts.
        mapController.reset();

        if (this.currentPage != null) {
            currentPage.sendReset();
        }
        this.currentPage = newPage;

        // The new page is activated only when a model listener is set; that listener must be a
        // PermissionHelper whose activity is a MainActivity, or the casts throw.
        if (modelListener != null){
            ((MainActivity) ((PermissionHelper) modelListener).activity).controller = newPage;
            // Runs only on the model-listener path; without a listener the new page is shown but
            // never started.
            newPage.start();
        }
        // Only one page view stays in slideView: the previous one is removed first, then the new
        // one goes in at index 1, leaving child 0 of the slide panel in place.
        if (this.currentView != null) {
            this.slideView.removeView(this.currentView);
        }
        this.currentView = newView;
        slideView.addView(newView, 1);
        // The animate flag passes through to setPageVisible, which decides whether the page
        // receives its visibility flags.
        setPageVisible(newPage, animate);
        ViewTreeObserver viewTreeObserver = newView.getViewTreeObserver();
        // A layout listener is attached to the new view, so work that needs the view's measured
        // size can run after its first layout pass.
        viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(this, newView, 4));
    }

    /**
     * Builds the activity-list screen: a TripManager model and a FlipperPanel holding three pages
     * (graph, list, summary) in a ViewFlipper, then shows it through showPage. When refresh is
     * true, the model is also asked to reload.
     */
    public final void buildListPages(boolean refresh) {
        Context context = getContext();
        final TripManager tripManager = new TripManager(context, serviceHolder, loggerServiceConnection, bluetoothSmartDevice);
        // The fields are assigned again after construction from this menu's current collaborators;
        // the settings store is uploaderServiceConnection and the recorder is wifiController.
        tripManager.context = context;
        tripManager.loaderManager = serviceHolder;
        tripManager.settingsStore = uploaderServiceConnection;
        tripManager.deviceLink = bluetoothSmartDevice;
        tripManager.recorder = wifiController;
        FlipperPanel flipperPanel = new FlipperPanel(getContext(), activityHolder, tripManager);
        flipperPanel.setMapController(mapController);
        flipperPanel.setSlideView(this.slideView);
        flipperPanel.setFunctionView(functionView);
        // The operation bar is made visible before it is handed to the panel. The panel's own
        // later checks require it to be non-null.
        operationView.setVisibility(View.VISIBLE);
        flipperPanel.setOperationView(operationView);
        flipperPanel.setFilterView(filterView);
        flipperPanel.setTitleEditView(titleEditView);
        flipperPanel.setIndicatorHeight(indicatorHeight);
        // ここまでコントロールのセット

        updateMenuButtons();

        // 初回のみグラフ・一覧・集計の各ページを組み立てる
        if (!flipperPanel.active && flipperPanel.slideView != null && flipperPanel.functionView != null
                && flipperPanel.operationView != null) {
            // The pages are built only while the panel is inactive and its slide, function and
            // operation views are set. active is set at the end, so a second pass over the same
            // panel skips this block.
            flipperPanel.filterView.setType(ViewMode.All);
            FragmentManagerDelegate holder = flipperPanel.presenter;
            TripManager model = flipperPanel.settings;
            // One filter controller and one import-button helper are created here and shared by
            // all three pages, so a filter change or an import made on one page uses the same
            // objects as the others.
            flipperPanel.filterStore = new TypeSelectorController(flipperPanel.getContext(),
                    flipperPanel.functionView, flipperPanel.filterView);
            flipperPanel.tripSource = new ImportButtonHelper(flipperPanel.getContext(), holder,
                    model, flipperPanel.operationView);
            // The model refreshes before any page is added, so the pages start from its refreshed
            // state.
            model.refresh();
            flipperPanel.viewFlipper = new ViewFlipper(flipperPanel.getContext());
            flipperPanel.addView(flipperPanel.viewFlipper,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Child 0 of the flipper is the graph page; it wraps a SummaryView that draws the bar
            // graph.
            MainFlipperView graphPage = new MainFlipperView(flipperPanel.getContext());
            graphPage.setMapController(flipperPanel.mapController);
            graphPage.setSlideView(flipperPanel.slideView);
            graphPage.setFunctionView(flipperPanel.functionView);
            graphPage.setOperationView(flipperPanel.operationView);
            graphPage.setTitleEditView(flipperPanel.titleEditView);
            graphPage.setIndicatorHeight(flipperPanel.indicatorHeight);
            graphPage.setFilterController(flipperPanel.filterStore);
            graphPage.setImportButtonController(flipperPanel.tripSource);
            SummaryView graphList = new SummaryView(graphPage.getContext(), holder, model);
            graphList.setSlideView(graphPage.slideView);
            graphList.setFunctionView(graphPage.functionView);
            graphList.setOperationView(graphPage.operationView);
            graphList.setFilterController(graphPage.filterController);
            graphList.setImportButtonController(graphPage.importButtonController);
            if (!graphList.pendingRefresh && graphList.slideView != null && graphList.functionView != null
                    && graphList.operationView != null) {
                Space space = new Space(graphList.getContext());
                HeaderStyle tab = HeaderStyle.Tab;
                // The spacer is as tall as the function view's tab header, which keeps the graph
                // from sitting under the header.
                int spaceHeight = graphList.functionView.getSensorValue(tab);
                graphList.addView(space, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, spaceHeight));
                View graphView = ((LayoutInflater) graphList.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.activity_list_graph, null);
                ((GraphLinearLayout) graphView.findViewById(R.id.group_altitude)).setMarkWidgetId(R.id.space1);
                float density = graphList.getContext().getResources().getDisplayMetrics().density;
                // The usable width is split into six columns after a 50 dp margin. With a 1080 px
                // wide slide view and density 3, (1080 - 150) / 6 = 155.
                graphList.screenCount = (graphList.slideView.getWidth() - (int) (density * 50.0F)) / 6;
                // The graph fills what is left of the slide view after the tab header and the
                // operation bar. For example, 1920 - 168 - 144 = 1608 px.
                int graphHeight = graphList.slideView.getHeight() - graphList.functionView.getSensorValue(tab)
                        - graphList.operationView.getHeight();
                graphList.addView(graphView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, graphHeight));
                // The grid starts with the labels of the All filter; the bars follow the monthly
                // summaries as they arrive (MonthlyGraphFactory).
                SummaryView.updateLabels(graphList, ViewMode.All);
                // pendingRefresh marks the graph as built, and the guard above skips this block
                // when it is already set.
                graphList.pendingRefresh = true;
            }
            graphPage.addView(graphList,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            flipperPanel.viewFlipper.addView(graphPage,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Child 1 is the list page. Its FileListView is also its event handler, and it is
            // filled with the trip names held by TripFileStore.
            ScreenFlipperView listPage = new ScreenFlipperView(flipperPanel.getContext());
            listPage.receiver = new app.cycling.callback.DispatchReceiver(listPage, 13);
            listPage.store = model;
            listPage.setMapController(flipperPanel.mapController);
            listPage.setSlideView(flipperPanel.slideView);
            listPage.setFunctionView(flipperPanel.functionView);
            listPage.setOperationView(flipperPanel.operationView);
            listPage.setTitleEditView(flipperPanel.titleEditView);
            listPage.setIndicatorHeight(flipperPanel.indicatorHeight);
            listPage.setFilterController(flipperPanel.filterStore);
            listPage.setImportButtonController(flipperPanel.tripSource);
            FileListView listView = new FileListView(listPage.getContext(), holder, model);
            listPage.eventHandler = listView;
            listView.setMapController(listPage.mapController);
            listView.setSlideView(listPage.slideView);
            listView.setFunctionView(listPage.functionView);
            listView.setOperationView(listPage.operationView);
            listView.setTitleEditView(listPage.titleEditView);
            listView.setIndicatorHeight(listPage.indicatorHeight);
            listView.setFilterController(listPage.filterController);
            listView.setImportButtonController(listPage.importButtonController);
            listView.setType(ListItemType.Normal);
            String[] itemKeys = TripFileStore.INSTANCE.tripNames;
            // The whole name array is passed along with its length. An empty array gives a list
            // with no rows.
            listView.setData(itemKeys, itemKeys.length, true);
            listPage.addView(listView,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            flipperPanel.viewFlipper.addView(listPage,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Child 2 is the summary page. It gets only a tab-height spacer here; the enabled flag
            // stops a second build.
            ActivityViewFlipper summaryPage = new ActivityViewFlipper(flipperPanel.getContext());
            summaryPage.setMapController(flipperPanel.mapController);
            summaryPage.setSlideView(flipperPanel.slideView);
            summaryPage.setFunctionView(flipperPanel.functionView);
            summaryPage.setOperationView(flipperPanel.operationView);
            summaryPage.setTitleEditView(flipperPanel.titleEditView);
            summaryPage.setIndicatorHeight(flipperPanel.indicatorHeight);
            summaryPage.setFilterController(flipperPanel.filterStore);
            summaryPage.setImportButtonController(flipperPanel.tripSource);
            ActivitySummaryView2 summaryList = new ActivitySummaryView2(summaryPage.getContext(), holder, model);
            summaryList.setMapController(summaryPage.mapController);
            summaryList.setSlideView(summaryPage.slideView);
            summaryList.setFunctionView(summaryPage.functionView);
            summaryList.setOperationView(summaryPage.operationView);
            summaryList.setTitleEditView(summaryPage.titleEditView);
            summaryList.setIndicatorHeight(summaryPage.indicatorHeight);
            summaryList.setFilterController(summaryPage.filterController);
            summaryList.setImportButtonController(summaryPage.importButtonController);
            if (!summaryList.enabled && summaryList.slideView != null && summaryList.functionView != null
                    && summaryList.operationView != null) {
                Space space = new Space(summaryList.getContext());
                int spaceHeight = summaryList.functionView.getSensorValue(HeaderStyle.Tab);
                summaryList.addView(space, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, spaceHeight));
                // The calendar pager below the spacer is added when the year-and-month list
                // arrives (MonthPagerReceiver).
                summaryList.enabled = true;
            }
            summaryPage.addView(summaryList,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            flipperPanel.viewFlipper.addView(summaryPage,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // The list page (child 1) is shown first, to match the radio group, whose List button
            // is checked before the change listener is attached, so that initial check does not
            // call the listener.
            flipperPanel.viewFlipper.setDisplayedChild(1);
            RadioGroup radioGroup = flipperPanel.functionView.getRadioGroup();
            radioGroup.check(R.id.button_list);
            radioGroup.setOnCheckedChangeListener(new OptionCheckListener(flipperPanel, 0));
            // A reload is requested only when the caller asks for a refresh; it is the panel's one
            // load, so closing the menu over it later loads nothing more (pending).
            if (refresh) {
                model.requestReload();
                flipperPanel.pending = true;
            }
            flipperPanel.active = true;
        }
        // showPage runs whether or not the pages were built, and the panel replaces the current
        // view without animation.
        showPage(tripManager, flipperPanel, false);
    }

    /**
     * Builds the trip screen: a TripRepository model and a PageFlipper holding one TripDetailView
     * whose layout follows the state of the connected device, then shows it.
     */
    public final void buildTripPage() {
        Context context = getContext();
        final TripRepository repository = new TripRepository(context, serviceHolder, loggerServiceConnection, bluetoothSmartDevice);
        // These fields are assigned again from this menu's collaborators after construction; the
        // activity holder is wifiController.
        repository.context3 = context;
        repository.loaderManager = serviceHolder;
        repository.dispatcher2 = loggerServiceConnection;
        repository.store2 = uploaderServiceConnection;
        repository.eventBus = bluetoothSmartDevice;
        repository.activityHolder = wifiController;
        PageFlipper pageFlipper = new PageFlipper(getContext(), activityHolder, repository);
        pageFlipper.setMapController(mapController);
        pageFlipper.setTripGraphMemory(this.tripGraphMemory);
        pageFlipper.setSlideView(slideView);
        pageFlipper.setFunctionView(functionView);
        operationView.setVisibility(View.VISIBLE);
        pageFlipper.setOperationView(operationView);

        // The trip page takes the altitude preset list and the trip graph memory, which the list
        // pages do not use.
        pageFlipper.setAltitudePresetListView(altitudePresetListView);
        pageFlipper.setIndicatorHeight(indicatorHeight);
        updateMenuButtons();
        // Overlays used by other pages (filter, title edit, function lists, altitude presets) are
        // hidden before the trip page is shown.
        hideSubViews();

        // 初回のみ接続中の機器の状態に合わせてトリップページを組み立てる
        if (!pageFlipper.enabled && pageFlipper.slideView != null && pageFlipper.functionView != null
                && pageFlipper.operationView != null) {
            // The pair from RideState holds a device name (null when no device) and an int of
            // flags, so every flag-based value below is false when the name is null.
            Pair pair = RideState.INSTANCE.getPair();
            String deviceName = (String) pair.first;
            int flags = (Integer) pair.second;
            boolean connected = deviceName != null;
            // The code treats bit 0x10 as "connecting" and tests the other two conditions through
            // TypeFlags. For example, flags 0x10 with a device name give connecting = true and
            // select the Map subtype.
            boolean connecting = connected && (flags & 0x10) != 0;
            boolean liveValue = connected && TypeFlags.isBit80Set(flags);
            boolean mapSupported = connected && TypeFlags.isMapSupported(flags);
            TripDetailView tripView = new TripDetailView(pageFlipper.getContext(), pageFlipper.appContext,
                    pageFlipper.dataStore);
            tripView.setMapController(pageFlipper.mapController);
            tripView.setTripGraphMemory(pageFlipper.tripGraphMemory);
            tripView.setSlideView(pageFlipper.slideView);
            tripView.setFunctionView(pageFlipper.functionView);
            tripView.setOperationView(pageFlipper.operationView);
            tripView.setAltitudePresetListView(pageFlipper.altitudePresetListView);
            tripView.setIndicatorHeight(pageFlipper.indicatorHeight);
            tripView.setType(LapMode.Trip);
            // Map layout when the device is connecting or supports the map; otherwise Normal. The
            // session counts as active when the device is connecting or the TypeFlags bit is set.
            tripView.setSubType(!connecting && !mapSupported ? DisplayMode2.Normal : DisplayMode2.Map);
            tripView.sessionTag = deviceName;
            tripView.sessionActive = connecting || liveValue;
            // The pager is set up after type, subtype and session fields are set, since those
            // values must be in place before it is built.
            tripView.setupPager();
            pageFlipper.addView(tripView,
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pageFlipper.enabled = true;
        }
        showPage(repository, pageFlipper, false);
    }

    /**
     * Resets the shared function bar for a page shown from the menu: the main button is on, the
     * right button is off, and the quick-setting button is disabled and invisible but keeps its
     * space, while the bottom text is removed from the layout.
     */
    public final void updateMenuButtons() {
        functionView.getButton().setEnabled(true);
        functionView.getRightButton().setEnabled(false);
        View button = functionView.getQuickSettingButton();
        button.setEnabled(false);
        button.setVisibility(View.INVISIBLE);
        functionView.getFlagTextView().setVisibility(View.INVISIBLE);
        functionView.getBottomTextView().setVisibility(View.GONE);
    }

    /**
     * Sends flags only when animate is false or the menu was not already active. Trace: inactive
     * plus true sends (true, false) and marks it active; a second true sends nothing; false always
     * sends (false, true) and marks it inactive.
     */
    public final void setPageVisible(BaseController page, boolean animate) {
        if (!pageActive || !animate) {
            boolean visible = animate;
            boolean last = !animate;
            page.sendFlags(visible, last);
        }
        pageActive = animate;
    }

    /**
     * Each of these views must already be set through its setter, or this throws.
     */
    public final void hideSubViews() {
        filterView.setVisibility(GONE);
        titleEditView.setVisibility(GONE);
        functionListView.setVisibility(GONE);
        functionLapListView.setVisibility(GONE);
        altitudePresetListView.setVisibility(GONE);
    }

    public void setLoggerServiceConnection(ServiceBinding loggerServiceConnection) {
        this.loggerServiceConnection = loggerServiceConnection;
    }

    public void setUploaderServiceConnection(UploaderServiceConnection uploaderServiceConnection) {
        this.uploaderServiceConnection = uploaderServiceConnection;
    }

    public void setBluetoothSmartDevice(SensorStore bluetoothSmartDevice) {
        this.bluetoothSmartDevice = bluetoothSmartDevice;
    }

    public void setModelListener(Callback modelListener) {
        this.modelListener = modelListener;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    public void setTripGraphMemory(SessionState tripGraphMemory) {
        this.tripGraphMemory = tripGraphMemory;
    }

    public void setSlideView(SlidePanel slideView) {
        this.slideView = slideView;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setFilterView(FilterSelectView filterView) {
        this.filterView = filterView;
    }

    public void setTitleEditView(TitleEditView titleEditView) {
        this.titleEditView = titleEditView;
    }

    public void setFunctionListView(FunctionListView functionListView) {
        this.functionListView = functionListView;
    }

    public void setFunctionLapListView(FunctionListView functionLapListView) {
        this.functionLapListView = functionLapListView;
    }

    public void setFunctionSwitchListView(FunctionListView functionSwitchListView) {
        this.functionSwitchListView = functionSwitchListView;
    }

    public void setAltitudePresetListView(AddressButtonsView altitudePresetListView) {
        this.altitudePresetListView = altitudePresetListView;
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
    }

    public void setDestinationItemHeight(int destinationItemHeight) {
        this.destinationItemHeight = destinationItemHeight;
    }

    /**
     * Appends to the text already in the menu label, so each call adds the string again.
     */
    public void setVersion(String version) {
        TextView textView = (TextView) findViewById(R.id.text_menu);
        textView.setText(textView.getText() + version);
    }

    /**
     * Keeps the connect switch in step with state changes made outside the menu; it does not touch
     * Bluetooth itself.
     */
    public void setConnectSwitch(boolean on) {
        SlideSwitch slideSwitch = (SlideSwitch) findViewById(R.id.slide_connect);
        slideSwitch.setChecked(on);
    }

    public void setWifiController(ActivityHolder wifiController) {
        this.wifiController = wifiController;
    }

    /**
     * Acts only while the current page is a PageFlipper with a DeviceStatusView at or below the
     * displayed child and above index 0; otherwise the event is dropped. Every flip is posted, so
     * it runs after the current broadcast has been handled rather than during it.
     */
    public static void handleCcEvent(SideMenuView sideMenu, String action, int property, int state, boolean active) {
        // Every rewind is dropped unless the current page is a PageFlipper, since only that page
        // has the DeviceStatusView children this method looks for.
        ViewGroup currentView = sideMenu.currentView;
        boolean poppingView = currentView instanceof PageFlipper;
        if (!poppingView) {
            return;
        }
        ViewFlipper flipper = (ViewFlipper) currentView;

        int index = flipper.getDisplayedChild();
        // Walks back from the displayed child to the nearest DeviceStatusView. With children
        // [main, quick, detail, sub] and index 3 showing, index stops at 1. Index 0 is never
        // checked, so a DeviceStatusView there counts as not found.
        while ((index > 0) && !(flipper.getChildAt(index) instanceof DeviceStatusView)) {
            --index;
        }
        if (index <= 0) {
            return;
        }
        // With active set, only a "CC" action whose state has the TypeFlags bit or 0x10 set leads
        // to a flip, one page before the status view. Any other active event ends here.
        if (active) {
            if ("CC".equals(action)) {
                boolean connecting = (state & 0x10) != 0;
                if (TypeFlags.isBit80Set(state) || connecting) {
                    ViewFlipper flipper2 = (ViewFlipper) sideMenu.currentView;
                    ViewPairHandler listener = sideMenu.getRewindViewFlipperListenerForQuickSetting();
                    int targetIndex = index - 1;
                    Runnable runnable = new DelayedFlipRunnable(sideMenu, flipper2, targetIndex, listener, true);
                    sideMenu.post(runnable);
                }
            }
            return;
        }
        // Without active, the flip goes to the status view itself. When a SecuritySettingsView is
        // showing above child 0, the action name is not checked and only the property decides the
        // outcome.
        ViewFlipper flipper3 = (ViewFlipper) sideMenu.currentView;
        int displayedChild = flipper3.getDisplayedChild();
        boolean poppingSecurity = displayedChild > 0;
        if (poppingSecurity) {
            View targetView = flipper3.getChildAt(displayedChild);
            poppingSecurity = targetView instanceof SecuritySettingsView;
        }
        if (poppingSecurity) {
            sideMenu.getContext();
            String.format(Locale.US, "0x%03x", property);
            // A property sharing any bit with 0x117 keeps the security page in place. For example,
            // 0x100 & 0x117 = 0x100 returns, while 0x008 & 0x117 = 0 goes on to flip.
            boolean isSecurityProperty = (property & 0x117) != 0;
            if (isSecurityProperty) {
                return;
            }
        } else if (!"CC".equals(action)) {
            return;
        }

        ViewFlipper flipper4 = (ViewFlipper) sideMenu.currentView;
        ViewPairHandler listener = sideMenu.getRewindViewFlipperListenerForQuickSetting();
        Runnable runnable = new DelayedFlipRunnable(sideMenu, flipper4, index, listener, true);
        sideMenu.post(runnable);
    }

    /**
     * Each call returns a new handler built with index 2. The PageFlipper rewinds use this one,
     * while the other page types use indices 0 and 1.
     */
    private ViewPairHandler getRewindViewFlipperListenerForQuickSetting() {
        return new BluetoothHandler(this, 2);
    }

    /**
     * Static entry point to the private setEnabledSetting, for callers that hold only a reference
     * to the menu.
     */
    public static void applyEnabledSetting(SideMenuView sideMenu, boolean enabled) {
        sideMenu.setEnabledSetting(enabled);
    }

    /**
     * Rewinds by page type: a PageFlipper goes to the page before its nearest DeviceStatusView
     * above index 0; a MainPageView goes to child 0 only while auto pause is off; a
     * ScreenContainer always goes to child 0. Any other view is left as it is.
     */
    public static void rewindToPreviousPage(SideMenuView sideMenu) {
        View currentView = sideMenu.currentView;
        if (currentView instanceof PageFlipper) {
            ViewFlipper flipper = (ViewFlipper) currentView;
            int index = flipper.getDisplayedChild();
            // Same walk as in handleCcEvent: the search stops at child 1, and a status view at
            // child 0 counts as not found, so nothing is posted.
            while ((index > 0) && !(flipper.getChildAt(index) instanceof DeviceStatusView)) {
                --index;
            }
            if (index > 0) {
                ViewFlipper flipper2 = (ViewFlipper) sideMenu.currentView;
                ViewPairHandler listener = sideMenu.getRewindViewFlipperListenerForQuickSetting();
                Runnable runnable = new DelayedFlipRunnable(sideMenu, flipper2, index - 1, listener, true);
                sideMenu.post(runnable);
            }
        } else if (currentView instanceof MainPageView) {
            // The MainPageView rewind is skipped while RideState has auto pause enabled. Both
            // non-PageFlipper cases flip to child 0, passing false as the last argument, where the
            // PageFlipper cases pass true.
            if (!RideState.INSTANCE.autoPauseEnabled) {
                MainPageView pageView = (MainPageView) currentView;
                ViewFlipper flipper2 = pageView.getViewFlipper();
                ViewPairHandler listener = new BluetoothHandler(sideMenu, 0);
                Runnable runnable = new DelayedFlipRunnable(sideMenu, flipper2, 0, listener, false);
                sideMenu.post(runnable);
            }
        } else if (currentView instanceof ScreenContainer) {
            ScreenContainer container = (ScreenContainer) currentView;
            ViewFlipper flipper2 = container.getViewFlipper();
            ViewPairHandler listener = new BluetoothHandler(sideMenu, 1);
            Runnable runnable = new DelayedFlipRunnable(sideMenu, flipper2, 0, listener, false);
            sideMenu.post(runnable);
        }
    }

    /**
     * フリッパー自身、または子ビューの中の最初のフリッパーを取得する。
     *
     * @param root フリッパーまたはその親
     * @return フリッパー。なければnull
     */
    public static ViewFlipper findFlipper(ViewGroup root) {
        // With a non-flipper root, the loop ends on the first ViewFlipper child. If no child is a
        // flipper, view is left on the last child and the final check returns null; an empty root
        // also returns null.
        View view = root;
        if (!(root instanceof ViewFlipper)) {
            if (Utils.isNotNull(root)) {
                for (int i = 0; i < root.getChildCount(); i++) {
                    view = root.getChildAt(i);
                    if (view instanceof ViewFlipper) {
                        break;
                    }
                }
            }
        }
        if (view instanceof ViewFlipper) {
            return (ViewFlipper) view;
        }
        return null;
    }

    /**
     * Switches the General, Device and Account buttons together. The other menu buttons keep their
     * state.
     */
    private void setEnabledSetting(boolean enabled) {
        View currentPage = findViewById(R.id.button_general);
        currentPage.setEnabled(enabled);
        currentPage = findViewById(R.id.button_device);
        currentPage.setEnabled(enabled);
        currentPage = findViewById(R.id.button_account);
        currentPage.setEnabled(enabled);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // While touchLocked is false, every gesture is taken from the child views and sent to
        // onTouchEvent here; setting it to true lets the children receive them.
        boolean intercept = !touchLocked;
        return intercept;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false means this view does not consume the touches it intercepted.
        boolean consumed = false;
        return consumed;
    }

    public final void showDeviceKeyCode() {
        // Missing preference falls back to 0. The loop reads the six low bytes, lowest first, as
        // two-digit hex joined by colons: 0x060504030201 gives "01:02:03:04:05:06". Bytes above
        // the sixth are ignored.
        long code = RideState.INSTANCE.preferences.getLong("key_code", 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            long dw = code & 0xFF;
            String hex = String.format(Locale.US, "%02X", dw);
            sb.append(hex);
            if (i < 5) {
                sb.append(":");
            }
            // The shift moves the next byte down. Sign bits shifted in by >> land only in bytes
            // the loop never reads.
            code = code >> 8;
        }
        String keyCode = sb.toString();
        debugInfoView.setText(keyCode);
    }

    public final void openUrl(String url) {
        // The URL is handed to whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // When no activity can handle the intent, the exception is caught and nothing happens.
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * バイブ発振／停止。
     *
     * @param start 発振する場合はtrue、停止する場合はfalse
     */
    public final void vibrate(boolean start) {
        // If there is no vibrator service, both start and stop do nothing.
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (start) {
            // Starting plays one 10000 ms pulse, through VibrationEffect on API 26 and above and
            // the plain duration call below that. Stopping cancels any pulse still running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(10000, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                long duration = 10000;
                vibrator.vibrate(duration);
            }
        } else {
            vibrator.cancel();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only menuIntentFilter is registered below; these actions are what actionReceiver is sent
        // while attached.
        IntentFilter pendingIntentFilter = new IntentFilter();
        pendingIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        IntentFilter menuIntentFilter = new IntentFilter();
        menuIntentFilter.addAction("ACTION_TOPMENU_CLOSING");
        menuIntentFilter.addAction("ACTION_TOPMENU_OPENED");

        menuIntentFilter.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
        menuIntentFilter.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
        menuIntentFilter.addAction("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
        menuIntentFilter.addAction("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT");
        menuIntentFilter.addAction("ACTION_CHANGE_TO_ACTIVITY_LIST");
        menuIntentFilter.addAction("ACTION_CHANGE_TO_DI2_SWITCH");
        menuIntentFilter.addAction("ACTION_CHANGE_TO_CC_FIRMWARE_GPS200");
        menuIntentFilter.addAction("ACTION_THUMBNAIL_REQUEST");

        menuIntentFilter.addAction("ACTION_PACKET_UNREAD_NOTICES");

        menuIntentFilter.addAction("ACTION_ACTIVITY_START");
        menuIntentFilter.addAction("ACTION_ACTIVITY_STOP");
        menuIntentFilter.addAction("ACTION_PACKET_MEMORY_INFO");
        menuIntentFilter.addAction("ACTION_BLUETOOTH_STATE_CHANGED");
        menuIntentFilter.addAction("ACTION_SECURITY_ALERT");
        menuIntentFilter.addAction("ACTION_CC_CCCS_RESPONSE_STATUS");
        menuIntentFilter.addAction("ACTION_CC_DISCONNECTED");
        menuIntentFilter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
        menuIntentFilter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
        AndroidCompatHelper.getLocalBroadcaster(getContext()).registerReceiver(actionReceiver, menuIntentFilter);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Unregisters before the superclass detaches, the reverse of the order in
        // onAttachedToWindow.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(actionReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Returns 0 when no device name is known; otherwise it returns RideState's flags computed for
     * that name.
     */
    private int getCCStatus() {
        RideState app = RideState.INSTANCE;
        Pair<String, Integer> pair = app.getPair();
        Integer value = pair.first != null ? app.computeFlags((String) pair.first) : 0;
        return value;
    }

    private String getCCCSResponseStatusString() {
        String result;
        // Example: R = 1, S = 0x2A, F = 3 gives "R01 S2A F03". While R or S is still -1, the fixed
        // dashes are returned instead.
        if (ccResponseR >= 0 && ccResponseS >= 0) {
            String fmt = "R%02X S%02X F%02X";
            result = String.format(Locale.US, fmt, ccResponseR,
                    ccResponseS, ccResponseF);
        } else {
            result = "R-- S-- F--";
        }
        return result;
    }

    private String getMapRendererString() {
        String status;
        // "M:N" when RideState.bluetoothChecked is set, "M:O" otherwise. The format string has no
        // specifiers, so it passes through unchanged.
        if (RideState.bluetoothChecked) {
            status = "N";
        } else {
            status = "O";
        }
        String fmt = "M:" + status;
        String result = String.format(Locale.US, fmt);
        return result;
    }

    /**
     * Shows a one-button dialog with the CC busy message; the second argument is the string from
     * dialog_ok. It is shown at once through the menu's activity holder.
     */
    public static void showCcBusyError(SideMenuView sideMenu) {
        String title = sideMenu.getContext().getString(R.string.dialog_ok);
        String message = sideMenu.getContext().getString(R.string.mes_cc_busy_error);
        SimpleDialogFragment.newInstance(message, title, null)
                .showNowIn(sideMenu.getContext(), sideMenu.activityHolder);
    }

    /**
     * Static access to the private getCCStatus for code that holds only the menu.
     */
    public static int queryCcStatus(SideMenuView sideMenu) {
        int ccStatus = sideMenu.getCCStatus();
        return ccStatus;
    }

}
