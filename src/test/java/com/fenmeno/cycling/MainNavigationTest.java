package com.fenmeno.cycling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.trip2.RideState;
import app.ui.AccountView;
import app.ui.ActivityHeaderView;
import app.ui.FlipperPanel;
import app.ui.MainPageView;
import app.ui.PageFlipper;
import app.ui.ScreenContainer;
import app.ui.SideMenuView;
import app.ui.SlideContainerView;
import app.ui.TripDetailView;
import app.ui.ViewContainer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user on the main screen opens the side menu and goes through its entries,
 * after the same start as MainActivityStartTest (the host's part is in start()).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class MainNavigationTest {

    /** The host's part of the start: permissions, Play services, Android ID, GPS and Bluetooth on, LoggerService bound. */
    static MainActivity start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionName = "23.0.0";
        playServices.setLongVersionCode(230000000L);
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d71e4b865");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(adapter()).setEnabled(true);
        keystore.AndroidKeyStore.install();
        // the system creates the manifest's content providers (Firebase's start-up) before the app runs
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // a start after another (a new process) gets its first frame once the clock moves
        for (int i = 0; i < 3 && main.serviceConnector == null; i++) {
            idle();
        }
        // the first-run units question, answered with the first choice
        while (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent started = shadowOf(app).getNextStartedService();
        while (!LoggerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        LoggerService service = Robolectric.buildService(LoggerService.class, started).create().startCommand(0, 1).get();
        main.serviceConnector.connection.onServiceConnected(new ComponentName(app, LoggerService.class), service.onBind(started));
        idle();
        // from here frames come with the clock, as on a phone, so the lists' per-frame scrolling waits for them
        ShadowChoreographer.setPaused(true);
        return main;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Opens the side menu with the function bar's menu button and taps the entry. */
    static SideMenuView tapMenu(MainActivity main, int id) {
        SideMenuView menu = main.sideMenuView;
        if (!menu.slideView.opened) {
            main.functionView.getButton().performClick();
            idle();
        }
        assertTrue(menu.findViewById(id).isShown());
        assertTrue(menu.findViewById(id).performClick());
        idle();
        return menu;
    }

    @Test
    public void sideMenuEntriesShowTheirPages() throws Exception {
        MainActivity main = start();
        Object[][] pages = {
                {R.id.button_general, ScreenContainer.class}, {R.id.button_device, MainPageView.class},
                {R.id.button_account, SlideContainerView.class}, {R.id.button_upload, ViewContainer.class},
                {R.id.button_all_activity, ActivityHeaderView.class}, {R.id.button_activity_list, FlipperPanel.class},
                {R.id.button_trip, PageFlipper.class}};
        for (Object[] page : pages) {
            SideMenuView menu = tapMenu(main, (Integer) page[0]);
            assertTrue(page[1] + " is current", ((Class<?>) page[1]).isInstance(menu.currentView));
            assertTrue(page[1] + " is shown", menu.currentView.isShown());
            assertEquals(menu.slideView, menu.currentView.getParent());
        }
        tapMenu(main, R.id.button_notices);
        Intent notices = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), notices.getComponent().getClassName());
    }

    @Test
    public void bluetoothSwitchTurnsBluetoothOffAndOn() throws Exception {
        MainActivity main = start();
        main.functionView.getButton().performClick();
        idle();
        SlideSwitch connect = main.sideMenuView.findViewById(R.id.slide_connect);
        assertTrue(connect.isShown() && connect.isChecked());
        // the user slides the switch to the other page
        connect.setCurrentItem(connect.checkedPosition ^ 1);
        idle();
        assertFalse(RideState.INSTANCE.preferences.getBoolean("bluetooth_availability", true));
        // with the adapter off, sliding it on asks to turn Bluetooth on
        shadowOf(adapter()).setEnabled(false);
        connect.setCurrentItem(connect.checkedPosition);
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.mes_bluetooth_alert, main.getString(R.string.app_name)),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Cancel leaves the switch off
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(connect.isChecked());
        // slid on again, Settings: the system's request, answered OK with Bluetooth turned on
        connect.setCurrentItem(connect.checkedPosition);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter()).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertTrue(connect.isChecked());
        assertTrue(RideState.INSTANCE.preferences.getBoolean("bluetooth_availability", false));
        assertTrue("Pair is enabled", tapMenu(main, R.id.button_device).currentView.findViewById(R.id.button_pairing).isEnabled());
    }

    @Test
    public void helpLinksOpenTheBrowser() throws Exception {
        MainActivity main = start();
        int[] links = {R.id.button_manual, R.id.button_faq, R.id.button_website, R.id.button_policy};
        for (int id : links) {
            tapMenu(main, id);
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getData().toString().startsWith("https://"));
        }
    }

    @Test
    public void backTwiceQuitsAfterTheRideIsFinished() throws Exception {
        MainActivity main = start();
        main.onBackPressed();
        idle();
        assertFalse("the first back only warns", main.isFinishing());
        assertEquals(main.getString(R.string.mes_app_quit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        idle();
        assertTrue("the second back within 3 s finishes", main.isFinishing());
    }

    @Test
    public void accountPageShowsTheAccounts() throws Exception {
        MainActivity main = start();
        SideMenuView menu = tapMenu(main, R.id.button_account);
        AccountView accounts = find(menu.currentView, AccountView.class);
        assertTrue(accounts.isShown());
        assertTrue(accounts.findViewById(R.id.button_strava).isShown());
        assertTrue(accounts.findViewById(R.id.button_tp).isShown());
        assertEquals(main.getString(R.string.account), main.functionView.getTextView().getText().toString());
    }

    @Test
    public void tripPagerReachesTheMapPage() throws Exception {
        MainActivity main = start();
        TripDetailView trip = find(main.sideMenuView.currentView, TripDetailView.class);
        ViewPager pager = trip.pager;
        pager.setCurrentItem(0);
        idle();
        assertEquals(0, pager.getCurrentItem());
        View map = pager.findViewById(R.id.map);
        assertNotNull(map);
        assertTrue(map.isShown());
    }

    static <T extends View> T find(View view, Class<T> type) {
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
}
