package app.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.calendar.Crc16;
import com.fenmeno.cycling.type.TripV3;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A saved ride exported as ccdata XML for upload, and FIT session values read from a computer's file. */
@RunWith(RobolectricTestRunner.class)
public class TripUtilTest {

    @Test
    public void savedComputerRideIsExportedAsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TripV3 trip = new TripV3();
        trip.mName = "Morning <ride>";
        trip.mDistance = 12340f;
        trip.mElapsedTime = 3_725_400L;
        trip.mSpeedAvr = 25f / 3.6f;
        trip.mHeartRateAvr = 140;
        TripUtil.saveTrip(app, trip, "20240315103000A");

        File xml = new File(app.getFilesDir(), "data.xml");
        try (FileOutputStream out = new FileOutputStream(xml)) {
            TripUtil.exportSavedTrip(new File(app.getFilesDir(), "trips/20240315103000A.trp").getPath(), out, 2);
        }
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<product>CC-SC100B</product>"));
        assertTrue(text, text.contains("<title>Morning &lt;ride&gt;</title>"));
        assertTrue(text, text.contains("<ridetime>1:02:05.000</ridetime>"));
        assertTrue(text, text.contains("<distance>12.340000</distance>"));
        assertTrue(text, text.contains("<average>25.000000</average>"));
        assertTrue(text, text.contains("<average>140</average>"));
        // A computer's ride has no end time and no sample section.
        assertFalse(text, text.contains("<endtime>"));
        assertFalse(text, text.contains("<sample>"));
        assertTrue(text, text.trim().endsWith("</report>"));
    }

    /** A FIT file: header, a session (18) definition with avg/max heart rate and avg/max power, one data record. */
    private static byte[] fitSession(boolean goodHeaderCrc) {
        ByteArrayOutputStream recs = new ByteArrayOutputStream();
        recs.write(0x40); // definition, local type 0
        recs.write(new byte[] {0, 0, 18, 0, 4}, 0, 5);
        recs.write(new byte[] {16, 1, 2, 17, 1, 2, 20, 2, (byte) 0x84, 21, 2, (byte) 0x84}, 0, 12);
        recs.write(0x00); // data, local type 0
        recs.write(new byte[] {(byte) 141, (byte) 178, (byte) 0xC8, 0, (byte) 0xFF, (byte) 0xFF}, 0, 6);
        byte[] body = recs.toByteArray();
        byte[] header = {14, 0x10, 0, 0, (byte) body.length, 0, 0, 0, '.', 'F', 'I', 'T', 0, 0};
        int crc = Crc16.update(header, 12, 0) + (goodHeaderCrc ? 0 : 1);
        header[12] = (byte) crc;
        header[13] = (byte) (crc >> 8);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(header, 0, header.length);
        all.write(body, 0, body.length);
        return all.toByteArray();
    }

    @Test
    public void fitSessionGivesAveragesAndSkipsNoValueFields() {
        RideStatsAccumulator stats = new RideStatsAccumulator();
        TripUtil.parseFitRecords(new BufferedInputStream(new ByteArrayInputStream(fitSession(true))), stats);
        assertTrue(stats.hasHeartRate);
        assertEquals(141, stats.heartRate.average);
        assertEquals(178, stats.heartRate.max);
        assertEquals(200, stats.power.average);
        // 0xFFFF is FIT's "no value": the maximum stays unset.
        assertEquals(0, stats.power.max);
        assertFalse(stats.hasCadence);
    }

    @Test
    public void fitWithBadHeaderCrcIsNotRead() {
        RideStatsAccumulator stats = new RideStatsAccumulator();
        TripUtil.parseFitRecords(new BufferedInputStream(new ByteArrayInputStream(fitSession(false))), stats);
        assertFalse(stats.hasHeartRate);
        assertFalse(stats.hasPower);
    }
}
