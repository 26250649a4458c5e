package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sensor.FileHeader;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.CDTSTripInformation;
import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ride import's saving rules: a ride of the same start is saved under the next letter only when all are sent; one not kept leaves no files. */
@RunWith(RobolectricTestRunner.class)
public class CdtsTripSyncTest {

    static final long ADDRESS = 0xC0FFEE123456L;
    /** 2024-03-15 10:30:00 as the computer's hex date (year-2000, month, day, hour, minute, second). */
    static final long START = 0x18030F0A1E000000L;

    LoggerService service;
    CdtsTripSync sync;

    @Before
    public void setUp() {
        service = Robolectric.buildService(LoggerService.class).get();
        sync = new CdtsTripSync(service, null, new AtomicInteger());
        CdtsTripSync.tempDirectory(service).mkdirs();
    }

    private void receiveTrip() throws Exception {
        TripEntry entry = new TripEntry();
        entry.timestamp = START;
        CDTSTripInformation info = entry.info;
        info.distance = 1234;      // 12.34 km
        info.time = 3600;          // elapsed seconds
        info.averageSpeed = 3000;  // moving seconds (the computer's 3rd value)
        info.shortValue1 = 250;    // average speed, 25.0 km/h
        info.shortValue2 = 400;    // maximum speed, 40.0 km/h
        assertTrue(sync.openTripFile(entry, ADDRESS));
        sync.fileWriter.writeHeader();
        sync.fileWriter.close();
        sync.tripFile.close();
    }

    private TripV3 load(String name) throws Exception {
        File file = new File(service.getFilesDir(), "trips/" + name + ".trp");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (TripV3) in.readObject();
        }
    }

    @Test
    public void sameStartIsSavedUnderTheNextLetterOnlyWhenAllAreSent() throws Exception {
        receiveTrip();
        CdtsTripSync.saveTrip(sync, ADDRESS, START, true, true, true, new FileHeader(), sync.localCalendar);
        CdtsTripSync.saveTrip(sync, ADDRESS, START, false, true, true, new FileHeader(), sync.localCalendar);
        assertFalse(new File(service.getFilesDir(), "trips/20240315103000B.trp").exists());

        CdtsTripSync.saveTrip(sync, ADDRESS, START, true, true, true, new FileHeader(), sync.localCalendar);
        assertEquals(12340f, load("20240315103000B").mDistance, 0.01f);
    }

    @Test
    public void rideNotKeptDeletesItsTemporaryFiles() throws Exception {
        receiveTrip();
        String key = CdtsTripSync.formatTripKey(ADDRESS, START);
        File temp = CdtsTripSync.tempDirectory(service);
        CdtsTripSync.saveTrip(sync, ADDRESS, START, true, false, true, new FileHeader(), sync.localCalendar);
        assertFalse(new File(temp, key + ".fti").exists());
        assertFalse(new File(temp, key + ".fit").exists());
        assertFalse(new File(service.getFilesDir(), "trips").exists());
    }
}
