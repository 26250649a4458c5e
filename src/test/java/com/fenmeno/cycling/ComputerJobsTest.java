package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.DevicePairingTest.pair;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;
import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.trip2.RideState;
import app.ui.DeviceSettingsView;
import app.ui.DeviceView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Computer;

/** J20-J22: with the stand-in computer paired and connected, the device settings page's jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class ComputerJobsTest {

    /** Pairs the computer, waits until it is connected and opens its settings page from its row on the Device page. */
    static DeviceSettingsView connectAndOpen(MainActivity main, Computer computer, int name) throws Exception {
        DeviceView page = pair(main, 1);
        await("connected", () -> computer.address.equals(RideState.INSTANCE.selectedAddress) && RideState.INSTANCE.label != null);
        assertTrue(page.findViewById(R.id.button_pairing).performClick());
        idle();
        ArrayList<View> rows = new ArrayList<>();
        page.findViewsWithText(rows, main.getString(name), View.FIND_VIEWS_WITH_TEXT);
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
