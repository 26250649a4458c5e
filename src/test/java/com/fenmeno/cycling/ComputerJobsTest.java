package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.DevicePairingTest.pair;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;
import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.cycling.SettingCodec;
import app.trip2.RideState;
import app.ui.DeviceSettingsView;
import app.ui.DeviceView;
import app.ui.FileListView;
import app.ui.FitFileItemView;
import app.ui.FlipperPanel;
import app.ui.SideMenuView;
import app.ui.SpeedUnitView;
import app.ui.SummaryView;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Computer;

/** With the stand-in computer paired and connected, the device settings page's jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class ComputerJobsTest {

    /** Each test's app gets its own broadcaster (as in RideHistoryTest): the pages of the tests before would load and send months too. */
    @Before
    public void newBroadcaster() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Pairs the computer, waits until it is connected and opens its settings page from its row on the Device page. */
    static DeviceSettingsView connectAndOpen(MainActivity main, Computer computer, int name) throws Exception {
        return connectAndOpen(main, computer, () -> main.getString(name), 1);
    }

    /** The same with the devices near the phone counted, opening the row named by the name given once they are paired. */
    static DeviceSettingsView connectAndOpen(MainActivity main, Computer computer, java.util.function.Supplier<String> name, int devices) throws Exception {
        DeviceView page = pair(main, devices);
        await("connected", () -> computer.address.equals(RideState.INSTANCE.selectedAddress) && RideState.INSTANCE.label != null);
        assertTrue(page.findViewById(R.id.button_pairing).performClick());
        idle();
        ArrayList<View> rows = new ArrayList<>();
        page.findViewsWithText(rows, name.get(), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(rows.get(0).performClick());
        idle();
        DeviceSettingsView settings = find(main.getWindow().getDecorView(), DeviceSettingsView.class);
        assertTrue(settings.isShown());
        return settings;
    }

    static void confirm() {
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick());
        idle();
    }

    /** The phone's units checked (from the General page) other than the computer's, the computer with a sensor of its own: pairing it asks which settings to use. */
    static Dialog pairAskingWhichSettings(MainActivity main, Computer computer, int phoneUnits) throws Exception {
        // the computer's own sensor, 5E:00:00:00:00:09, in its list
        computer.sensors.add(new byte[] {9, 0, 0, 0, 0, 0x5E, 0, 0, 1, 0, 0});
        SpeedUnitView units = unitsPage(main);
        units.check(phoneUnits);
        idle();
        pair(main, 1);
        String ask = main.getString(R.string.mes_ccsettings_alert, main.getString(R.string.app_name));
        await("asked which settings to use", () -> ComputerPagesTest.message(ask) != null);
        return ComputerPagesTest.message(ask);
    }

    /** The units the computer holds, from the settings last written to it: 1 miles, 0 km, -1 before any. */
    static int units(Computer computer) {
        byte[] settings = computer.lastWritten(Computer.base(0x4022));
        return settings == null ? -1 : SettingCodec.decodeComputerSetting(settings, null).mode & 1;
    }

    static SpeedUnitView unitsPage(MainActivity main) {
        SideMenuView menu = tapMenu(main, R.id.button_general);
        assertTrue(menu.currentView.findViewById(R.id.button_units).performClick());
        idle();
        return find(main.getWindow().getDecorView(), SpeedUnitView.class);
    }

    /** The computer in miles, the phone in km/h: asked, the phone's settings are taken, and the computer ends in km. */
    @Test
    public void settingsThatDifferAreAskedForAndThePhonesWritten() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        computer.setSettings(new byte[] {1, 0, 1});
        MainActivity main = startWithBluetooth();
        // the phone's settings
        assertTrue(pairAskingWhichSettings(main, computer, R.id.button_kmh).findViewById(android.R.id.button2).performClick());
        LoggerService service = PhoneAlertJobsTest.service(main);
        await("synchronized: the computer has the phone's settings", () -> service.synced && computer.sensors.isEmpty() && units(computer) == 0);
    }

    /** The computer in km, the phone in miles: the computer's settings taken, the phone takes km and its sensor, and the computer keeps km. */
    @Test
    public void theComputersSettingsChosenShowOnThePages() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        MainActivity main = startWithBluetooth();
        // the computer's settings
        assertTrue(pairAskingWhichSettings(main, computer, R.id.button_mph).findViewById(android.R.id.button1).performClick());
        await("the computer's sensor is the phone's, the computer keeps km", () -> "SPD".equals(DevicePairingTest.paired().get("5E:00:00:00:00:09"))
                && units(computer) == 0);
        assertEquals("km/h, as on the computer", R.id.button_kmh, unitsPage(main).getCheckedRadioButtonId());
    }

    /** The rides listed on the computer's import page. */
    static List<FitFileItemView> listed(View view, List<FitFileItemView> rows) {
        if (view instanceof FitFileItemView && view.isShown()) rows.add((FitFileItemView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) listed(((ViewGroup) view).getChildAt(i), rows);
        return rows;
    }

    @Test
    public void importTakesTheComputersRidesIntoTheActivityList() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS100, "C0:00:00:00:01:00");
        computer.rides.add(new Computer.Ride(2024, 3, 15, 10, 30, 1234, 3600, 250, 400, 600));
        computer.rides.add(new Computer.Ride(2024, 3, 16, 8, 5, 4321, 7200, 220, 450, 300));
        MainActivity main = startWithBluetooth();
        DeviceSettingsView settings = connectAndOpen(main, computer, R.string.product_gps100);
        View importButton = settings.findViewById(R.id.button_import);
        await("import enabled", importButton::isEnabled);
        assertTrue(importButton.performClick());
        View screen = main.getWindow().getDecorView();
        await("the computer's two rides listed", () -> listed(screen, new ArrayList<>()).size() == 2);
        for (FitFileItemView row : listed(screen, new ArrayList<>())) {
            assertTrue(row.checkBox.performClick());
        }
        idle();
        assertTrue(main.operationPanel.getRightButton().performClick());
        File trips = new File(main.getFilesDir(), "trips");
        await("both rides taken, the transfer ended", () -> new File(trips, "20240316080500A.trp").exists()
                && computer.lastWritten(Computer.base(0x4032))[0] == 9);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(trips, "20240315103000A.trp")))) {
            TripV3 ride = (TripV3) in.readObject();
            assertEquals(12340f, ride.mDistance, 0.01f);
            assertEquals(3600_000L, ride.mEndTime - ride.mStartTime);
            assertEquals(25.0f / 3.6f, ride.mSpeedAvr, 0.001f);
        }
        // OK on the import's message: the app switches to the Activity list itself
        String done = main.getString(R.string.mes_import_summary_success);
        await("the import's message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && done.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the Activity list shows both", () -> main.sideMenuView.currentView instanceof FlipperPanel
                && RideHistoryTest.rows(find(main.sideMenuView.currentView, FileListView.class)).size() == 2);
        // the graph, with the Activity list's menu entry tapped again, labels each month once, from a month before the first ride to this one
        SummaryView graph = find(RideHistoryTest.openPage(main, R.id.button_activity_list).currentView, SummaryView.class);
        int months = (int) java.time.temporal.ChronoUnit.MONTHS.between(java.time.YearMonth.of(2024, 2), java.time.YearMonth.now()) + 1;
        await("the months' bars", () -> graph.dataArray != null && graph.screenTotal == graph.dataArray.length);
        Thread.sleep(2000);
        idle();
        assertEquals(months, ((ViewGroup) graph.findViewById(R.id.group_date)).getChildCount());
    }

    @Test
    public void resetTripDistanceResetsTheComputersCounter() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS100, "C0:00:00:00:01:00");
        MainActivity main = startWithBluetooth();
        DeviceSettingsView settings = connectAndOpen(main, computer, R.string.product_gps100);
        View reset = settings.findViewById(R.id.button_reset_trip_distance2);
        await("reset enabled", reset::isEnabled);
        assertTrue(reset.performClick());
        idle();
        confirm();
        await("the counter is reset", () -> computer.tripDistance == 0);
        assertArrayEquals(new byte[] {1}, computer.lastWritten(Computer.RESET_TRIP_DISTANCE));
    }
}
