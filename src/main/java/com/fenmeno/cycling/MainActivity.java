/*
 * Main activity of the cycling app. onCreate installs a chained crash handler and creates the
 * storage folders. It points the shared singleton stores at this activity and their
 * SharedPreferences, writes factory data-screen defaults, registers receivers and a network
 * callback, and starts a one-second repeating ticker task. Startup then walks a chain of checks:
 * Play Services and permissions, SMS consent, the Strava account, then setupLayout. A check that
 * needs the user shows a dialog and registers an "Activity"-group receiver for its result;
 * otherwise it calls the next check directly. The other lifecycle callbacks announce start, stop
 * and destroy by local broadcast and bind or unbind the services, and onDestroy detaches the
 * singletons again.
 */
package com.fenmeno.cycling;

import app.ui.handler.MultiActionHandler;

import app.cycling.callback.BackgroundLoader;
import app.cycling.callback.CancelDialogListener;
import app.cycling.callback.DispatchReceiver;
import app.cycling.callback.FrameHeightCapture;
import app.cycling.callback.IntentActionReceiver;
import app.trip2.TrackState;
import app.ui.ActionHost;
import app.ui.ChartView;
import app.crash.FileBrowserDialog;
import app.cycling.callback.ActionReceiver;
import app.cycling.callback.MainInitTask;
import app.cycling.callback.NoopHandlerCallback;
import app.cycling.callback.PermissionHelper;
import app.cycling.callback.SensorUploader;
import app.cycling.callback.ViewHeightCapture;

import app.ble.GattManager;
import app.ble.SensorStore;
import app.ble.SensorStore2;

import app.crash.CrashHandler;

import app.dialog.CallbackDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;

import app.trip2.ActivityHolder;
import app.trip2.AppPreferences;
import app.trip2.BaseController;
import app.trip2.CacheStore;
import app.trip2.FileTransferTask;
import app.trip2.MailAccountStore;
import app.trip2.NetworkState;
import app.trip2.NetworkStateCallback;
import app.trip2.PushPreferences;
import app.trip2.RideState;
import app.trip2.ScreenshotSaver;
import app.trip2.SettingsStore;
import app.trip2.SpinnerAnimator;
import app.trip2.TripFileStore;
import app.trip2.TripRepository;

import app.compat.BaseActivity;
import app.compat.LoaderManagerDelegate;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.CyclingService;
import app.broadcast.DispatchHandler;
import app.broadcast.ServiceBinding;
import app.broadcast.UploaderServiceConnection;

import session.ActivityClient;

import app.sensor.Channel;
import app.sensor.Config;

import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;

import app.ui.ActivityController;
import app.ui.DestinationItemView;
import app.ui.FunctionView;
import app.ui.HeaderStyle;
import app.ui.MapController;
import app.ui.OperationView;
import app.ui.PageIndicator;
import app.ui.PageTransitions;
import app.ui.SessionState;
import app.ui.SideMenuView;
import app.ui.SlidePanel;
import app.ui.TouchOverlayView;
import app.ui.SplashView;
import app.ui.UploaderReceiver;

import app.cache.ActionDispatcher;

import androidx.core.content.ContextCompat;

import app.intent.Utils;

import ble.protocol.StringResolver;
import ble.protocol.VendorUuids;

import app.drive.DriveBackupManager;

import app.account.AccountStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.service.RegistrationIntentService;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.maps.model.Marker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy only after super.onDestroy, so code reading it
     * during teardown still sees this activity; a new instance's onCreate overwrites it.
     */
    public static MainActivity instance;
    /**
     * Static, so it outlives any one activity instance; onCreate and onDestroy both call
     * cancelAll, which drops tasks left by an earlier instance before this one schedules its own
     * one-second MainInitTask.
     */
    public static final DispatchHandler ticker = new DispatchHandler(1); // repeating timer for UI updates and periodic tasks
    /**
     * This value and the other eight config fields must all be positive before checkLayoutReady
     * posts the next startup task; it reads them while holding the activity's monitor.
     */
    public int configCadence;
    public int configPower;
    public int configHeart;
    public int configTemp;
    public int configAltitude;
    /**
     * Set inside the same synchronized block that tests the config values, so two callers that
     * both see every value positive cannot both post the task; this class never sets it back to
     * false.
     */
    public boolean scanStarted;
    /**
     * When non-null, finish() starts a background loader behind a progress dialog instead of
     * disconnecting; onCreate resets it to null for each new instance.
     */
    public UploaderReceiver uploaderReceiver;
    public ActivityClient sessionClient;
    /**
     * Rebound in onStart and unbound in onStop; disconnectAndFinish and onStop use it to reach
     * CyclingService, and onDestroy drops its callback and context.
     */
    public ServiceBinding serviceConnector;
    public UploaderServiceConnection uploaderConnection;
    /**
     * checkUnitsSetting calls requestRefresh on it when Bluetooth is available, so it must be set
     * before that check runs; onDestroy unregisters its local receiver.
     */
    public SensorStore loggerHelper;
    public SessionState sessionTrackerView;
    public ActivityHolder receiverRegistrar;
    public MapController mapView;
    public SplashView trackView; // the splash view, from the startup task until it is removed
    public View controlView;
    public TouchOverlayView connectionView;
    public View statusView;
    public Configuration configuration;
    public int configWheel;
    public int configCrank;
    public int configGear;
    public int configSpeed;
    public SlidePanel slidePanel = null;
    public SideMenuView sideMenuView = null;
    public FunctionView functionView = null;
    public OperationView operationPanel = null;
    public BaseController controller = null;
    /**
     * Holds Pair entries of a view and its OnGlobalLayoutListener, filled by setupLayout;
     * checkLayoutReady empties it once all sizes are positive, and onDestroy removes the listeners
     * of whatever entries remain.
     */
    public final ArrayList layoutListeners = new ArrayList<>(); // posted layout listeners to remove on cleanup
    public long backPressTime = 0L; // double-back-to-exit timing
    /**
     * onCreate sets it to -100 and setupLayout to 0; onStart's restart check needs a value above
     * 0.
     */
    public int resumeCount = 0; // onStart call counter
    public boolean stateFlag = false;
    /**
     * Set only by finishForReal; onStop then resets the trip on the service, and onDestroy sends
     * it as the "suicide" extra.
     */
    public boolean finishing = false; // true when finish() was called explicitly
    /**
     * Set by onStart when a restart is needed; onDestroy clears it and starts a fresh instance of
     * this class.
     */
    public boolean restartPending = false; // true when activity should restart after destroy
    public final TrackState trackState = new TrackState(); // firmware update notice: device, ap/nr url and version, time
    public final FileBrowserDialog objectPool = new FileBrowserDialog(4); // browser tab connection of the Strava sign-in
    /**
     * The index is requestCode minus 7001, so 7005 maps to slot 4; all fourteen slots are filled
     * in onCreate, and a code outside 7001..7014 throws ArrayIndexOutOfBoundsException in
     * launchForResult.
     */
    public final Object[] resultLaunchers = new Object[14]; // launchers for request codes 7001..7014
    public final Handler messageHandler = new Handler(Looper.getMainLooper(), new NoopHandlerCallback());
    /**
     * onDestroy removes all its callbacks and messages, which drops any MainInitTask still waiting
     * to run.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()); // UI handler for delayed tasks
    /**
     * onDestroy unregisters it from the local broadcaster.
     */
    public final DispatchReceiver connectivityReceiver = new DispatchReceiver(this, 0);
    public ChartView chartView; // waiting overlay while the computer is busy
    public ActionHost actionHost; // syncs sensors with the computer

    static {
        // Runs once when the class is loaded, before any instance exists; if the native library
        // cannot be found, loading throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("cycling");
    }

    /**
     * Relies on onCreate having filled resultLaunchers; the result comes back to the
     * MultiActionHandler created for that slot.
     */
    public static void launchForResult(MainActivity main, Intent intent, int requestCode) {
        ActivityResultLauncher launcher = (ActivityResultLauncher) main.resultLaunchers[requestCode - 7001];
        launcher.launch(intent);
    }

    /**
     * The test and the flag flip happen under the lock, but the post happens outside it, so the
     * lock is held only briefly; the delayed MainInitTask runs 500 ms later on the main looper.
     */
    public static void checkLayoutReady(MainActivity main) {
        boolean doScan;
        synchronized (main) {
            boolean measured = main.configWheel > 0 && main.configCrank > 0 && main.configGear > 0 && main.configSpeed > 0
                    && main.configCadence > 0 && main.configPower > 0 && main.configHeart > 0 && main.configTemp > 0
                    && main.configAltitude > 0;
            doScan = false;
            if (measured && !main.scanStarted) {
                main.scanStarted = true;
                doScan = true;
            }
        }
        if (doScan) {
            main.layoutListeners.clear();
            main.uiHandler.postDelayed(new MainInitTask(main, 0), 500L);
        }
    }

    /**
     * Sets the SMS consent time to 0 through saveSmsTime and then clears bit 0x4 in the stored
     * switches of each listed peer. For example, switches 7 become 3 and 4 become 0. The write is
     * skipped for a peer whose id has no string entry in the store's preferences. commit writes
     * each change synchronously.
     */
    public static void saveSwitchStates(ArrayList peerList) {
        PushPreferences.primary.saveSmsTime(0L);
        for (String id : (ArrayList<String>) peerList) {
            SensorStore2 store = SensorStore2.INSTANCE;
            int mask = (~0x4) & store.getSwitches(id);
            if (store.prefs.getString(id, null) != null) {
                SharedPreferences.Editor editor = store.prefs.edit();
                editor.putInt(id + "-Switches", mask);
                editor.commit();
            }
        }
    }

    /**
     * Nothing changes when the returned code is 0. Otherwise bit 0 of the peer's feature flags is
     * set when the code reaches the first threshold and cleared below it, and bit 1 likewise
     * against the second, larger threshold. For example, a code between the two thresholds turns
     * flags 0b10 into 0b01. Each step reads the flags again, so the second update sees the first
     * one's result.
     */
    public static void updateFeatureFlags(String id, String version) {
        long versionCode = androidx.media.a_2.J(version);
        if (versionCode != 0L) {
            if (versionCode >= 4294967297L) {
                SensorStore2 store = SensorStore2.INSTANCE;
                long flags = store.getFeatures(id);
                store.setFeatures(1L | flags, id);
            } else {
                SensorStore2 store = SensorStore2.INSTANCE;
                long flags = store.getFeatures(id);
                store.setFeatures((~0x1L) & flags, id);
            }
            if (versionCode >= 4295557121L) {
                SensorStore2 store = SensorStore2.INSTANCE;
                long flags = store.getFeatures(id);
                store.setFeatures(0x2L | flags, id);
            } else {
                SensorStore2 store = SensorStore2.INSTANCE;
                long flags = store.getFeatures(id);
                store.setFeatures((~0x2L) & flags, id);
            }
        }
    }

    /**
     * The activity itself only closes through finishForReal, which calls the base finish; this
     * override either starts the upload loader or goes through disconnectAndFinish.
     */
    @Override
    public final void finish() {
        Objects.toString(uploaderReceiver);
        if (uploaderReceiver != null) {
            UploaderReceiver uploader = uploaderReceiver;
            ActivityController controller = uploader.owner;
            controller.getClass();
            ProgressDialogFragment progress = ProgressDialogFragment.newInstance(0, null, null);
            // Not cancelable, so the user cannot dismiss the progress dialog while the loader
            // runs.
            progress.setCancelable(false);
            progress.showNowIn(controller.getContext(), controller.fragmentManager);
            LoaderManagerDelegate loaderManager = ((TripRepository) controller.repository).loaderManager;
            BackgroundLoader loader = new BackgroundLoader(controller, controller.getContext(), loaderManager, 4);
            // restartLoader discards any existing loader with id 2 and starts a new run; onDestroy
            // destroys loader 2.
            loaderManager.restartLoader(2, null, loader);
        } else {
            disconnectAndFinish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sessionClient.getClass();
    }

    @Override
    public final void onBackPressed() {
        if (backPressTime > 0L && backPressTime + 3000L < (backPressTime = System.currentTimeMillis())) {
            Toast.makeText(this, getString(R.string.mes_app_quit), Toast.LENGTH_SHORT).show();
        } else if (Build.VERSION.SDK_INT >= 31) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configuration.diff(newConfig);
        // Keeps the field as the latest configuration; it starts as the resources' configuration
        // read in onCreate.
        configuration = newConfig;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult must be called before the activity reaches STARTED, which is
        // why all fourteen launchers are created here; each MultiActionHandler gets its slot
        // index.
        for (int i = 0; i < resultLaunchers.length; i++) {
            resultLaunchers[i] = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MultiActionHandler(this, i, 1));
        }
        configuration = getResources().getConfiguration();
        // If the default handler is already a CrashHandler, for example one installed by an
        // earlier instance, the previously saved default is kept, so the new handler does not end
        // up delegating to a CrashHandler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Context ctx = getApplicationContext();
        CrashHandler crash_handler = new CrashHandler();
        CrashHandler.appContext = ctx;
        CrashHandler.defaultHandler = handler instanceof CrashHandler ? CrashHandler.defaultHandler : handler;
        try {
            // If the package lookup fails, the stack trace is printed and packageInfo keeps its
            // previous value.
            CrashHandler.packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }
        CrashHandler.handlingCrash = false;
        Thread.setDefaultUncaughtExceptionHandler(crash_handler);
        // When the locale resource is "default", both the JVM default locale and the resources are
        // forced to US English; onStart repeats this on every start.
        if ("default".equals(getString(R.string.locale))) {
            Locale.setDefault(Locale.US);
            Configuration config = new Configuration();
            config.locale = Locale.US;
            getResources().updateConfiguration(config, null);
        }
        // Points the shared helpers at this instance and resets per-instance state; finishing and
        // restartPending must start false because onStop and onDestroy act on them.
        PermissionHelper.instance.activity = this;
        instance = this;
        uploaderReceiver = null;
        finishing = false;
        restartPending = false;
        resumeCount = 0;
        setContentView(R.layout.activity_main);
        PageTransitions.currentPage = null;
        // Both the ticker and the "Activity" receiver group are static, so tasks and receivers
        // left by an earlier instance are dropped before new ones are added.
        ticker.cancelAll();
        LocalReceiverManager.unregister(this, "Activity");
        androidx.media.a_2.l = this;
        androidx.media.a_2.i(getFragmentManagerDelegate(), StringResolver.resolve(this, StringResolver.defaultEntry));
        TripFileStore tripfilestore = TripFileStore.INSTANCE;
        tripfilestore.activity = this;
        tripfilestore.tripNames = new String[0];
        // Creates the nine working folders under the app's internal files directory if they are
        // missing; a failed mkdirs is ignored.
        String path = getFilesDir().getPath();
        File dir = new File(Utils.concat2(path, "/trips"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/odos"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/temp"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/notices"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/firmwares"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/etc"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/errors"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/pairings"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        dir = new File(Utils.concat2(path, "/batteries"));
        if (!dir.exists()) {
            dir.getPath();
            dir.mkdirs();
        }
        PushPreferences.secondary.prefs = getSharedPreferences("debug", 0);
        // System properties are process-wide, so these values stay set for the whole app, not only
        // for this activity.
        System.setProperty("https.cipherSuites", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.1");
        // XmlParser must be set up and its tags 7, 8 and 10 to 15 stored before any getTag call,
        // including the ones for AppPreferences further down; tags 0 to 6 and 9 are read without
        // being set here.
        XmlParser.setup(SensorUploader.seed, (int) System.currentTimeMillis());
        XmlParser.setTag(7, SensorUploader.tag7);
        XmlParser.setTag(8, SensorUploader.tag8);
        XmlParser.setTag(10, SensorUploader.tag10);
        XmlParser.setTag(11, SensorUploader.tag11);
        XmlParser.setTag(12, SensorUploader.tag12);
        XmlParser.setTag(13, SensorUploader.tag13);
        XmlParser.setTag(14, SensorUploader.tag14);
        XmlParser.setTag(15, SensorUploader.tag15);
        AndroidCompatHelper.emailFormKey = XmlParser.getTag(0);
        AndroidCompatHelper.passwordFormKey = XmlParser.getTag(1);
        AndroidCompatHelper.responseKey = XmlParser.getTag(2);
        AndroidCompatHelper.mailKey = XmlParser.getTag(4);
        AndroidCompatHelper.apiKey = XmlParser.getTag(7);
        AndroidCompatHelper.apiSecret = XmlParser.getTag(8);
        AndroidCompatHelper.accessToken = XmlParser.getTag(9);
        AndroidCompatHelper.eventKey = XmlParser.getTag(12);
        AndroidCompatHelper.fileKey = XmlParser.getTag(13);
        AndroidCompatHelper.serverBaseUrl = XmlParser.getTag(10);
        AndroidCompatHelper.userIdKey = XmlParser.getTag(11);
        actionHost = new ActionHost(this, getFragmentManagerDelegate(), 18);
        // The holder supplies both the receiver and the activity it is registered on; onDestroy
        // unregisters the same pair and nulls the field.
        receiverRegistrar = new ActivityHolder(this);
        IntentFilter filter = new IntentFilter();
        int version = Build.VERSION.SDK_INT;
        DispatchReceiver int_branch = receiverRegistrar.callback;
        MainActivity int_discrim = receiverRegistrar.activity;
        // From API 33 registration goes through ContextCompat with a not-exported flag, and before
        // that directly.
        // onDestroy unregisters the receiver through receiverRegistrar.
        if (version >= 33) {
            ContextCompat.registerReceiver(int_discrim, int_branch, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            int_discrim.registerReceiver(int_branch, filter);
        }

        // onDestroy unregisters this overlay's touchTracker from the local broadcaster of its
        // context.
        connectionView = new TouchOverlayView(this);
        NetworkState networkState = NetworkState.INSTANCE;
        networkState.connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        // NET_CAPABILITY_VALIDATED (16) exists only from API 23, so the callback for networks with
        // INTERNET (12) and VALIDATED is registered only there; onDestroy applies the same guard
        // when unregistering.
        if (version >= 23) {
            NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(12).addCapability(16).build();
            NetworkStateCallback callback = networkState.callback = new NetworkStateCallback();
            networkState.connectivityManager.registerNetworkCallback(networkRequest, callback);
        }
        sessionClient = ActivityClient.INSTANCE;
        sessionClient.getClass();
        DriveBackupManager driveBackup = DriveBackupManager.instance;
        driveBackup.getClass();
        // A new single-thread executor is made on each onCreate, because onDestroy shuts the
        // previous one down and sets the field to null.
        driveBackup.executor = Executors.newSingleThreadExecutor();
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        Scope[] array = new Scope[0];
        // The sign-in client asks for the Drive file and app-data scopes and for the account
        // email.
        driveBackup.signInClient = GoogleSignIn.getClient((Context) this,
                builder.requestScopes(DriveBackupManager.driveFileScope, array).requestScopes(DriveBackupManager.appDataScope).requestEmail().build());
        PushPreferences.primary.prefs = getSharedPreferences("consent", Context.MODE_PRIVATE);
        SettingsStore settings = SettingsStore.INSTANCE;
        settings.activity = this;
        settings.prefs = getSharedPreferences("general", 0);
        SensorStore2 sensorStore = SensorStore2.INSTANCE;
        sensorStore.activity = this;
        sensorStore.prefs = getSharedPreferences("bluetooth_smart", 0);

        // The sensor, accessory and set lists are emptied before defaults are written and refresh
        // runs, so nothing from an earlier instance survives in the singleton.
        ArrayList list = sensorStore.sensors;
        list.clear();
        sensorStore.accessorySensors.clear();
        sensorStore.sensorSets.clear();
        // Factory defaults for the first set of data screens
        ScreenSetting channelSetting = sensorStore.defaultScreen;
        channelSetting.count = 8;
        for (int index = 0; index < channelSetting.items.length; index++) {
            Channel channel = channelSetting.items[index];
            channel.enabledFlag = false;
            channel.channelByteA = (byte) (index + 1);
            channel.channelByteB = 0;
            Arrays.fill(channel.channelData, (byte) 0);
        }
        channelSetting.items[0].enabledFlag = true;
        channelSetting.items[0].channelByteB = 5;
        channelSetting.items[0].channelData[0] = 1;
        channelSetting.items[0].channelData[1] = 8;
        channelSetting.items[0].channelData[2] = 3;
        channelSetting.items[0].channelData[3] = 6;
        channelSetting.items[0].channelData[4] = 4;
        channelSetting.items[1].enabledFlag = true;
        channelSetting.items[1].channelByteB = 3;
        channelSetting.items[1].channelData[0] = 1;
        channelSetting.items[1].channelData[1] = 4;
        channelSetting.items[1].channelData[2] = 6;
        channelSetting.items[2].enabledFlag = false;
        channelSetting.items[2].channelByteB = 6;
        channelSetting.items[2].channelData[0] = 1;
        channelSetting.items[2].channelData[1] = 10;
        channelSetting.items[2].channelData[2] = 4;
        channelSetting.items[2].channelData[3] = 12;
        channelSetting.items[2].channelData[4] = 6;
        channelSetting.items[2].channelData[5] = 11;
        channelSetting.items[3].enabledFlag = false;
        channelSetting.items[3].channelByteB = 6;
        channelSetting.items[3].channelData[0] = 1;
        channelSetting.items[3].channelData[1] = 13;
        channelSetting.items[3].channelData[2] = 4;
        channelSetting.items[3].channelData[3] = 15;
        channelSetting.items[3].channelData[4] = 6;
        channelSetting.items[3].channelData[5] = 14;
        channelSetting.items[4].enabledFlag = false;
        channelSetting.items[4].channelByteB = 6;
        channelSetting.items[4].channelData[0] = 43;
        channelSetting.items[4].channelData[1] = 27;
        channelSetting.items[4].channelData[2] = 30;
        channelSetting.items[4].channelData[3] = 31;
        channelSetting.items[4].channelData[4] = 32;
        channelSetting.items[4].channelData[5] = 29;
        channelSetting.items[5].enabledFlag = false;
        channelSetting.items[5].channelByteB = 7;
        channelSetting.items[5].channelData[0] = 16;
        channelSetting.items[5].channelData[1] = 1;
        channelSetting.items[5].channelData[2] = 19;
        channelSetting.items[5].channelData[3] = 12;
        channelSetting.items[5].channelData[4] = 15;
        channelSetting.items[5].channelData[5] = 6;
        channelSetting.items[5].channelData[6] = 17;
        channelSetting.items[6].enabledFlag = false;
        channelSetting.items[6].channelByteB = 8;
        channelSetting.items[6].channelData[0] = 1;
        channelSetting.items[6].channelData[1] = 22;
        channelSetting.items[6].channelData[2] = 6;
        channelSetting.items[6].channelData[3] = 21;
        channelSetting.items[6].channelData[4] = 4;
        channelSetting.items[6].channelData[5] = 10;
        channelSetting.items[6].channelData[6] = 8;
        channelSetting.items[6].channelData[7] = 13;
        channelSetting.items[7].enabledFlag = false;
        channelSetting.items[7].channelByteB = 8;
        channelSetting.items[7].channelData[0] = 3;
        channelSetting.items[7].channelData[1] = 2;
        channelSetting.items[7].channelData[2] = 12;
        channelSetting.items[7].channelData[3] = 11;
        channelSetting.items[7].channelData[4] = 15;
        channelSetting.items[7].channelData[5] = 14;
        channelSetting.items[7].channelData[6] = 6;
        channelSetting.items[7].channelData[7] = 4;
        // Factory defaults for the second set of data screens
        ScreenSetting gpsSetting = sensorStore.gps200Screen;
        gpsSetting.count = 8;
        for (int index = 0; index < gpsSetting.items.length; index++) {
            Channel channel = gpsSetting.items[index];
            channel.enabledFlag = false;
            channel.channelByteA = (byte) (index + 1);
            channel.channelByteB = 0;
            Arrays.fill(channel.channelData, (byte) 0);
        }
        gpsSetting.items[0].enabledFlag = true;
        gpsSetting.items[0].channelByteB = 3;
        gpsSetting.items[0].channelData[0] = 1;
        gpsSetting.items[0].channelData[1] = 6;
        gpsSetting.items[0].channelData[2] = 4;
        gpsSetting.items[1].enabledFlag = true;
        gpsSetting.items[1].channelByteB = 9;
        gpsSetting.items[1].channelData[0] = 1;
        gpsSetting.items[1].channelData[1] = 3;
        gpsSetting.items[1].channelData[2] = 27;
        gpsSetting.items[2].enabledFlag = false;
        gpsSetting.items[2].channelByteB = 12;
        gpsSetting.items[2].channelData[0] = 1;
        gpsSetting.items[2].channelData[1] = 3;
        gpsSetting.items[2].channelData[2] = 6;
        gpsSetting.items[2].channelData[3] = 4;
        gpsSetting.items[3].enabledFlag = false;
        gpsSetting.items[3].channelByteB = 6;
        gpsSetting.items[3].channelData[0] = 1;
        gpsSetting.items[3].channelData[1] = 3;
        gpsSetting.items[3].channelData[2] = 10;
        gpsSetting.items[3].channelData[3] = 12;
        gpsSetting.items[3].channelData[4] = 13;
        gpsSetting.items[3].channelData[5] = 15;
        gpsSetting.items[4].enabledFlag = false;
        gpsSetting.items[4].channelByteB = 10;
        gpsSetting.items[4].channelData[0] = 1;
        gpsSetting.items[4].channelData[1] = 16;
        gpsSetting.items[4].channelData[2] = 10;
        gpsSetting.items[4].channelData[3] = 13;
        gpsSetting.items[4].channelData[4] = 6;
        gpsSetting.items[4].channelData[5] = 4;
        gpsSetting.items[5].enabledFlag = false;
        gpsSetting.items[5].channelByteB = 7;
        gpsSetting.items[5].channelData[0] = 43;
        gpsSetting.items[5].channelData[1] = 27;
        gpsSetting.items[5].channelData[2] = 1;
        gpsSetting.items[5].channelData[3] = 29;
        gpsSetting.items[5].channelData[4] = 30;
        gpsSetting.items[5].channelData[5] = 33;
        gpsSetting.items[5].channelData[6] = 6;
        gpsSetting.items[6].enabledFlag = false;
        gpsSetting.items[6].channelByteB = 12;
        gpsSetting.items[6].channelData[0] = 6;
        gpsSetting.items[6].channelData[1] = 22;
        gpsSetting.items[6].channelData[2] = 21;
        gpsSetting.items[6].channelData[3] = 45;
        gpsSetting.items[7].enabledFlag = false;
        gpsSetting.items[7].channelByteB = 7;
        gpsSetting.items[7].channelData[0] = 3;
        gpsSetting.items[7].channelData[1] = 12;
        gpsSetting.items[7].channelData[2] = 2;
        gpsSetting.items[7].channelData[3] = 15;
        gpsSetting.items[7].channelData[4] = 6;
        gpsSetting.items[7].channelData[5] = 18;
        gpsSetting.items[7].channelData[6] = 4;
        // Factory defaults for the lap screens
        LapScreenSetting lapScreenSetting = sensorStore.lapScreen;
        // Every lap screen is reset to disabled, with configByteA as its 1-based position,
        // configByteB 5, configByteC 3 and zeroed data; only the first is then enabled, with three
        // values.
        lapScreenSetting.mode = 2;
        for (int index = 0; index < lapScreenSetting.lapScreens.length; index++) {
            Config config = lapScreenSetting.lapScreens[index];
            config.enabled = false;
            config.configByteA = (byte) (index + 1);
            config.configByteB = 5;
            config.configByteC = 3;
            Arrays.fill(config.configData, (byte) 0);
        }
        lapScreenSetting.lapScreens[0].enabled = true;
        lapScreenSetting.lapScreens[0].configByteB = 5;
        lapScreenSetting.lapScreens[0].configByteC = 3;
        lapScreenSetting.lapScreens[0].configData[0] = 27;
        lapScreenSetting.lapScreens[0].configData[1] = 29;
        lapScreenSetting.lapScreens[0].configData[2] = 30;
        // Runs only after the lists are emptied and every default above is written.
        sensorStore.refresh();
        list.size();
        AppPreferences account = AppPreferences.INSTANCE;
        account.prefs = getSharedPreferences("account", 0);
        // These seven tags come from XmlParser, so this block must stay after XmlParser.setup.
        account.tag0 = XmlParser.getTag(0);
        account.tag1 = XmlParser.getTag(1);
        account.tag2 = XmlParser.getTag(2);
        account.tag3 = XmlParser.getTag(3);
        account.tag4 = XmlParser.getTag(4);
        account.tag5 = XmlParser.getTag(5);
        account.tag6 = XmlParser.getTag(6);
        // When both stored credentials are present, the three atlas keys are removed and
        // committed, and then the availability key is written back as false. Afterwards that key
        // exists with value false, while the account and password keys are gone.
        String[] temp_array = account.getCredentials();
        if (temp_array[0] != null && temp_array[1] != null) {
            SharedPreferences.Editor editor = account.prefs.edit();
            String[] array2 = new String[]{
                    "fenmeno_atlas_availability", "fenmeno_atlas_account", "fenmeno_atlas_password"
            };
            for (String string : array2) {
                editor.remove(string);
            }
            editor.commit();
            Utils.saveBoolean(account.prefs, "fenmeno_atlas_availability", false);
        }
        DispatchHandler ticker_1 = ticker;
        MainInitTask initTask = new MainInitTask(this, 4);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Repeats MainInitTask every 1000 ms from now under id 0; onDestroy stops it with
        // cancelAll.
        ticker_1.scheduleRepeating(0, initTask, 0L, 1000L);
        Objects.toString(getIntent());
        getLoaderManagerDelegate();
        RideState.INSTANCE.uri = null;
        // Set after the 0 written earlier in onCreate, so the first onStart counts up from -100
        // and cannot trigger a restart.
        resumeCount = -100;
        // Starts the chain of startup checks that can end in setupLayout.
        checkPlayServicesAndPermissions();
        byte[] bytes = new byte[4];
        XmlParser.convertToBytes("hoge", bytes);
        for (int index = 0; index < 4; index++) {
            String.format("(byte)0x%02x, ", Byte.valueOf(bytes[index]));
        }
        // Each vendor UUID is written as 16 bytes, most significant half first in ByteBuffer's
        // default big-endian order, and then handed on with offset 0 and length 16.
        UUID primaryUuid = VendorUuids.primaryUuid;
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(primaryUuid.getMostSignificantBits());
        buffer.putLong(primaryUuid.getLeastSignificantBits());
        byte[] primaryBytes = buffer.array();
        androidx.media.a_2.j(primaryBytes, 0, primaryBytes.length);
        UUID secondaryUuid = VendorUuids.secondaryUuid;
        ByteBuffer secondaryBuffer = ByteBuffer.wrap(new byte[16]);
        secondaryBuffer.putLong(secondaryUuid.getMostSignificantBits());
        secondaryBuffer.putLong(secondaryUuid.getLeastSignificantBits());
        byte[] secondaryBytes = secondaryBuffer.array();
        androidx.media.a_2.j(secondaryBytes, 0, secondaryBytes.length);
    }

    @Override
    public final void onDestroy() {
        // Sent first, while listeners are still registered; it carries whether finishForReal
        // started this close.
        Intent destroyedIntent = new Intent("ACTION_ACTIVITY_DESTROYED");
        destroyedIntent.putExtra("suicide", finishing);
        AndroidCompatHelper.getLocalBroadcaster(this).sendBroadcast(destroyedIntent);
        BaseController baseController = this.controller;
        if (baseController != null) {
            // release() runs before the handler is cleared and the singletons are detached.
            baseController.release();
        }
        // Passing null removes every pending callback and message, including delayed MainInitTask
        // posts.
        uiHandler.removeCallbacksAndMessages(null);
        ArrayList listeners = this.layoutListeners;
        listeners.size();
        // Removes each listener still tracked from its view's observer, then empties the list.
        for (Pair pair : (ArrayList<Pair>) listeners) {
            ViewUtils.removeLayoutListener(((View) pair.first).getViewTreeObserver(),
                    (ViewTreeObserver.OnGlobalLayoutListener) pair.second);
        }
        listeners.clear();
        // The singletons outlive the activity, so their context and activity references are
        // cleared here.
        AccountStore.INSTANCE.context = null;
        MailAccountStore.INSTANCE.context = null;
        ScreenshotSaver scrs = ScreenshotSaver.instance;
        scrs.helper = null;
        scrs.context = null;
        TripFileStore.INSTANCE.activity = null;
        FileTransferTask res3 = FileTransferTask.INSTANCE;
        res3.target = null;
        res3.context = null;
        SensorStore2.INSTANCE.activity = null;
        SettingsStore.INSTANCE.activity = null;
        RideState rideState = RideState.INSTANCE;
        // Uses the context stored in RideState to unregister its callback before that context is
        // cleared.
        AndroidCompatHelper.getLocalBroadcaster(rideState.context).unregisterReceiver(rideState.callback);
        rideState.context = null;
        SpinnerAnimator.INSTANCE.getClass();
        DispatchHandler activeCounter = SpinnerAnimator.activeCounter;
        activeCounter.cancelTask(0);
        // Queues "quit" on the cache store's pending queue.
        CacheStore.INSTANCE.pending.offer("quit");
        SensorStore sensorStore = this.loggerHelper;
        if (sensorStore != null) {
            Context sensorContext = sensorStore.context;
            if (sensorContext != null) {
                AndroidCompatHelper.getLocalBroadcaster(sensorContext).unregisterReceiver(sensorStore.receiver);
                sensorStore.context = null;
            }
        }
        DriveBackupManager driveBackup = DriveBackupManager.instance;
        // getAndSet(null) takes the pending task atomically, so it is cancelled at most once even
        // if another thread clears it too; cancel(true) may interrupt a running task.
        Future pendingFile = (Future) driveBackup.pendingTask.getAndSet(null);
        if (pendingFile != null) {
            pendingFile.cancel(true);
        }
        // The cancelled flag is set before shutdown, and the executor is nulled because onCreate
        // builds a new one.
        driveBackup.cancelled.set(true);
        driveBackup.executor.shutdown();
        driveBackup.executor = null;
        NetworkState networkState = NetworkState.INSTANCE;
        ConnectivityManager connectivityManager = networkState.connectivityManager;
        // Same API 23 guard as the registration in onCreate.
        if (connectivityManager != null && Build.VERSION.SDK_INT >= 23) {
            connectivityManager.unregisterNetworkCallback(networkState.callback);
            networkState.callback = null;
        }
        networkState.connectivityManager = null;
        AndroidCompatHelper.getLocalBroadcaster(this).unregisterReceiver(connectivityReceiver);
        CallbackDialogFragment.resultListener = null;
        ServiceBinding binding = this.serviceConnector;
        if (binding != null) {
            binding.onConnected = null;
            binding.context = null;
        }
        UploaderServiceConnection connection = this.uploaderConnection;
        if (connection != null) {
            connection.onConnected = null;
            connection.context = null;
        }
        // The location marker is removed from the map and the overlay unregistered before the
        // controller is dropped.
        MapController map = this.mapView;
        if (map != null) {
            Marker marker = map.locationMarker;
            if (marker != null) {
                marker.remove();
                map.locationMarker = null;
            }
            map.mapOverlay.unregisterFromSystem();
            map.mapFragment = null;
            this.mapView = null;
        }
        SessionState track = this.sessionTrackerView;
        if (track != null) {
            AndroidCompatHelper.getLocalBroadcaster(track.context).unregisterReceiver(track.track);
            track.context = null;
        }
        // Loader 2 is the one finish() restarts.
        getLoaderManagerDelegate().destroyLoader(3);
        getLoaderManagerDelegate().destroyLoader(2);
        getLoaderManagerDelegate().destroyLoader(9);
        // The static ticker and every registered receiver group, including "Activity", are cleared
        // so none of them keeps referencing this instance.
        ticker.cancelAll();
        LocalReceiverManager.unregister(this, "Activity");
        for (String group : (HashSet<String>) LocalReceiverManager.registeredGroups) {
            LocalReceiverManager.unregister(this, group);
        }
        TouchOverlayView overlay = this.connectionView;
        AndroidCompatHelper.getLocalBroadcaster(overlay.getContext()).unregisterReceiver(overlay.touchTracker);
        this.sessionTrackerView = null;
        ActivityHolder holder = this.receiverRegistrar;
        DispatchReceiver callback = holder.callback;
        // Unregisters the receiver on the same activity it was registered with in onCreate.
        holder.activity.unregisterReceiver(callback);
        this.receiverRegistrar = null;
        // These animations live in static fields, so their listeners are cleared and the fields
        // nulled to stop them keeping this instance reachable.
        Animation slideInNext = PageTransitions.slideInNext;
        if (slideInNext != null) {
            slideInNext.setAnimationListener(null);
        }
        PageTransitions.slideInNext = null;
        Animation slideInPrevious = PageTransitions.slideInPrevious;
        if (slideInPrevious != null) {
            slideInPrevious.setAnimationListener(null);
        }
        PageTransitions.slideInPrevious = null;
        PageTransitions.slideOutPrevious = null;
        PageTransitions.slideOutNext = null;
        Animation fadeIn = PageTransitions.fadeIn;
        if (fadeIn != null) {
            fadeIn.setAnimationListener(null);
        }
        PageTransitions.fadeIn = null;
        PageTransitions.fadeOut = null;
        androidx.media.a_2.l = null;
        // The base teardown runs after all the cleanup above, and the static references are
        // cleared only afterwards.
        super.onDestroy();
        PermissionHelper.instance.activity = null;
        instance = null;
        // Starts a new instance of this class from the dying one; the flag is cleared first so the
        // restart happens once.
        if (restartPending) {
            restartPending = false;
            Intent restartIntent = new Intent();
            restartIntent.setClass(this, getClass());
            startActivity(restartIntent);
        }
        // Clear the cached array held by the reflected static field
        Field cachedField = ViewUtils.cachedTextLineField;
        // Reflection errors are ignored, and java.lang.reflect.Array handles the array whatever
        // its component type.
        if (cachedField != null) {
            Object cached = null;
            try {
                cached = cachedField.get(null);
            } catch (Exception ignored) {
            }
            if (cached != null) {
                int length = Array.getLength(cached);
                for (int i = 0; i < length; i++) {
                    Array.set(cached, i, null);
                }
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Objects.toString(intent);
        getLoaderManagerDelegate();
        RideState.INSTANCE.uri = null;
        Uri uri = intent.getData();
        Bundle bundle = intent.getExtras();
        Intent localIntent = new Intent("ACTION_FWD_NEW_INTENT");
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (uri != null) {
            bundle.putString("dataString", uri.toString());
        } else {
            bundle.putString("dataString", null);
        }
        localIntent.putExtras(bundle);
        AndroidCompatHelper.getLocalBroadcaster(this).sendBroadcast(localIntent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        sessionClient.getClass();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8001) {
            // The first denial stops the loop and shows a dialog offering the settings, whose
            // result an "Activity"-group receiver handles. If no result is a denial, including
            // when the array is empty, the chain goes on to checkSmsConsent.
            for (int result : grantResults) {
                if (result != 0) {
                    LocalReceiverManager receiver = new LocalReceiverManager(this, "Activity");
                    receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionReceiver(this, receiver, 1));
                    receiver.registerWithSystem();
                    PermissionHelper helper = PermissionHelper.instance;
                    int sdk = Build.VERSION.SDK_INT;
                    String message;
                    // The message names three, two or one permission groups, matching the SDK
                    // levels at which the Bluetooth scan and notification permissions exist.
                    if (sdk >= 33) {
                        message = getString(R.string.mes_required_permissions3_alert,
                                getString(R.string.app_name),
                                helper.getPermissionGroupLabel("android.permission.ACCESS_FINE_LOCATION"),
                                helper.getPermissionGroupLabel("android.permission.BLUETOOTH_SCAN"),
                                helper.getPermissionGroupLabel("android.permission.POST_NOTIFICATIONS"));
                    } else if (sdk >= 31) {
                        message = getString(R.string.mes_required_permissions_alert,
                                getString(R.string.app_name),
                                helper.getPermissionGroupLabel("android.permission.ACCESS_FINE_LOCATION"),
                                helper.getPermissionGroupLabel("android.permission.BLUETOOTH_SCAN"));
                    } else {
                        message = getString(R.string.mes_required_permission_alert,
                                getString(R.string.app_name),
                                helper.getPermissionGroupLabel("android.permission.ACCESS_FINE_LOCATION"));
                    }
                    SimpleDialogFragment.newInstance(message, getString(R.string.dialog_setting),
                            getString(R.string.dialog_cancel)).showNowIn(this, getFragmentManagerDelegate());
                    return;
                }
            }
            checkSmsConsent();
            return;
        }
        if (requestCode == 8002) {
            // True when one permission was requested and granted, or when two or three results are
            // all 0. For example, [0, 0] gives true, [0, -1] false, and four results give false.
            boolean granted = (permissions.length == 1 && grantResults[0] == 0)
                    || (grantResults.length == 2 && grantResults[0] == 0 && grantResults[1] == 0)
                    || (grantResults.length == 3 && grantResults[0] == 0 && grantResults[1] == 0 && grantResults[2] == 0);
            Intent grantedIntent = new Intent("ACTION_PERMISSIONS_GRANTED");
            grantedIntent.putExtra("granted", granted);
            AndroidCompatHelper.getLocalBroadcaster(this).sendBroadcast(grantedIntent);
        }
    }

    @Override
    public final void onResume() {
        // Asks messageHandler to handle message 1 one second after each resume.
        super.onResume();
        messageHandler.sendEmptyMessageDelayed(1, 1000L);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sessionClient.getClass();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Repeats onCreate's locale override on every start.
        if ("default".equals(getString(R.string.locale))) {
            Locale.setDefault(Locale.US);
            Configuration conf = new Configuration();
            conf.locale = Locale.US;
            getResources().updateConfiguration(conf, null);
        }

        // Only the logger service result is used below, for the restart check.
        boolean loggerrunning = isServiceRunning("com.fenmeno.cycling.service.LoggerService");
        isServiceRunning("com.fenmeno.cycling.service.AmuletService");
        // The services are rebound and the controller restarted on every start; onStop unbinds
        // them.
        ServiceBinding binding = this.serviceConnector;
        if (binding != null) {
            binding.startBinding(false);
        }
        UploaderServiceConnection connection = this.uploaderConnection;
        if (connection != null) {
            connection.startBinding(false);
        }
        BaseController baseController = this.controller;
        if (baseController != null) {
            baseController.start();
        }
        // These flags and the ACTION_ACTIVITY_START broadcast are undone in onStop, which clears
        // the flags and sends ACTION_ACTIVITY_STOP before super.onStop.
        PageTransitions.dialogShown = true;
        androidx.media.a_2.m = true;
        Intent startIntent = new Intent("ACTION_ACTIVITY_START");
        AndroidCompatHelper.getLocalBroadcaster(this).sendBroadcast(startIntent);
        // For example, onCreate leaves -100, so the first onStart stores -99. setupLayout resets
        // the count to 0, the next onStart sees 0 and stores 1, and the one after sees 1. If the
        // logger service is not running at that point, it marks a restart and broadcasts
        // ACTION_RESTART_ACTIVITY.
        if (resumeCount > 0 && !loggerrunning) {
            this.restartPending = true;
            Intent restartIntent = new Intent("ACTION_RESTART_ACTIVITY");
            AndroidCompatHelper.getLocalBroadcaster(this).sendBroadcast(restartIntent);
        }

        // Incremented after the check, so the check sees the count from before this start.
        resumeCount += 1;
    }

    @Override
    public final void onStop() {
        androidx.media.a_2.m = false;
        PageTransitions.dialogShown = false;
        Intent stopIntent = new Intent("ACTION_ACTIVITY_STOP");
        AndroidCompatHelper.getLocalBroadcaster(this).sendBroadcast(stopIntent);
        super.onStop();
        BaseController baseController = this.controller;
        if (baseController != null) {
            baseController.getClass();
            androidx.emoji2.text.c_2 task = new androidx.emoji2.text.c_2(16);
            baseController.dispatcher.runWhenBound(task);
        }

        // Only when finishForReal started this close is the trip reset on the service; a
        // RemoteException is logged and teardown continues.
        if (this.finishing) {
            ServiceBinding binding = this.serviceConnector;
            if (binding != null) {
                try {
                    CyclingService service = binding.getService();
                    if (service != null) {
                        service.resetTrip();
                    }
                } catch (RemoteException e) {
                    Log.e("MainActivity", ".", e);
                }
            }
        }

        ServiceBinding binding = this.serviceConnector;
        if (binding != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound;
                // that is ignored so teardown goes on, and onServiceBound is then called with
                // null.
                binding.context.unbindService(binding.connection);
            } catch (IllegalArgumentException ignored) {
            }
            binding.onServiceBound(null);
        }

        UploaderServiceConnection connection = this.uploaderConnection;
        if (connection != null) {
            try {
                connection.context.unbindService(connection.connection);
            } catch (IllegalArgumentException ignored) {
            }
            connection.onServiceBound(null);
        }
    }

    /**
     * A status of 0 is ConnectionResult.SUCCESS. With Play Services present, below API 30 the push
     * registration service is started. The permissions that exist at this level are then checked:
     * all granted leads to checkSmsConsent, otherwise they are requested under code 8001. A
     * resolvable error shows the Play Services error dialog, and any other status closes the app
     * through finishForReal.
     */
    public final void checkPlayServicesAndPermissions() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(this);
        if (status == 0) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 30) {
                SharedPreferences tokenPrefs = getSharedPreferences("firebase_token", 0);
                // The refresh flag is read and reset to false, so only the next registration start
                // after it is set passes true.
                boolean refresh = tokenPrefs.getBoolean("refresh", false);
                tokenPrefs.edit().putBoolean("refresh", false).apply();
                PushPreferences.init(getApplicationContext());
                boolean firebaseAvailable = PushPreferences.tertiary.prefs.getBoolean("availability", true);
                Intent registrationIntent = new Intent(this, RegistrationIntentService.class);
                registrationIntent.putExtra("refresh", refresh);
                registrationIntent.putExtra("locale", getString(R.string.locale));
                registrationIntent.putExtra("test", firebaseAvailable);
                startService(registrationIntent);
            }
            PermissionHelper permissionhelper = PermissionHelper.instance;
            // checkPermission returns 0 when the permission is granted
            boolean perm_fineLocation_boolean = permissionhelper.checkPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
            // BLUETOOTH_SCAN exists only from API 31 and POST_NOTIFICATIONS from API 33, so on
            // older levels they count as granted.
            boolean perm_Bluetooth_boolean = sdk < 31
                    || permissionhelper.checkPermission("android.permission.BLUETOOTH_SCAN") == 0;
            boolean perm_Notification_boolean = sdk < 33
                    || permissionhelper.checkPermission("android.permission.POST_NOTIFICATIONS") == 0;
            if (perm_fineLocation_boolean && perm_Bluetooth_boolean && perm_Notification_boolean) {
                checkSmsConsent();
                return;
            }

            permissionhelper.shouldShowRationale("android.permission.ACCESS_FINE_LOCATION");
            if (sdk >= 31) {
                permissionhelper.shouldShowRationale("android.permission.BLUETOOTH_SCAN");
                permissionhelper.shouldShowRationale("android.permission.BLUETOOTH_CONNECT");
            }
            if (sdk >= 33) {
                permissionhelper.shouldShowRationale("android.permission.POST_NOTIFICATIONS");
            }

            // The request list grows with the SDK level: four permissions from API 33, three from
            // API 31, otherwise only fine location.
            String[] array = sdk >= 33
                    ? new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.POST_NOTIFICATIONS"
            } : sdk >= 31
                    ? new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"
            } : new String[]{
                    "android.permission.ACCESS_FINE_LOCATION"
            };

            // requestPermissions exists only from API 23; below that nothing is requested and the
            // chain stops here.
            if (sdk >= 23) {
                ((MainActivity) permissionhelper.activity).requestPermissions(array, 8001);
            }
            return;
        }
        if (availability.isUserResolvableError(status)) {
            // The Play Services resolution dialog gets request code 7005 and a
            // CancelDialogListener.
            availability.getErrorDialog(this, status, 7005, new CancelDialogListener(this)).show();
            return;
        }
        // Neither available nor resolvable, so the app closes.
        finishForReal();
    }

    public final void checkSmsConsent() {
        PushPreferences consent = PushPreferences.primary;
        // Counts listed peers that have bit 4 set in their switches while both READ_CONTACTS and
        // RECEIVE_SMS are granted. For example, with both granted and peers whose switches are 5,
        // 1 and 4, the count is 2; with either permission missing it is 0.
        ArrayList peerList = SensorStore.listCcDevices();
        int consentCount = 0;
        for (String peer : (ArrayList<String>) peerList) {
            PermissionHelper helper = PermissionHelper.instance;
            boolean perm_read_contacts = helper.checkPermission("android.permission.READ_CONTACTS") == 0;
            boolean perm_sms = helper.checkPermission("android.permission.RECEIVE_SMS") == 0;
            consentCount += perm_read_contacts && perm_sms && (SensorStore2.INSTANCE.getSwitches(peer) & 4) != 0 ? 1 : 0;
        }

        // A missing "sms" value reads as -1. Then, if any peer counts, a non-cancelable consent
        // dialog is shown and ActionDispatcher handles its result with the peer list; with no
        // counting peer, saveSwitchStates clears the bit. A stored value of 0 or more skips
        // straight to the Strava check.
        if (consent.prefs.getLong("sms", -1L) < 0L) {
            if (consentCount > 0) {
                LocalReceiverManager receiver = new LocalReceiverManager(this, "Activity");
                receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionDispatcher(this, peerList, receiver, 4, false));
                receiver.registerWithSystem();
                SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                        getString(R.string.mes_consent_to_use_sms_alert, getString(R.string.app_name)),
                        getString(R.string.dialog_allow),
                        getString(R.string.dialog_deny));
                dialog.setCancelable(false);
                dialog.showNowIn(this, getFragmentManagerDelegate());
                return;
            }
            saveSwitchStates(peerList);
            checkStravaAccount();
            return;
        }
        checkStravaAccount();
    }

    /**
     * Lists at most 100 running services and keeps those whose process name equals the package
     * name, so services in a separately named process do not match. It then compares class names
     * exactly, and a null list gives false. From API 26, getRunningServices reports only the
     * caller's own services.
     */
    public final boolean isServiceRunning(String svc_name) {
        String packg = getPackageName();
        List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) getSystemService("activity"))
                .getRunningServices(100);
        ArrayList<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (packg.equals(info.process)) {
                    running.add(info);
                }
            }
        }
        for (ActivityManager.RunningServiceInfo info : running) {
            if (svc_name.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With GPS off, a dialog offers the location settings. With GPS on but an enable-Bluetooth
     * intent available, a Bluetooth dialog is shown. Only when both are fine does it go on to
     * checkUnitsSetting. Each dialog's result goes to an ActionReceiver holding the settings
     * intent, with 1 as last argument for Bluetooth and 0 for location.
     */
    public final void checkLocationSettings() {
        if (((LocationManager) getSystemService("location")).isProviderEnabled("gps")) {
            if (GattManager.createEnableBluetoothIntent(this) == null) {
                checkUnitsSetting();
                return;
            }
            Intent switchIntent = GattManager.createEnableBluetoothIntent(this);
            LocalReceiverManager receiver = new LocalReceiverManager(this, "Activity");
            receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionReceiver(this, switchIntent, receiver, 1));
            receiver.registerWithSystem();
            showBluetoothAlert();
            return;
        }
        Intent switchIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        LocalReceiverManager receiver = new LocalReceiverManager(this, "Activity");
        receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionReceiver(this, switchIntent, receiver, 0));
        receiver.registerWithSystem();
        String msgStr = getString(R.string.mes_location_alert, getString(R.string.app_name));
        String yesStr = getString(R.string.dialog_setting);
        String noStr = getString(R.string.dialog_cancel);
        SimpleDialogFragment.newInstance(msgStr, yesStr, noStr).showNowIn(this, getFragmentManagerDelegate());
    }

    /**
     * A negative units value means none was chosen, so the user must pick before startup goes on.
     * The path after the dialog dereferences loggerHelper, functionView and sideMenuView, so they
     * must be set by then.
     */
    public final void checkUnitsSetting() {
        SettingsStore units = SettingsStore.INSTANCE;
        if (units.getUnits() < 0) {
            LocalReceiverManager receiver = new LocalReceiverManager(this, "Activity");
            receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionReceiver(this, receiver, 2));
            receiver.registerWithSystem();
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(getString(R.string.mes_units_alert),
                    getString(R.string.kmh_km_m),
                    getString(R.string.mph_mile_feet));
            dialog.setCancelable(false);
            dialog.showNowIn(this, getFragmentManagerDelegate());
            return;
        }
        units.prefs.getInt("wifi_control", -1);
        // The Bluetooth state decides both the logger refresh and the function view's Bluetooth
        // icon; the trip page is built before MainInitTask 3 is posted one second later.
        boolean bluetoothAvailable = RideState.INSTANCE.isBluetoothAvailable();
        if (bluetoothAvailable) {
            loggerHelper.requestRefresh(false);
        }
        functionView.setEnabledBluetoothIcon(bluetoothAvailable);
        sideMenuView.buildTripPage();
        MainInitTask initTask = new MainInitTask(this, 3);
        uiHandler.postDelayed(initTask, 1000L);
    }

    /**
     * The progress receiver is registered before finishRide is called, so no progress broadcast is
     * missed; once finishRide is called the method returns and leaves the receiver registered.
     * Without a bound service, or after a RemoteException, the receiver is unregistered and the
     * app closes at once.
     */
    public final void disconnectAndFinish() {
        LocalReceiverManager receiver = new LocalReceiverManager(this, "Activity");
        receiver.register("ACTION_BLE_COMMAND_PROGRESS", new IntentActionReceiver(this, receiver, 3));
        receiver.registerWithSystem();
        ServiceBinding service = this.serviceConnector;
        if (service != null) {
            try {
                CyclingService cyclingservice = service.getService();
                if (cyclingservice != null) {
                    cyclingservice.finishRide();
                    return;
                }
            } catch (RemoteException e) {
                Log.e("MainActivity", ".", e);
            }
        }
        receiver.unregisterFromSystem();
        finishForReal();
    }

    /**
     * finishing is set before the base finish so onStop and onDestroy see that the close was
     * explicit; calling super.finish skips this class's own finish override.
     */
    public final void finishForReal() {
        finishing = true;
        super.finish();
    }

    /**
     * Resets resumeCount to 0, which arms onStart's restart check for later starts. Nine header,
     * indicator and footer views are added to the main layout, each with a global-layout listener
     * tracked in layoutListeners; ViewHeightCapture gets indexes 0 to 5 and FrameHeightCapture 0
     * to 2.
     */
    public final void setupLayout() {
        resumeCount = 0;
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.main_layout);
        ArrayList arrayList = this.layoutListeners;
        arrayList.clear();

        FunctionView title = new FunctionView(this, null);
        title.setType(HeaderStyle.Title);
        ViewTreeObserver titleObserver = title.getViewTreeObserver();
        ViewHeightCapture titleCapture = new ViewHeightCapture(this, title, frameLayout, 0);
        titleObserver.addOnGlobalLayoutListener(titleCapture);
        arrayList.add(Pair.create(title, titleCapture));

        FunctionView titleAndFile = new FunctionView(this, null);
        titleAndFile.setType(HeaderStyle.TitleAndCCFile);
        ViewTreeObserver titleAndFileObserver = titleAndFile.getViewTreeObserver();
        ViewHeightCapture titleAndFileCapture = new ViewHeightCapture(this, titleAndFile, frameLayout, 1);
        titleAndFileObserver.addOnGlobalLayoutListener(titleAndFileCapture);
        arrayList.add(Pair.create(titleAndFile, titleAndFileCapture));

        FunctionView titleAndDivider = new FunctionView(this, null);
        titleAndDivider.setType(HeaderStyle.TitleAndDivider);
        ViewTreeObserver titleAndDividerObserver = titleAndDivider.getViewTreeObserver();
        ViewHeightCapture titleAndDividerCapture = new ViewHeightCapture(this, titleAndDivider, frameLayout, 2);
        titleAndDividerObserver.addOnGlobalLayoutListener(titleAndDividerCapture);
        arrayList.add(Pair.create(titleAndDivider, titleAndDividerCapture));

        FunctionView sensors = new FunctionView(this, null);
        sensors.setType(HeaderStyle.Sensors);
        ViewTreeObserver sensorsObserver = sensors.getViewTreeObserver();
        ViewHeightCapture sensorsCapture = new ViewHeightCapture(this, sensors, frameLayout, 3);
        sensorsObserver.addOnGlobalLayoutListener(sensorsCapture);
        arrayList.add(Pair.create(sensors, sensorsCapture));

        FunctionView sensorsAndFile = new FunctionView(this, null);
        sensorsAndFile.setType(HeaderStyle.SensorsAndCCFile);
        ViewTreeObserver sensorsAndFileObserver = sensors.getViewTreeObserver();
        ViewHeightCapture sensorsAndFileCapture = new ViewHeightCapture(this, sensorsAndFile, frameLayout, 4);
        sensorsAndFileObserver.addOnGlobalLayoutListener(sensorsAndFileCapture);
        arrayList.add(Pair.create(sensorsAndFile, sensorsAndFileCapture));

        FunctionView tab = new FunctionView(this, null);
        tab.setType(HeaderStyle.Tab);
        ViewTreeObserver tabObserver = tab.getViewTreeObserver();
        ViewHeightCapture tabCapture = new ViewHeightCapture(this, tab, frameLayout, 5);
        tabObserver.addOnGlobalLayoutListener(tabCapture);
        arrayList.add(Pair.create(tab, tabCapture));

        PageIndicator pageIndicatorView = new PageIndicator(this);
        ViewTreeObserver pageIndicatorObserver = pageIndicatorView.getViewTreeObserver();
        FrameHeightCapture pageIndicator = new FrameHeightCapture(this, pageIndicatorView, frameLayout, 0);
        pageIndicatorObserver.addOnGlobalLayoutListener(pageIndicator);
        arrayList.add(Pair.create(pageIndicatorView, pageIndicator));

        OperationView panel = new OperationView(this);
        ViewTreeObserver panelObserver = panel.getViewTreeObserver();
        FrameHeightCapture footerPanel = new FrameHeightCapture(this, panel, frameLayout, 1);
        panelObserver.addOnGlobalLayoutListener(footerPanel);
        arrayList.add(Pair.create(panel, footerPanel));

        DestinationItemView footerItem = new DestinationItemView(this, -1);
        ViewTreeObserver footerItemObserver = footerItem.getViewTreeObserver();
        FrameHeightCapture footerFrame = new FrameHeightCapture(this, footerItem, frameLayout, 2);
        footerItemObserver.addOnGlobalLayoutListener(footerFrame);
        arrayList.add(Pair.create(footerItem, footerFrame));

        // Visibility 4 is View.INVISIBLE: unlike GONE, the views still take part in layout and get
        // measured, but are not drawn.
        title.setVisibility(4);
        titleAndFile.setVisibility(4);
        titleAndDivider.setVisibility(4);
        sensors.setVisibility(4);
        sensorsAndFile.setVisibility(4);
        tab.setVisibility(4);
        pageIndicatorView.setVisibility(4);
        panel.setVisibility(4);
        footerItem.setVisibility(4);

        frameLayout.addView(title);
        frameLayout.addView(titleAndFile);
        frameLayout.addView(titleAndDivider);
        frameLayout.addView(sensors);
        frameLayout.addView(sensorsAndFile);
        frameLayout.addView(tab);
        frameLayout.addView(pageIndicatorView);
        frameLayout.addView(panel);
        frameLayout.addView(footerItem);
    }

    /**
     * The stored token is passed to convertToText, and the raw value is used when that returns
     * null. A token without a stored Strava account opens a dialog offering the settings or later,
     * whose result an "Activity"-group receiver handles; otherwise setupLayout runs.
     */
    public final void checkStravaAccount() {
        AppPreferences accountStore = AppPreferences.INSTANCE;
        String encrypted = accountStore.prefs.getString("strava_access_token", null);
        String decryptedNullable = XmlParser.convertToText(encrypted);
        String stravaToken = decryptedNullable != null ? decryptedNullable : encrypted;
        if (stravaToken != null && accountStore.getStravaAccount() == null) {
            LocalReceiverManager lbm = new LocalReceiverManager(this, "Activity");
            lbm.register("ACTION_SIMPLE_DIALOG_RESULT", new IntentActionReceiver(this, lbm, 4));
            lbm.registerWithSystem();
            SimpleDialogFragment.newInstance(getString(R.string.mes_account_setting_alert, "STRAVA"),
                    getString(R.string.dialog_setting),
                    getString(R.string.dialog_later)).showNowIn(this, getFragmentManagerDelegate());
            return;
        }
        setupLayout();
    }

    public final void disconnectAndFinishLater() {
    }

    /**
     * Shows only the dialog; the caller registers the receiver for its result first, as
     * checkLocationSettings does.
     */
    public final void showBluetoothAlert() {
        SimpleDialogFragment.newInstance(getString(R.string.mes_bluetooth_alert, getString(R.string.app_name)),
                getString(R.string.dialog_setting),
                getString(R.string.dialog_cancel)).showNowIn(this, getFragmentManagerDelegate());
    }

    /**
     * The dialog text is the general update notice followed by a model-specific line chosen by the
     * enum's ordinal; any other ordinal adds an empty line. The dialog cannot be cancelled, and
     * IndexBroadcastReceiver receives its result together with the given intent.
     */
    public final void showFirmwareUpdateDialog(Intent intent, FirmwareModel fw_model) {
        LocalReceiverManager receiver = new LocalReceiverManager(this, "Activity");
        receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new IndexBroadcastReceiver(this, intent, receiver));
        receiver.registerWithSystem();

        String model_specific_str;
        int aux_ordinal = fw_model.ordinal();
        if (aux_ordinal == 0) {
            model_specific_str = getString(R.string.mes_firmware_update_available_for_gps100);
        } else if (aux_ordinal == 1) {
            model_specific_str = getString(R.string.mes_firmware_update_available_for_gps100N);
        } else if (aux_ordinal == 2) {
            model_specific_str = getString(R.string.mes_firmware_update_available_for_gps200);
        } else {
            model_specific_str = "";
        }
        String final_str = getString(R.string.mes_firmware_update_available0) + "\n" + model_specific_str;

        SimpleDialogFragment dialog_FWUPDATE = SimpleDialogFragment.newInstance(final_str,
                getString(R.string.dialog_update), getString(R.string.dialog_later));
        dialog_FWUPDATE.setCancelable(false);
        dialog_FWUPDATE.showNowIn(this, getFragmentManagerDelegate());
    }

    /**
     * Declaration order matters: showFirmwareUpdateDialog picks messages by ordinal, so reordering
     * or inserting constants changes which message each model gets.
     */
    public enum FirmwareModel {
        gps100,
        gps100N,
        gps200
    }
}
