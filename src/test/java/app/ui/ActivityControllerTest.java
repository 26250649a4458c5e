package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.trip2.SettingsStore;
import app.trip2.TripFileStore;
import app.trip2.TripRepository;
import com.fenmeno.cycling.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A ride without its summary in files/temp can't be saved (RideOnPhoneTest saves one). */
@RunWith(RobolectricTestRunner.class)
public class ActivityControllerTest {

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

    @Test
    public void rideWithoutSummaryIsLeftInTemp() {
        ActivityController.showToast(controller, new File(temp, "ride.trk").getPath(), 0);
        assertFalse(new File(app.getFilesDir(), "trips").exists());
        assertTrue(new File(temp, "ride.trk").exists());
    }
}
