package app.broadcast;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import app.trip2.SettingsStore;
import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.service.LoggerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An altitude preset near the first fix recalibrates the ride's altitude. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateListenerTest {

    static final double LAT = 35.0, LON = 135.0;
    static final double M = 1.0 / 111_000;

    LoggerService service;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        SettingsStore settings = SettingsStore.INSTANCE;
        settings.activity = activity;
        settings.prefs = activity.getSharedPreferences("general", 0);
        settings.prefs.edit().putBoolean("preset_availability", true).putString("preset1_name", "Home")
                .putFloat("preset1_latitude", (float) LAT).putFloat("preset1_longitude", (float) LON)
                .putFloat("preset1_altitude", 250f).commit();
        service = Robolectric.buildService(LoggerService.class).get();
        service.mBinder.setRoutes(settings.getPresetMarks());
        service.lastValue = Float.NaN; // unset at the start of a recording, as LoggerService.startRecording leaves it
    }

    private float fix(double metresSouth, double altitude) {
        Location location = new Location("gps");
        location.setLatitude(LAT - metresSouth * M);
        location.setLongitude(LON);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        service.locationListener.onLocationChanged(location);
        return service.currentTripData.altitude;
    }

    @Test
    public void firstFixNearThePresetTakesItsAltitude() {
        assertEquals(250f, fix(30, 240), 0.01f);
        assertEquals(265f, fix(500, 255), 0.01f);
    }

    @Test
    public void presetFartherThanHundredMetresIsNotUsed() {
        assertEquals(240f, fix(150, 240), 0.01f);
    }
}
