package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.sensor.DeviceSettings;
import app.trip2.SettingsStore;
import app.trip2.TripFileStore;
import app.trip2.TripRepository;
import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18: a finished ride in files/temp is saved into files/trips under its start time. */
@RunWith(RobolectricTestRunner.class)
public class ActivityControllerTest {

    static final long START = 1710498600000L; // 2024-03-15 10:30:00 UTC

    Application app;
    File temp;
    ActivityController controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SettingsStore.INSTANCE.prefs = app.getSharedPreferences("general", 0);
        TripFileStore.INSTANCE.activity = Robolectric.buildActivity(MainActivity.class).get();
        TripRepository repository = new TripRepository(app, null, null, null);
        repository.context3 = app;
        controller = new ActivityController(app, null, repository);
        temp = new File(app.getFilesDir(), "temp");
        temp.mkdirs();
        for (String ext : new String[] {".trk", ".lap", ".png"})
            new File(temp, "ride" + ext).createNewFile();
    }

    private void writeSummary() throws Exception {
        DeviceSettings summary = new DeviceSettings();
        summary.startTime = START;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(temp, "ride.tad")))) {
            out.writeObject(summary);
        }
    }

    @Test
    public void savedRideGetsItsRecordAndFilesInTrips() throws Exception {
        writeSummary();
        Appendix appendix = new Appendix();
        appendix.name = "Evening ride";
        appendix.distance = 21500f;
        appendix.elapsedTime = 4_000_000L;
        controller.appendix = appendix;

        ActivityController.showToast(controller, new File(temp, "ride.trk").getPath(), 0);

        File trips = new File(app.getFilesDir(), "trips");
        TripV3 trip;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(trips, "202403151030000.trp")))) {
            trip = (TripV3) in.readObject();
        }
        assertEquals("Evening ride", trip.mName);
        assertEquals(START, trip.mStartTime);
        assertEquals(21500f, trip.mDistance, 0f);
        assertEquals(4_000_000L, trip.mElapsedTime);
        for (String ext : new String[] {".trk", ".lap", ".png"}) {
            assertTrue(ext, new File(trips, "202403151030000" + ext).exists());
            assertFalse(ext, new File(temp, "ride" + ext).exists());
        }
    }

    @Test
    public void rideWithoutSummaryIsLeftInTemp() {
        ActivityController.showToast(controller, new File(temp, "ride.trk").getPath(), 0);
        assertFalse(new File(app.getFilesDir(), "trips").exists());
        assertTrue(new File(temp, "ride.trk").exists());
    }
}
