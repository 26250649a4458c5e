package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.start;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.ui.DeviceView;

import app.ble.SensorStore;
import app.sensor.DeviceInfo;
import app.trip2.RideState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Computer;
import standin.device.Sensor;

/** From the Device page the user pairs the stand-in computer and sensors; the computer is then connected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class DevicePairingTest {

    /** Waits, with the clock running, until the condition holds (the app's BLE work runs on its own threads). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits (up to a minute) with the clock running as fast as the wall clock, so the app's write timeouts don't pass before the computer answers. */
    static void settle(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Taps Pair on the Device page, answers each "... was found" alert with Pair, and taps Pair again to finish. */
    static DeviceView pair(MainActivity main, int count) throws Exception {
        DeviceView page = find(tapMenu(main, R.id.button_device).currentView, DeviceView.class);
        assertTrue(page.findViewById(R.id.button_pairing).performClick());
        idle();
        for (int found = 1; found <= count; found++) {
            int seen = found;
            await("device " + found + " found", () -> page.pairingAttempts >= seen && ShadowDialog.getLatestDialog().isShowing());
            Dialog alert = ShadowDialog.getLatestDialog();
            assertTrue(alert.findViewById(android.R.id.button1).performClick());
            idle();
        }
        return page;
    }

    /** Starts the app with the phone's Bluetooth LE on. */
    static MainActivity startWithBluetooth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return start();
    }

    @Test
    public void pairsAComputerAndThreeSensors() throws Exception {
        Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        Sensor.near(Sensor.Kind.HEART_RATE, "5E:00:00:00:00:01");
        Sensor.near(Sensor.Kind.SPEED_CADENCE, "5E:00:00:00:00:02");
        Sensor.near(Sensor.Kind.POWER, "5E:00:00:00:00:03");
        MainActivity main = startWithBluetooth();
        DeviceView page = pair(main, 4);
        assertTrue(page.findViewById(R.id.button_pairing).performClick());
        idle();
        assertEquals(Map.of("C0:00:00:00:02:00", "CC", "5E:00:00:00:00:01", "HR", "5E:00:00:00:00:02", "ISC", "5E:00:00:00:00:03", "POW"),
                paired());
        for (int label : new int[] {R.string.computer, R.string.heart_rate_sensor, R.string.speed_cadence_sensor, R.string.power_sensor}) {
            assertTrue(main.getString(label) + " listed", shows(page, main.getString(label)));
        }
    }

    /** The stored pairings: address to sensor kind. */
    static Map<String, String> paired() {
        Map<String, String> paired = new TreeMap<>();
        for (DeviceInfo device : (ArrayList<DeviceInfo>) SensorStore.loadDevices(false)) {
            paired.put(device.address, device.sensorName);
        }
        return paired;
    }

    @Test
    public void pairedComputerIsConnectedWithItsRevisionAndBattery() throws Exception {
        Computer computer = Computer.near(Computer.Model.GPS200, "C0:00:00:00:02:00");
        MainActivity main = startWithBluetooth();
        DeviceView page = pair(main, 1);
        assertTrue("the app asked the computer to pair, with the time", computer.pairingTime > 0);
        RideState state = RideState.INSTANCE;
        await("connected: revision and battery read", () -> "1.20".equals(state.label) && state.level == 80);
        assertEquals(computer.address, state.selectedAddress);
        // the Device page lists the computer with its battery level
        await("the Device page lists it with its battery", () -> shows(page, main.getString(R.string.product_gps200)) && shows(page, "80%"));
    }

    static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
