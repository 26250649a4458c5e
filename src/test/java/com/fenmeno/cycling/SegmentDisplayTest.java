package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.DevicePairingTest.settle;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;
import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertTrue;

import app.cycling.core.SegmentDisplayWriter;
import app.ui.TripDetailView;
import app.ui.TripHomeLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.Computer;
import standin.device.Sensor;

/**
 * The phone drives a connected RD500B's segment display: the ready screen, then, once the rider starts on the
 * phone, the ride's elapsed seconds and speed of the moment, frame by frame on 4055, and the sensors' heart rate,
 * cadence and power on the screens that the computer's button turns to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {MainActivityStartTest.PlayServicesOnPhone.class, MainActivityStartTest.MapsModuleOnPhone.class})
public class SegmentDisplayTest {

    /** The segments of digits 5-9 of the display's last frame (its first packet: a sequence byte, then segments 0-9). */
    static byte[] lowerDigits(Computer computer) {
        return digits(computer, 6, 11);
    }

    static byte[] digits(Computer computer, int from, int to) {
        List<byte[]> packets = computer.written(Computer.base(0x4055));
        for (int i = packets.size() - 1; i >= 0; i--) {
            if (packets.get(i)[0] % 2 == 0) {
                return Arrays.copyOfRange(packets.get(i), from, to);
            }
        }
        return new byte[to - from];
    }

    /** The number that digit segments show, blanks counting as leading zeros. */
    static int number(byte[] segments) {
        int value = 0;
        for (byte segment : segments) {
            int digit = 0;
            while (digit < 10 && SegmentDisplayWriter.DIGIT_TABLE[digit] != segment) {
                digit++;
            }
            value = value * 10 + (segment == 0 ? 0 : digit);
        }
        return value;
    }

    @Test
    public void theDisplayShowsTheRideOfTheMoment() throws Exception {
        Computer computer = Computer.near(Computer.Model.RD500B, "C0:00:00:00:05:00");
        Sensor.near(Sensor.Kind.HEART_RATE, "5E:00:00:00:00:01");
        Sensor.near(Sensor.Kind.SPEED_CADENCE, "5E:00:00:00:00:02");
        Sensor.near(Sensor.Kind.POWER, "5E:00:00:00:00:03");
        MainActivity main = startWithBluetooth();
        TripHomeLayout home = SensorReadingsTest.pairAndOpenTrip(main, 4);
        settle("the ready screen and the sensors' readings", () -> Arrays.equals(SegmentDisplayWriter.PATTERN_A, lowerDigits(computer))
                && SensorReadingsTest.number(home.cadenceText) && SensorReadingsTest.number(home.heartRateText)
                && SensorReadingsTest.number(home.powerText));
        TripDetailView trip = find(main.sideMenuView.currentView, TripDetailView.class);
        RideOnPhoneTest.ride(2);
        assertTrue(trip.operationView.getCenterButton().performClick());
        idle();
        RideOnPhoneTest.ride(3);
        long elapsed = PhoneAlertJobsTest.service(main).milestone.elapsedTime / 1000;
        assertTrue("the ride is under way", elapsed >= 2);
        await("the display shows the elapsed seconds", () -> seconds(number(lowerDigits(computer))) >= elapsed);
        assertTrue(seconds(number(lowerDigits(computer))) <= PhoneAlertJobsTest.service(main).milestone.elapsedTime / 1000 + 2);
        // the upper digits: the speed of the moment, the speed sensor's 4 turns of 2.096 m a second as 30.1 km/h
        await("the display shows the speed", () -> number(digits(computer, 1, 5)) == 301);
        // a click of the computer's button turns the screens: the altitude's, then heart rate (its last two digits) beside
        // cadence, then beside power
        click(computer, 0x300);
        click(computer, 0x600);
        await("heart rate and cadence", () -> shows(computer, 60, 120));
        click(computer, 0x900);
        await("heart rate and power", () -> shows(computer, 200, 219));
    }

    /** The seconds of a time that the display shows as hours, minutes and seconds (ElapsedTimeMode: 1:02:05 as 10205). */
    static long seconds(int shown) {
        return shown / 10000 * 3600 + shown / 100 % 100 * 60 + shown % 100;
    }

    /** Digits 5-6 show the heart rate's last two digits (120-129), digits 7-9 a value from..to. */
    static boolean shows(Computer computer, int from, int to) {
        int heartRate = number(digits(computer, 6, 8));
        int value = number(digits(computer, 8, 11));
        return heartRate >= 20 && heartRate <= 29 && value >= from && value <= to;
    }

    /** A click of the computer's button: down, then up a quarter second later (timer ticks of 1/256 s, on 405c). */
    static void click(Computer computer, int ticks) {
        computer.notify(Computer.base(0x405c), new byte[] {0, 0, (byte) ticks, (byte) (ticks >> 8), 1});
        computer.notify(Computer.base(0x405c), new byte[] {0, 0, (byte) (ticks + 64), (byte) ((ticks + 64) >> 8), 0});
    }
}
