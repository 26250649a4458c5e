/*
 * Runs one of several main-screen jobs, chosen by taskId. Job 0 does the startup wiring: it resets
 * the process-wide ride, cache and helper singletons and registers local broadcast receivers. It
 * also creates the logger and uploader service connections, builds the map controller, trip graph
 * state, side menu and panels, and covers them with a splash view. The connections created there
 * carry jobs 1 and 2 as their onConnected callbacks, which announce each bound service by
 * broadcast. Job 3 swaps the splash for the connection view, and any other id sends a heart-beat
 * broadcast. Jobs 1 to 3 read fields that job 0 sets on the activity, so job 0 has to run first.
 */
package app.cycling.callback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.view.RootView;
import com.google.android.gms.maps.MapsInitializer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.calendar.DateViewFactory;
import androidx.core.content.res.ResourcesCompat;
import app.ble.SensorStore;
import app.dialog.CallbackDialogFragment;
import app.ui.handler.MultiActionHandler;
import app.trip2.TripFileStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceBinding;
import app.broadcast.DispatchHandler;
import app.broadcast.UploaderServiceConnection;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.intent.Utils;
import app.trip2.BackgroundTask;
import app.trip2.CacheStore;
import app.account.AccountStore;
import app.trip2.MailAccountStore;
import app.trip2.RecordState;
import app.trip2.RideState;
import app.trip2.ScreenshotSaver;
import app.trip2.SettingSender;
import app.trip2.SettingSyncTask;
import app.trip2.SpinnerAnimator;
import app.trip2.FileTransferTask;
import app.ui.AddressButtonsView;
import app.ui.FilterSelectView;
import app.ui.FloatBundle;
import app.ui.FunctionListView;
import app.ui.FunctionType;
import app.ui.FunctionView;
import app.ui.HeaderStyle;
import app.ui.MapController;
import app.ui.OperationView;
import app.ui.PageTransitions;
import app.ui.SessionState;
import app.ui.SideMenuView;
import app.ui.SlidePanel;
import app.ui.SplashView;
import app.ui.TitleEditView;
import app.ui.TripGraphView;
import app.ui.TripReceiver;
import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;
import app.core2.LocalReceiverManager;
import app.core2.SipHasher;

public final class MainInitTask implements Runnable {

    /**
     * Activity whose fields the jobs read and set; job 0 also hands it to every singleton it wires
     * as their context.
     */
    public final MainActivity activity;

    /**
     * Selects the job in run(); ids 0 to 3 have their own case, and every other value sends the
     * heart beat.
     */
    public final int taskId;

    public MainInitTask(MainActivity mainActivity, int kind) {
        taskId = kind;
        activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (taskId) {
            case 0: {
                MainActivity current = MainActivity.instance;
                // Resets the shared ride state to a ready, stopped session with no addresses, pair
                // code, laps, gears or pending items, so nothing left in the singleton from
                // earlier use carries into this activity.
                RideState session = RideState.INSTANCE;
                session.context = activity;
                session.preferences = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
                session.address = null;
                session.selectedAddress = null;
                session.pairCode = 0;
                session.state = RecordState.Ready;
                session.laps.clear();
                session.gears.clear();
                session.pendingItems.clear();
                session.lapIndex = 0;
                session.stopped = true;
                // The key code is derived once from a hash of the device's Android ID
                if (!session.preferences.contains("key_code")) {
                    String accessToken = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    byte[] bytes = null;
                    try {
                        // Java always supports UTF-8, so the catch is not expected to run; if it
                        // did, bytes would stay null and the hasher would be finished with no
                        // input.
                        bytes = accessToken.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    SipHasher hasher = new SipHasher(-3578756269364347229L, -3885693303373677642L);
                    if (bytes != null) {
                        hasher.update(bytes, 0, bytes.length);
                    }
                    long hash = hasher.finish();
                    // The mask keeps the low 48 bits of the 64-bit hash and clears the top 16, so
                    // the stored value is never negative; for example 0x123456789ABCDEF0 becomes
                    // 0x56789ABCDEF0.
                    long keyCode = 281474976710655L & hash;
                    SharedPreferences.Editor editor = session.preferences.edit();
                    editor.putLong("key_code", keyCode);
                    // commit writes synchronously, so the key is stored before startup continues.
                    editor.commit();
                }
                // splitEnabled is true only when the device reports at least one pressure sensor.
                session.splitEnabled = !((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_PRESSURE).isEmpty();
                // The last position is stored as strings with a default of "0", so a first run
                // starts at 0.0 for all three values; a stored string that is not a number makes
                // parseDouble throw NumberFormatException.
                session.position[0] = Double.parseDouble(session.preferences.getString("last_location_latitude", "0"));
                session.position[1] = Double.parseDouble(session.preferences.getString("last_location_longitude", "0"));
                session.position[2] = Double.parseDouble(session.preferences.getString("last_location_altitude", "0"));
                IntentFilter sessionFilter = new IntentFilter();
                sessionFilter.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
                sessionFilter.addAction("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT");
                sessionFilter.addAction("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT");
                sessionFilter.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
                sessionFilter.addAction("ACTION_PACKET_LAP");
                sessionFilter.addAction("ACTION_PACKET_LAPS_RESUME");
                sessionFilter.addAction("ACTION_PACKET_GEAR");
                sessionFilter.addAction("ACTION_PACKET_GEARS_RESUME");
                sessionFilter.addAction("ACTION_PACKET_LOCATION");
                sessionFilter.addAction("ACTION_CC_BATTERY_LEVEL");
                sessionFilter.addAction("ACTION_CC_CCCS_RESPONSE_STATUS");
                sessionFilter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
                sessionFilter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
                // Registration uses session.context, which was set at the top of this case.
                AndroidCompatHelper.getLocalBroadcaster(session.context).registerReceiver(session.callback, sessionFilter);

                SpinnerAnimator spinner = SpinnerAnimator.INSTANCE;
                DispatchHandler scheduler = SpinnerAnimator.activeCounter;
                // Any earlier repeating task under id 0 is cancelled first, so running this case
                // again does not leave two rotation loops on the shared scheduler; the new loop
                // below reuses id 0.
                scheduler.cancelTask(0);
                // getIdentifier returns 0 when the platform has no drawable by that name, and the
                // app's own progress drawable is used instead.
                int identifier = activity.getResources().getIdentifier("@*android:drawable/progress_large_holo", null, null);
                if (identifier == 0) {
                    Resources resources = activity.getResources();
                    spinner.drawable = ResourcesCompat.getDrawable(resources, R.drawable.progress, null);
                } else {
                    Resources resources = activity.getResources();
                    spinner.drawable = ResourcesCompat.getDrawable(resources, identifier, null);
                }
                Drawable spinnerDrawable = spinner.drawable;
                // The spinner is only animated when it is built from two rotating layers
                if (spinnerDrawable instanceof LayerDrawable) {
                    LayerDrawable layers = (LayerDrawable) spinnerDrawable;
                    if (layers.getDrawable(0) instanceof RotateDrawable
                            && layers.getDrawable(1) instanceof RotateDrawable) {
                        BackgroundTask rotateTask = new BackgroundTask(spinner, 1);
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        // Repeats the rotation task under id 0 with no initial delay, once every
                        // SpinnerAnimator.frameDelay.
                        scheduler.scheduleRepeating(0, rotateTask, 0L, SpinnerAnimator.frameDelay);
                    }
                }

                // One logger connection is shared by the dialog result listener, sensor store,
                // mail store, setting sender, screenshot saver and side menu, which read it back
                // from activity.serviceConnector below; its onConnected job 1 announces the
                // service.
                ServiceBinding loggerConnection = new ServiceBinding(activity);
                activity.serviceConnector = loggerConnection;
                loggerConnection.onConnected = new MainInitTask(activity, 1);
                CallbackDialogFragment.resultListener = loggerConnection;

                UploaderServiceConnection uploaderConnection = new UploaderServiceConnection(activity);
                activity.uploaderConnection = uploaderConnection;
                uploaderConnection.onConnected = new MainInitTask(activity, 2);

                ServiceBinding storeConnection = activity.serviceConnector;
                // The sensor store gets its device list, receiver, context and connection before
                // its receiver is registered. It then becomes activity.loggerHelper, which the
                // setting sync task and side menu read later, so it must be assigned before them.
                SensorStore sensorStore = new SensorStore();
                sensorStore.devices = new ArrayList<>();
                DispatchReceiver sensorReceiver = new DispatchReceiver(sensorStore, 2);
                sensorStore.receiver = sensorReceiver;
                sensorStore.context = activity;
                sensorStore.sensorStore = storeConnection;

                IntentFilter deviceFilter = new IntentFilter();
                deviceFilter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
                deviceFilter.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
                deviceFilter.addAction("ACTION_BLUETOOTH_SERVICE_CHANGED");
                AndroidCompatHelper.getLocalBroadcaster(sensorStore.context).registerReceiver(sensorReceiver, deviceFilter);
                activity.loggerHelper = sensorStore;

                // These singletons keep the activity as their context, and each is overwritten
                // every time this case runs.
                FileTransferTask transfer = FileTransferTask.INSTANCE;
                LoaderManagerDelegate transferLoader = activity.getLoaderManagerDelegate();
                ServiceBinding sharedConnection = activity.serviceConnector;
                transfer.context = activity;
                transfer.target = transferLoader;
                MailAccountStore mailStore = MailAccountStore.INSTANCE;
                mailStore.context = activity;
                mailStore.taskRunner = sharedConnection;
                // The mail account list is read from the app's files, so its store needs the context
                // too; MainActivity clears both when it is destroyed.
                AccountStore.INSTANCE.context = activity;

                SettingSender.instance.dispatcher = sharedConnection;

                // Reads activity.loggerHelper, so it has to come after the sensor store is
                // assigned above.
                SettingSyncTask.instance.payload = activity.loggerHelper;

                ScreenshotSaver screenshotSaver = ScreenshotSaver.instance;
                LoaderManagerDelegate saverLoader = activity.getLoaderManagerDelegate();
                ServiceBinding saverConnection = activity.serviceConnector;
                screenshotSaver.context = activity;
                screenshotSaver.helper = saverLoader;
                screenshotSaver.listener = saverConnection;

                // Maps is initialized before the map controller is built so that map objects can
                // be created.
                MapsInitializer.initialize(activity);
                MapController mapController = new MapController(activity, activity.getFragmentManagerDelegate());
                activity.mapView = mapController;
                // Each of the ten recording result, milestone, lap, polyline and activity start or
                // stop actions maps to a TripReceiver kind that picks its handler; the manager is
                // registered with the system only after all ten are added.
                mapController.mapOverlay = new LocalReceiverManager(mapController.context, "Activity");
                mapController.mapOverlay.register("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT", new TripReceiver(mapController, 6));
                mapController.mapOverlay.register("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT", new TripReceiver(mapController, 7));
                mapController.mapOverlay.register("ACTION_LOGGER_SERVICE_PAUSE_RECORDING_RESULT", new TripReceiver(mapController, 8));
                mapController.mapOverlay.register("ACTION_LOGGER_SERVICE_RESUME_RECORDING_RESULT", new TripReceiver(mapController, 9));
                mapController.mapOverlay.register("ACTION_PACKET_MILESTONE", new TripReceiver(mapController, 10));
                mapController.mapOverlay.register("ACTION_PACKET_LAP", new TripReceiver(mapController, 11));
                mapController.mapOverlay.register("ACTION_ACTIVITY_START", new TripReceiver(mapController, 12));
                mapController.mapOverlay.register("ACTION_ACTIVITY_STOP", new TripReceiver(mapController, 0));
                mapController.mapOverlay.register("ACTION_PACKET_POLYLINE_OPTIONS_RESUME", new TripReceiver(mapController, 1));
                mapController.mapOverlay.register("ACTION_PACKET_LAPS_RESUME", new TripReceiver(mapController, 2));
                mapController.mapOverlay.registerWithSystem();

                // Builds the trip graph state with five slots in each per-slot array and a
                // receiver of kind 4 that points back at the state.
                SessionState recorderState23 = new SessionState();
                recorderState23.panelCells = new DateViewFactory[5];
                recorderState23.cellStates = new androidx.emoji2.text.o_2[5];
                recorderState23.gauges = new AdaptiveSampler[5];
                recorderState23.dials = new FloatConsumer[5];
                recorderState23.startVector = new FloatBundle();
                recorderState23.endVector = new FloatBundle();
                recorderState23.track = new app.ui.DispatchReceiver(recorderState23, 4);
                recorderState23.context = activity;
                // Index 1 holds a cell state instead of a panel cell
                for (int i = 0; i < recorderState23.panelCells.length; i++) {
                    if (i != 1) {
                        int defaultIndex = TripGraphView.DEFAULT_INDEX;
                        recorderState23.panelCells[i] = new DateViewFactory();
                    }
                }
                // Only index 1 gets a cell state, and the other four stay null, the reverse of the
                // panel cell loop above.
                for (int i = 0; i < recorderState23.cellStates.length; i++) {
                    if (i == 1) {
                        int defaultIndex = TripGraphView.DEFAULT_INDEX;
                        recorderState23.cellStates[i] = new androidx.emoji2.text.o_2();
                    }
                }
                for (int i = 0; i < recorderState23.gauges.length; i++) {
                    int defaultIndex = TripGraphView.DEFAULT_INDEX;
                    // Every gauge is a fresh AdaptiveSampler built with 10.0f.
                    recorderState23.gauges[i] = new AdaptiveSampler(10.0f);
                }
                for (int i = 0; i < recorderState23.dials.length; i++) {
                    // Dial i gets a handler built from the state, its own index i and kind 16.
                    recorderState23.dials[i] = new MultiActionHandler(recorderState23, i, 16);
                }
                activity.sessionTrackerView = recorderState23;

                IntentFilter settings8 = new IntentFilter();
                settings8.addAction("ACTION_PACKET_MILESTONE");
                settings8.addAction("ACTION_LOGGER_SERVICE_START_RECORDING_RESULT");
                settings8.addAction("ACTION_LOGGER_SERVICE_STOP_RECORDING_RESULT");
                settings8.addAction("ACTION_PACKET_ASH_GRAPHS_RESUME");
                AndroidCompatHelper.getLocalBroadcaster(recorderState23.context).registerReceiver(recorderState23.track, settings8);

                // main_layout is fetched here through a FrameLayout cast and below through a
                // RootView cast; both pass only when that view is a RootView that is also a
                // FrameLayout.
                ViewGroup worldFound = (FrameLayout) activity.findViewById(R.id.main_layout);
                FragmentManagerDelegate filterFragment9 = activity.getFragmentManagerDelegate();
                LoaderManagerDelegate mcgUtils14 = activity.getLoaderManagerDelegate();
                SideMenuView sideMenu = new SideMenuView(activity, filterFragment9, mcgUtils14);
                activity.sideMenuView = sideMenu;

                // The side menu receives a permission helper as its model listener, plus the
                // connections, sensor store, map controller and panels, so those must exist before
                // these setters run.
                PermissionHelper weatherRepository13 = new PermissionHelper();
                weatherRepository13.activity = activity;
                sideMenu.setModelListener(weatherRepository13);
                sideMenu.setLoggerServiceConnection(activity.serviceConnector);
                sideMenu.setUploaderServiceConnection(activity.uploaderConnection);
                sideMenu.setBluetoothSmartDevice(activity.loggerHelper);
                sideMenu.setWifiController(activity.receiverRegistrar);

                RootView mZoneView16 = (RootView) activity.findViewById(R.id.main_layout);

                SlidePanel slidePanel = new SlidePanel(activity);
                FunctionView functionView = new FunctionView(activity, activity.getFragmentManagerDelegate());
                OperationView operationPanel = new OperationView(activity);
                FilterSelectView filterView = new FilterSelectView(activity);
                TitleEditView titleEditView = new TitleEditView(activity);
                FunctionListView screenList = new FunctionListView(activity, FunctionType.Screen);
                FunctionListView lapList = new FunctionListView(activity, FunctionType.Lap);
                FunctionListView switchList = new FunctionListView(activity, FunctionType.Di2Switch);
                // Only the function view and operation panel start visible; the filter, title
                // editor, three function lists and preset list all start GONE.
                switchList.setVisibility(View.GONE);
                AddressButtonsView altitudePresetList = new AddressButtonsView(activity);
                filterView.setVisibility(View.GONE);
                titleEditView.setVisibility(View.GONE);
                screenList.setVisibility(View.GONE);
                lapList.setVisibility(View.GONE);
                altitudePresetList.setVisibility(View.GONE);
                mZoneView16.setSlideView(slidePanel);
                mZoneView16.setFunctionView(functionView);

                functionView.setSensorValue(HeaderStyle.Title, activity.configWheel);
                functionView.setSensorValue(HeaderStyle.TitleAndCCFile, activity.configCrank);
                functionView.setSensorValue(HeaderStyle.TitleAndDivider, activity.configGear);
                functionView.setSensorValue(HeaderStyle.Sensors, activity.configSpeed);
                functionView.setSensorValue(HeaderStyle.SensorsAndCCFile, activity.configCadence);
                functionView.setSensorValue(HeaderStyle.Tab, activity.configPower);

                sideMenu.setMapController(activity.mapView);
                sideMenu.setTripGraphMemory(activity.sessionTrackerView);
                sideMenu.setSlideView(slidePanel);
                sideMenu.setFunctionView(functionView);
                sideMenu.setOperationView(operationPanel);
                sideMenu.setFilterView(filterView);
                sideMenu.setTitleEditView(titleEditView);
                sideMenu.setFunctionListView(screenList);
                sideMenu.setFunctionLapListView(lapList);
                sideMenu.setFunctionSwitchListView(switchList);
                sideMenu.setAltitudePresetListView(altitudePresetList);
                sideMenu.setIndicatorHeight(activity.configHeart);
                sideMenu.setDestinationItemHeight(activity.configAltitude);

                // The label is " ver " followed by the package's versionName, or just " ver " when
                // the package lookup fails.
                StringBuilder sideMenu10 = new StringBuilder(" ver ");
                PackageManager mSoundPoolManager = activity.getPackageManager();
                String versionName;
                try {
                    versionName = mSoundPoolManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionName = "";
                }
                sideMenu.setVersion(sideMenu10.append(versionName).toString());

                slidePanel.addView(functionView);

                FrameLayout.LayoutParams setSpeedMenu2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Gravity 80 is Gravity.BOTTOM, so the wrap-content operation panel sits along the
                // bottom of the slide panel.
                setSpeedMenu2.gravity = 80;
                setSpeedMenu2.leftMargin = 0;
                setSpeedMenu2.rightMargin = 0;
                setSpeedMenu2.topMargin = 0;
                setSpeedMenu2.bottomMargin = 0;
                slidePanel.addView(operationPanel, setSpeedMenu2);
                slidePanel.addView(filterView);
                FrameLayout.LayoutParams mLapFragment32 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mLapFragment32.leftMargin = 0;
                mLapFragment32.rightMargin = 0;
                // The title editor fills the panel except for a top margin of configWheel and a
                // bottom margin of configTemp.
                mLapFragment32.topMargin = activity.configWheel;
                mLapFragment32.bottomMargin = activity.configTemp;
                slidePanel.addView(titleEditView, mLapFragment32);

                FrameLayout.LayoutParams functionView17 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                functionView17.leftMargin = 0;
                functionView17.rightMargin = 0;
                functionView17.topMargin = 0;
                functionView17.bottomMargin = 0;
                // A FrameLayout draws later children above earlier ones, so the full-size lists
                // added here lie over the function view and operation panel.
                slidePanel.addView(screenList, functionView17);
                FrameLayout.LayoutParams zoneListener9 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                zoneListener9.leftMargin = 0;
                zoneListener9.rightMargin = 0;
                zoneListener9.topMargin = 0;
                zoneListener9.bottomMargin = 0;
                slidePanel.addView(lapList, zoneListener9);
                FrameLayout.LayoutParams filterSelectView2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                filterSelectView2.leftMargin = 0;
                filterSelectView2.rightMargin = 0;
                filterSelectView2.topMargin = 0;
                filterSelectView2.bottomMargin = 0;
                slidePanel.addView(switchList, filterSelectView2);
                FrameLayout.LayoutParams titleEditView2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                titleEditView2.leftMargin = 0;
                titleEditView2.rightMargin = 0;
                titleEditView2.topMargin = 0;
                titleEditView2.bottomMargin = 0;
                slidePanel.addView(altitudePresetList, titleEditView2);
                // The slide panel is added after the side menu, so it draws above it.
                worldFound.addView(sideMenu);
                worldFound.addView(slidePanel);

                // The splash view is added last, over everything else, and stays there until job 3
                // removes it.
                SplashView trailNum16 = new SplashView(activity);
                activity.trackView = trailNum16;
                ((FrameLayout) activity.findViewById(R.id.main_layout)).addView(trailNum16);

                PageTransitions.slideInNext = AnimationUtils.loadAnimation(activity, R.anim.right_in);
                // Only the three incoming animations report to pageState; the two outgoing ones
                // get no listener.
                PageTransitions.slideInNext.setAnimationListener(PageTransitions.pageState);
                PageTransitions.slideInPrevious = AnimationUtils.loadAnimation(activity, R.anim.left_in);
                PageTransitions.slideInPrevious.setAnimationListener(PageTransitions.pageState);
                PageTransitions.slideOutPrevious = AnimationUtils.loadAnimation(activity, R.anim.right_out);
                PageTransitions.slideOutNext = AnimationUtils.loadAnimation(activity, R.anim.left_out);
                PageTransitions.fadeIn = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
                PageTransitions.fadeIn.setAnimationListener(PageTransitions.pageState);
                PageTransitions.fadeOut = AnimationUtils.loadAnimation(activity, R.anim.bottom_out);

                // Each panel gets a one-shot layout listener, and location settings are checked
                // once all three have been laid out.
                slidePanel.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(activity, slidePanel, 0));
                functionView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(activity, functionView, 1));
                operationPanel.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(activity, operationPanel, 2));

                // The trip file store keeps the activity itself, not just a context.
                TripFileStore.INSTANCE.activity = activity;

                CacheStore preferences24 = CacheStore.INSTANCE;
                // The trip cache is emptied, its pending list cleared and its directory set to
                // files/trips before BackgroundTask kind 2 starts on its own thread, so that
                // thread sees the new directory and observer.
                preferences24.primaryCache.evictAll();
                preferences24.secondaryCache.evictAll();
                preferences24.pending.clear();
                String tripsPath = Utils.appendFilePath(activity.getFilesDir(), new StringBuilder(), "/trips");
                preferences24.cacheDir = new File(tripsPath);
                preferences24.observer = LocalBroadcastManager.getInstance(activity);
                BackgroundTask mLocationProvider8 = new BackgroundTask(preferences24, 2);
                new Thread(mLocationProvider8).start();

                IntentFilter value10 = new IntentFilter();
                value10.addAction("ACTION_START_ACTIVITY_FOR_RESULT");
                value10.addAction("ACTION_ACTIVITY_START");
                value10.addAction("ACTION_ACTIVITY_STOP");
                value10.addAction("ACTION_CC_RD500B_SETTINGS");
                value10.addAction("ACTION_CC_SYNCHRONIZED_SETTINGS");
                value10.addAction("ACTION_CC_OVERWROTE_SETTINGS");
                value10.addAction("ACTION_CC_SOFTWARE_REVISION");
                value10.addAction("ACTION_PACKET_DI2_SWITCH_INFORMATION");
                value10.addAction("ACTION_BLUETOOTH_SMART_DEVICE_CONNECTED");
                value10.addAction("ACTION_BLUETOOTH_SMART_DEVICE_DISCONNECTED");
                value10.addAction("ACTION_REGISTRATION_COMPLETED");
                value10.addAction("ACTION_KEEP_SCREEN");
                value10.addAction("ACTION_RESTART_ACTIVITY");
                value10.addAction("ACTION_EVENT_MESSAGE");
                value10.addAction("ACTION_EVENT_CLEAR");
                value10.addAction("ACTION_RIDE_LOG_MESSAGE_RAW");
                value10.addAction("ACTION_CHANGE_WAITING_VIEW_VISIBILITY");
                value10.addAction("ACTION_PACKET_XML");
                value10.addAction("ACTION_PACKET_FIT_SUMMARY");
                value10.addAction("ACTION_ACTIVITY_HEART_BEAT");
                // The activity's receiver is registered last; its filter includes
                // ACTION_ACTIVITY_HEART_BEAT, which the default job of this class sends.
                AndroidCompatHelper.getLocalBroadcaster(activity).registerReceiver(activity.connectivityReceiver, value10);
                return;
            }
            case 1:
                // When getService returns null no broadcast is sent; otherwise listeners hear that
                // the logger service is ready.
                if (activity.serviceConnector.getService() != null) {
                    Intent mIndoorBike13 = new Intent("ACTION_LOGGER_SERVICE_CONNECTED");
                    AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(mIndoorBike13);
                }
                return;
            case 2:
                // Same check as job 1, for the uploader connection.
                if (activity.uploaderConnection.getService() != null) {
                    Intent mAppOperationBinder7 = new Intent("ACTION_UPLOADER_SERVICE_CONNECTED");
                    AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(mAppOperationBinder7);
                }
                return;
            case 3: {
                // Removing trackView drops the splash that job 0 placed over the layout.
                ViewGroup mLapFragment16 = (FrameLayout) activity.findViewById(R.id.main_layout);
                ((FrameLayout) activity.findViewById(R.id.main_layout)).removeView(activity.trackView);
                activity.trackView = null;
                ViewGroup weatherRepository16 = (ViewGroup) activity.connectionView.getParent();
                // A view can have only one parent, so connectionView is detached from any current
                // parent before it is added to main_layout, which also puts it above the other
                // children.
                if (weatherRepository16 != null) {
                    weatherRepository16.removeView(activity.connectionView);
                }
                mLapFragment16.addView(activity.connectionView);
                activity.backPressTime = 3000L;
                return;
            }
            default: {
                // Sent with no extras; the activity's own receiver from job 0 listens for this
                // action.
                Intent mRequestCreator21 = new Intent("ACTION_ACTIVITY_HEART_BEAT");
                AndroidCompatHelper.getLocalBroadcaster(activity).sendBroadcast(mRequestCreator21);
                return;
            }
        }
    }
}
