package com.fenmeno.cycling;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.view.RootView;
import app.ui.TripDetailView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start as a user starts it. Robolectric is the host: the launcher intent opens
 * MainActivity, the permissions are granted as a user grants them, location and Bluetooth are on,
 * Play services is there as on a phone, and the host creates LoggerService when the app starts
 * and binds it. The main screen is saved to target/start/main-screen.png and the start-up log is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class MainActivityStartTest {

    /**
     * The answer of the host's Play services to the app's start check. The library accepts only
     * Play services and Play Store packages signed with Google's own certificate, which a test
     * host cannot have; on a phone the check answers SUCCESS, and so does this. Other library
     * parts (maps, sign-in) still see no Play services.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesOnPhone {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The host's maps module: on a phone Play services loads it and makes the marker icons.
     */
    @Implements(BitmapDescriptorFactory.class)
    public static class MapsModuleOnPhone {
        @Implementation
        protected static BitmapDescriptor defaultMarker(float hue) {
            return new BitmapDescriptor(ObjectWrapper.wrap(hue));
        }

        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap image) {
            return new BitmapDescriptor(ObjectWrapper.wrap(image));
        }
    }

    @Test
    public void launcherOpensTheMainScreenAndBindsTheLoggerService() throws Exception {
        ShadowLog.stream = System.out;
        // bindService with a started service is answered by the service itself (below), as on a phone
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionName = "23.0.0";
        playServices.setLongVersionCode(230000000L);
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // a phone has an Android ID, location and Bluetooth on
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d71e4b865");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // the probes measure, MainInitTask runs 500 ms later and lays out the side menu and pages
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // a new user answers the first-run questions with the first choice (units: km/h)
        for (int i = 0; i < 5 && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        // the host creates LoggerService for the start the app asked for and hands its binder to
        // the app's connection
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !LoggerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("MainInitTask's binding starts LoggerService", started);
        assertTrue("and binds it", shadowOf(app).getBoundServiceConnections().contains(main.serviceConnector.connection));
        LoggerService service = Robolectric.buildService(LoggerService.class, started).create().startCommand(0, 1).get();
        assertNotNull("LoggerService runs in the foreground", shadowOf(service).getLastForegroundNotification());
        IBinder binder = service.onBind(started);
        assertNotNull(binder);
        main.serviceConnector.connection.onServiceConnected(new ComponentName(app, LoggerService.class), binder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // what the user sees: the main layout with the trip page and its side menu button
        View screen = main.findViewById(R.id.main_layout);
        assertTrue(screen instanceof RootView && screen.isShown());
        TripDetailView trip = find(screen, TripDetailView.class);
        assertNotNull("the trip page is built", trip);
        assertTrue(trip.isShown());
        Button menu = main.functionView.getButton();
        assertTrue(menu.isShown() && menu.isEnabled());
        // the logger service is bound through MainInitTask's connection
        assertNotNull(main.serviceConnector.getService());
        savePng(main, "target/start/main-screen.png");

        menu.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the menu button opens the side menu", main.sideMenuView.slideView.opened);
        savePng(main, "target/start/side-menu.png");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void savePng(MainActivity main, String path) throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(path);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
