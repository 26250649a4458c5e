package com.fenmeno.cycling;

import static com.fenmeno.cycling.DevicePairingTest.await;
import static com.fenmeno.cycling.DevicePairingTest.pair;
import static com.fenmeno.cycling.DevicePairingTest.startWithBluetooth;
import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static com.fenmeno.cycling.MainNavigationTest.tapMenu;
import static org.junit.Assert.assertTrue;

import app.cycling.core.SegmentDisplayWriter;
import app.ui.TripDetailView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.Computer;

/**
 * J35: the phone drives a connected RD500B's segment display: the ready screen, then, once the rider starts on the
 * phone, the ride's elapsed seconds and speed of the moment, frame by frame on 4055.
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
        MainActivity main = startWithBluetooth();
        pair(main, 1);
        await("the ready screen", () -> Arrays.equals(SegmentDisplayWriter.PATTERN_A, lowerDigits(computer)));
        tapMenu(main, R.id.button_trip);
        TripDetailView trip = find(main.getWindow().getDecorView(), TripDetailView.class);
        RideOnPhoneTest.ride(2);
        assertTrue(trip.operationView.getCenterButton().performClick());
        idle();
        RideOnPhoneTest.ride(3);
        long elapsed = PhoneAlertJobsTest.service(main).milestone.elapsedTime / 1000;
        assertTrue("the ride is under way", elapsed >= 2);
        await("the display shows the elapsed seconds", () -> number(lowerDigits(computer)) >= elapsed);
        assertTrue(number(lowerDigits(computer)) <= PhoneAlertJobsTest.service(main).milestone.elapsedTime / 1000 + 2);
        // the upper digits: the speed of the moment, the GPS's 20 m/s as 72.0 km/h
        await("the display shows the speed", () -> number(digits(computer, 1, 5)) == 720);
    }
}
