package com.fenmeno.cycling.etc;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Night mode's sunrise and sunset (app.trip2.DeviceSettings.computeSunTimes) through the native
 * library's stand-in, called as the app calls it. Robolectric's runner keeps the library in the
 * same class loader as the app's other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    private final TimeZone defaultZone = TimeZone.getDefault();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("cycling");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    /** Minutes of the day, in the default time zone, of the epoch seconds given. */
    private static int minutes(long seconds) {
        int hhmm = Integer.parseInt(new SimpleDateFormat("HHmm", Locale.US).format(new Date(seconds * 1000)));
        return hhmm / 100 * 60 + hhmm % 100;
    }

    private static long[] sunTimes(String zone, String date, double latitude, double longitude) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date + " 10:00").getTime();
        return XmlParser.getArray(time, latitude, longitude, 90.583333);
    }

    @Test
    public void sunriseAndSunsetEastAndWestOfGreenwich() throws Exception {
        // Almanac times (zenith 90°50'), which this zenith moves by a minute or two.
        long[] tokyo = sunTimes("Asia/Tokyo", "2024-06-21", 35.6895, 139.6917);
        assertEquals(4 * 60 + 25, minutes(tokyo[0]), 3);
        assertEquals(19 * 60, minutes(tokyo[1]), 3);
        // West of Greenwich the local sunset falls on the next day in UTC.
        long[] sanFrancisco = sunTimes("America/Los_Angeles", "2024-12-21", 37.7749, -122.4194);
        assertEquals(7 * 60 + 22, minutes(sanFrancisco[0]), 3);
        assertEquals(16 * 60 + 54, minutes(sanFrancisco[1]), 3);
        assertEquals(sanFrancisco[0] / 86400 + 1, sanFrancisco[1] / 86400);
    }
}
