package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.protocol.ApiEndpoints;

import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.calendar.Crc16;
import app.trip.RideStatsAccumulator;
import app.trip.TripUtil;
import app.trip2.AppPreferences;
import app.ui.AccountView;
import app.ui.ActivityController;
import app.ui.FileListView;
import app.ui.SideMenuView;
import app.ui.StravaLoginView;
import app.ui.TrainingPeaksLoginView;
import app.ui.TripDetailView;
import app.ui.TripItemView;
import app.ui.UploadScreen;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.WebStandIn;

/**
 * Account -> Strava / TrainingPeaks -> Login through the web stand-in's authorize
 * page and back; the Upload page sends the ticked rides; the detail page's
 * upload button sends its ride. The phone's part: a browser with custom tabs, the web view's
 * page loads, the uploader service's creation when the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class AccountUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIn() throws Exception {
        // each test's app gets its own broadcaster (as in RideHistoryTest), without the pages of the tests before
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        WebStandIn.start();
        // the phone's web view allows its cookie manager (Robolectric's web view doesn't)
        android.webkit.CookieSyncManager.createInstance(app);
    }

    @After
    public void stopStandIn() {
        WebStandIn.stop();
    }

    /** The phone's browser: a custom tabs service beside its web page activity (version 60). */
    public static class Browser extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
    }

    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "60.0.1";
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName page = new ComponentName(browser.packageName, "org.example.browser.Page");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(page, view);
        ComponentName tabs = new ComponentName(browser.packageName, Browser.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(app).setComponentNameAndServiceForBindService(tabs,
                Robolectric.buildService(Browser.class).create().get().onBind(new Intent()));
    }

    /** What the browser does with the authorize page: the address it is sent back to. */
    private static String authorize(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(url, 302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    /** Idles the app until the condition holds (the web calls run on other threads). */
    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            // the screen drawn, as a phone does each frame (the menu's slide ends in a draw)
            View screen = MainActivity.instance.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static String latestDialogText() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static boolean errorShown(MainActivity main) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && main.getString(R.string.mes_account_error_alert).equals(latestDialogText());
    }

    private static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    @Test
    public void stravaLinksThroughTheAuthorizePage() throws Exception {
        MainActivity main = start();
        installBrowser();
        SideMenuView menu = tapMenu(main, R.id.button_account);
        menu.currentView.findViewById(R.id.button_strava).performClick();
        idle();
        StravaLoginView login = find(menu.currentView, StravaLoginView.class);
        login.findViewById(R.id.button_login).performClick();
        idle();
        Intent tab = shadowOf(app).getNextStartedActivity();
        String back = authorize(tab.getData().toString());
        assertTrue(back, back.startsWith(ApiEndpoints.stravaCallbackUrl + "?code="));

        // the browser comes back with a code the service never gave
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiEndpoints.stravaCallbackUrl + "?code=wrong")));
        waitFor("the app's error", () -> errorShown(main));
        dismissDialog();

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        AccountView accounts = find(menu.currentView, AccountView.class);
        waitFor("back on the account page", () -> accounts.isShown());
        assertEquals("Ada Rider", ((Button) accounts.findViewById(R.id.button_strava)).getText().toString());
        assertTrue(((SlideSwitch) accounts.findViewById(R.id.slide_strava)).isChecked());
    }

    @Test
    public void trainingPeaksLinksThroughTheAuthorizePage() throws Exception {
        MainActivity main = start();
        SideMenuView menu = tapMenu(main, R.id.button_account);
        menu.currentView.findViewById(R.id.button_tp).performClick();
        idle();
        TrainingPeaksLoginView login = find(menu.currentView, TrainingPeaksLoginView.class);
        login.findViewById(R.id.button_login).performClick();
        idle();
        WebView web = login.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        String back = authorize(shadowOf(web).getLastLoadedUrl());
        // the web view's page loads: the callback address is caught, then the page ends
        String wrong = back.replaceFirst("code=[^&]*", "code=wrong");
        assertTrue(client.shouldOverrideUrlLoading(web, wrong));
        client.onPageFinished(web, wrong);
        waitFor("the app's error", () -> errorShown(main));
        dismissDialog();

        assertTrue(client.shouldOverrideUrlLoading(web, back));
        client.onPageFinished(web, back);
        AccountView accounts = find(menu.currentView, AccountView.class);
        waitFor("back on the account page", () -> accounts.isShown());
        assertEquals(main.getString(R.string.account_authorization_complete),
                ((Button) accounts.findViewById(R.id.button_tp)).getText().toString());
        assertTrue(((SlideSwitch) accounts.findViewById(R.id.slide_tp)).isChecked());
    }

    /** Three saved rides, newest first in the lists. */
    private static void saveRides(Application app) {
        for (int i = 0; i < 3; i++) {
            TripV3 trip = new TripV3();
            trip.mName = "Ride " + i;
            trip.mStartTime = 1710498600000L + i * 86_400_000L;
            trip.mElapsedTime = 3_600_000L;
            trip.mEndTime = trip.mStartTime + 3_900_000L;
            trip.mDistance = 30000f + i;
            trip.mSpeedAvr = 8.5f;
            trip.mSpeedMax = 14f;
            trip.mHeartRateAvr = 140 + i;
            trip.mHeartRateMax = 175;
            TripUtil.saveTrip(app, trip, "2024031" + (5 + i) + "103000" + "0");
        }
    }

    /** The accounts an earlier sign-in linked (the stand-in's grants.txt), switched on. */
    private static void linkedAccounts() {
        AppPreferences accounts = AppPreferences.INSTANCE;
        accounts.setStravaRefreshToken("strava-refresh-1");
        accounts.setStravaAccount("Ada Rider");
        accounts.putEncoded("tp_access_token", "tp-refresh-1");
        accounts.prefs.edit().putBoolean("strava_availability", true).putBoolean("tp_availability", true).commit();
    }

    /** The phone's part when the app starts the uploader service: it is created and bound. */
    private void hostUploader(MainActivity main) {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && (started.getComponent() == null || !UploaderService.class.getName().equals(started.getComponent().getClassName()))) {
            started = shadowOf(app).getNextStartedService();
        }
        if (started != null) {
            UploaderService service = Robolectric.buildService(UploaderService.class, started).create().get();
            main.uploaderConnection.connection.onServiceConnected(new ComponentName(app, UploaderService.class), service.onBind(started));
        }
    }

    private static int stored(String service) {
        String[] files = new File(WebStandIn.DATA, service).list();
        return files == null ? 0 : files.length;
    }

    /** Scrolls the list to a ride and ticks it: the ride. */
    private static TripV3 tick(UploadScreen page, int ride) throws Exception {
        String name = page.entries[ride];
        page.setSelection(java.util.Arrays.asList(page.displayItems).indexOf(name));
        TripItemView[] row = new TripItemView[1];
        waitFor(name + " shown", () -> {
            for (int i = 0; i < page.getChildCount(); i++) {
                if (page.getChildAt(i) instanceof TripItemView && name.equals(((TripItemView) page.getChildAt(i)).getFileName())) {
                    row[0] = (TripItemView) page.getChildAt(i);
                }
            }
            return row[0] != null && row[0].getTrip() != null;
        });
        row[0].checkBox.performClick();
        idle();
        return row[0].getTrip();
    }

    @Test
    public void uploadPageSendsTheTickedRides() throws Exception {
        saveRides(app);
        MainActivity main = start();
        linkedAccounts();
        SideMenuView menu = tapMenu(main, R.id.button_upload);
        UploadScreen page = find(menu.currentView, UploadScreen.class);
        main.functionView.getButton().performClick();
        waitFor("the rides listed", () -> find(page, TripItemView.class) != null);
        main.operationPanel.getRightButton().performClick();
        idle();
        assertEquals(main.getString(R.string.mes_select_activity_alert), latestDialogText());
        dismissDialog();

        int strava = stored("strava");
        int tp = stored("trainingpeaks");
        tick(page, 0);
        TripV3 second = tick(page, 1);
        main.operationPanel.getRightButton().performClick();
        idle();
        hostUploader(main);
        waitFor("both rides uploaded", () -> !page.uploading);
        assertEquals(strava + 2, stored("strava"));
        assertEquals(tp + 2, stored("trainingpeaks"));
        String form = new String(Files.readAllBytes(WebStandIn.lastStored("strava").toPath()), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("name=" + second.mName.replace(" ", "%20")));
        assertTrue("the token under getTag 6's name: " + form, form.contains(WebStandIn.TAGS.getProperty("tag.6") + "="));
        byte[] fit = Files.readAllBytes(WebStandIn.lastStored("trainingpeaks").toPath());
        assertEquals(".FIT", new String(fit, 8, 4, StandardCharsets.US_ASCII));
        assertEquals(0, Crc16.update(fit, fit.length, 0));
        RideStatsAccumulator stats = new RideStatsAccumulator();
        TripUtil.parseFitRecords(new BufferedInputStream(new ByteArrayInputStream(fit)), stats);
        assertEquals(second.mHeartRateAvr, stats.heartRate.average);
        assertEquals("session elapsed time", second.mEndTime - second.mStartTime, (long) fitFields(WebStandIn.lastStored("trainingpeaks")).get(18007).get(0));
        assertFalse("the progress dialog is gone", ShadowDialog.getLatestDialog().isShowing());

        // Strava switched off on the account page: its uploads stop
        SlideSwitch stravaSwitch = tapMenu(main, R.id.button_account).currentView.findViewById(R.id.slide_strava);
        stravaSwitch.setCurrentItem(stravaSwitch.checkedPosition ^ 1);
        idle();
        UploadScreen again = find(tapMenu(main, R.id.button_upload).currentView, UploadScreen.class);
        main.functionView.getButton().performClick();
        waitFor("the rides listed", () -> find(again, TripItemView.class) != null);
        tick(again, 0);
        main.operationPanel.getRightButton().performClick();
        idle();
        hostUploader(main);
        waitFor("the ride uploaded", () -> !again.uploading);
        assertEquals(strava + 2, stored("strava"));
        assertEquals(tp + 3, stored("trainingpeaks"));
    }

    /** The fields of each message of a FIT file, by message number * 1000 + field number, in the order of the records. */
    private static java.util.Map<Integer, List<Long>> fitFields(File file) throws Exception {
        java.util.Map<Integer, List<Long>> fields = new java.util.HashMap<>();
        byte[] fit = Files.readAllBytes(file.toPath());
        assertEquals(".FIT", new String(fit, 8, 4, StandardCharsets.US_ASCII));
        assertEquals(0, Crc16.update(fit, fit.length, 0));
        TripUtil.parseFitRecords(new BufferedInputStream(new ByteArrayInputStream(fit)), new app.trip.FitVisitor() {
            @Override public void onMesgDefinition(app.trip.FitDefinition definition) {}
            @Override public int decodeField(int localType, app.trip.FitDefinition definition, BufferedInputStream input) throws java.io.IOException {
                byte[] data = input.readNBytes(definition.count);
                for (int i = 0, offset = 0; i < definition.fieldDefs.length; offset += definition.fieldDefs[i + 1] & 0xff, i += 3) {
                    fields.computeIfAbsent(definition.globalMesgNum * 1000 + (definition.fieldDefs[i] & 0xff), k -> new java.util.ArrayList<>())
                            .add(TripUtil.readField(data, offset, definition.fieldDefs[i + 1] & 0xff, false));
                }
                return data.length;
            }
        });
        return fields;
    }

    /** The uploaded FIT file holds the ride: session time and distance as saved, records timed from its start. */
    private static java.util.Map<Integer, List<Long>> assertFitHolds(TripV3 ride, File file) throws Exception {
        java.util.Map<Integer, List<Long>> fit = fitFields(file);
        assertEquals("session timer time", ride.mElapsedTime, (long) fit.get(18008).get(0));
        assertEquals("session distance", ride.mDistance * 100, fit.get(18009).get(0), 1);
        long fitEpoch = 631065600000L;
        List<Long> times = fit.get(20253);
        assertEquals("first record at the start", ride.mStartTime / 1000.0, (times.get(0) * 1000 + fitEpoch) / 1000.0, 2.0);
        assertTrue("records over the ride " + times, times.get(times.size() - 1) > times.get(0) && fit.get(18007).get(0) > 0);
        List<Long> distances = fit.get(20005);
        assertTrue("record distances " + distances, distances.get(distances.size() - 1) > 0);
        return fit;
    }

    /** A ride on the phone, uploaded by the save page and then again from its detail page. */
    @Test
    public void rideOnThePhoneIsUploadedFromTheSaveAndDetailPages() throws Exception {
        MainActivity main = start();
        linkedAccounts();
        TripDetailView trip = RideOnPhoneTest.recording(main, 6);
        int strava = stored("strava");
        int tp = stored("trainingpeaks");
        RideOnPhoneTest.finishAndSave(main, trip);
        hostUploader(main);
        waitFor("the saved ride uploaded", () -> stored("trainingpeaks") == tp + 1 && stored("strava") == strava + 1);
        File saved = WebStandIn.lastStored("strava");

        FileListView list = find(RideHistoryTest.openPage(main, R.id.button_activity_list).currentView, FileListView.class);
        waitFor("the ride listed", () -> find(list, TripItemView.class) != null && find(list, TripItemView.class).getTrip() != null);
        TripItemView row = find(list, TripItemView.class);
        TripV3 ride = row.getTrip();
        java.util.Map<Integer, List<Long>> fit = assertFitHolds(ride, saved);
        assertTrue("speeds", fit.get(20006).stream().anyMatch(v -> v > 0) && fit.get(18014).get(0) > 0 && fit.get(18015).get(0) > 0);
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        idle();
        main.operationPanel.getRightButton().performClick();
        idle();
        assertNotNull(find(main.sideMenuView.currentView, ActivityController.class));
        main.operationPanel.getRightButton().performClick();
        idle();
        hostUploader(main);
        waitFor("the ride uploaded again", () -> stored("trainingpeaks") == tp + 2 && stored("strava") == strava + 2);
        java.util.Map<Integer, List<Long>> again = assertFitHolds(ride, WebStandIn.lastStored("strava"));
        assertEquals("average and maximum speed as the save page's", List.of(fit.get(18014), fit.get(18015)), List.of(again.get(18014), again.get(18015)));
    }
}
