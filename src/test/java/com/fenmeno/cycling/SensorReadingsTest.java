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

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broadcast.LoggerTask;
import app.ui.DeviceView;
import app.ui.TripDetailView;
import app.ui.TripHomeLayout;

import com.fenmeno.cycling.service.LoggerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.Sensor;

/**
 * Paired sensors' live readings and batteries on the Trip page, and the power meter's calibration from there;
 * A ride's distance from the speed sensor.
 * The readings are awaited with the clock no faster than the wall clock (the sensors notify in real time).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class SensorReadingsTest {

    /** Pairs the sensors from the Device page and opens the Trip page. */
    static TripHomeLayout pairAndOpenTrip(MainActivity main, int sensors) throws Exception {
        DeviceView page = pair(main, sensors);
        assertTrue(page.findViewById(R.id.button_pairing).performClick());
        idle();
        return find(tapMenu(main, R.id.button_trip).currentView, TripHomeLayout.class);
    }

    /** The reading's number, or -1 while it shows none. */
    static int reading(TextView text) {
        String shown = text.getText().toString();
        return shown.matches("\\d+ .*") ? Integer.parseInt(shown.substring(0, shown.indexOf(' '))) : -1;
    }

    static boolean number(TextView text) {
        return reading(text) >= 0;
    }

    @Test
    public void sensorValuesShowOnTheTripPage() throws Exception {
        Sensor[] sensors = {Sensor.near(Sensor.Kind.HEART_RATE, "5E:00:00:00:00:01", true),
                Sensor.near(Sensor.Kind.SPEED_CADENCE, "5E:00:00:00:00:02"), Sensor.near(Sensor.Kind.POWER, "5E:00:00:00:00:03")};
        MainActivity main = startWithBluetooth();
        TripHomeLayout trip = pairAndOpenTrip(main, 3);
        try {
            DevicePairingTest.settle("readings shown", () -> number(trip.heartRateText) && number(trip.cadenceText) && number(trip.powerText)
                    && trip.speedText.getText().toString().matches("\\d+\\.\\d.*"));
        } catch (AssertionError missing) {
            throw new AssertionError("readings shown: " + trip.speedText.getText() + ", " + trip.cadenceText.getText() + ", "
                    + trip.heartRateText.getText() + ", " + trip.powerText.getText() + "; measurements sent "
                    + sensors[0].seconds + ", " + sensors[1].seconds + ", " + sensors[2].seconds, missing);
        }
        int heartRate = reading(trip.heartRateText);
        assertTrue(heartRate + " bpm", heartRate >= 120 && heartRate < 130);
        int power = reading(trip.powerText);
        assertTrue(power + " W", power >= 200 && power < 220);
        String speed = trip.speedText.getText().toString();
        DevicePairingTest.settle("the readings change", () -> !speed.equals(trip.speedText.getText().toString())
                || heartRate != reading(trip.heartRateText));
        assertTrue("the readings are not blanked", !trip.speedBlanked && !trip.cadenceBlanked && !trip.heartRateBlanked);

        // the battery reads (LoggerTask 0, every 10 minutes, one sensor a run): the maker's heart-rate sensor at 10 % blinks its value;
        // the others' levels are not taken (their handlers report a battery only for the maker's sensors)
        sensors[0].battery = 10;
        sensors[1].battery = 10;
        LoggerService service = PhoneAlertJobsTest.service(main);
        for (int i = 0; i < 3; i++) {
            new LoggerTask(service, 0).run();
            Thread.sleep(500);
            idle();
        }
        DevicePairingTest.settle("the heart rate's low battery shown", () -> trip.heartRateBlanked);
        assertTrue("not the speed sensor's", !trip.speedBlanked && !trip.cadenceBlanked);

        // With the speed sensor beside GPS fixes: the ride's distance grows by the wheel's turns (4 x 2.096 m a measurement)
        RideOnPhoneTest.ride(2);
        find(main.sideMenuView.currentView, TripDetailView.class).operationView.getCenterButton().performClick();
        idle();
        int sent = sensors[1].seconds;
        RideOnPhoneTest.ride(6);
        String shown = trip.tripDistanceText.getText().toString();
        float metres = Float.parseFloat(shown.replaceAll("[^0-9.]", "")) * 1000;
        assertTrue(shown + " after " + (sensors[1].seconds - sent) + " measurements", metres >= 10 && metres <= (sensors[1].seconds - sent + 2) * 8.4);
    }

    @Test
    public void calibrateWritesTheZeroOffsetCommandAndGetsTheResult() throws Exception {
        Sensor meter = Sensor.near(Sensor.Kind.POWER, "5E:00:00:00:00:03");
        MainActivity main = startWithBluetooth();
        TripHomeLayout trip = pairAndOpenTrip(main, 1);
        DevicePairingTest.settle("power shown", () -> number(trip.powerText));
        List<Integer> results = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("status", 99));
            }
        }, new IntentFilter("ACTION_POWER_SENSOR_CALIBRATE_RESULT"));
        trip.calibrateText.setEnabled(false);
        assertTrue(trip.calibrateText.performClick());
        await("the meter calibrated and the page has its result", () -> meter.calibrations == 1 && trip.calibrateText.isEnabled());
        assertArrayEquals(new byte[] {0x0C}, meter.lastWritten(Sensor.POWER_CONTROL_POINT));
        assertEquals(List.of(0), results);
    }
}
