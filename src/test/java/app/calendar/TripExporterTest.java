package app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.trip.RideStatsAccumulator;
import app.trip.TripUtil;
import com.fenmeno.cycling.type.TripV3;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A saved computer ride is exported as data.fit for upload, a FIT file the app itself reads back. */
@RunWith(RobolectricTestRunner.class)
public class TripExporterTest {

    @Test
    public void summaryFitCarriesTheRideAndAValidCrc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TripV3 trip = new TripV3();
        trip.mName = "Ride";
        trip.mStartTime = 1710498600000L;
        trip.mElapsedTime = 3_600_000L;
        trip.mDistance = 30000f;
        trip.mSpeedAvr = 8.5f;
        trip.mSpeedMax = 14f;
        trip.mHeartRateAvr = 142;
        trip.mHeartRateMax = 175;
        trip.mPowerAvr = 190;
        trip.mPowerMax = 610;
        TripUtil.saveTrip(app, trip, "20240315103000A");

        File fit = new File(app.getFilesDir(), "data.fit");
        try (FileOutputStream out = new FileOutputStream(fit)) {
            TripExporter.exportSummary(new File(app.getFilesDir(), "trips/20240315103000A.trp").getPath(), out, 0);
        }
        byte[] bytes = Files.readAllBytes(fit.toPath());

        assertTrue(bytes.length > 16);
        assertEquals(".FIT", new String(bytes, 8, 4, "US-ASCII"));
        assertEquals(0, Crc16.update(bytes, bytes.length, 0));
        RideStatsAccumulator stats = new RideStatsAccumulator();
        TripUtil.parseFitRecords(new BufferedInputStream(new ByteArrayInputStream(bytes)), stats);
        assertEquals(142, stats.heartRate.average);
        assertEquals(175, stats.heartRate.max);
        assertEquals(190, stats.power.average);
        assertEquals(610, stats.power.max);
    }
}
