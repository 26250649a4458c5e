package app.trip;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.AutoLap;
import com.fenmeno.cycling.type.LocationMark;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A lap is taken when the ride passes the auto-lap point chosen on the map. */
@RunWith(RobolectricTestRunner.class)
public class AutoLapDetectorTest {

    static final double LAT = 35.0, LON = 135.0;
    /** About 1 m of latitude. */
    static final double M = 1.0 / 111_000;

    LoggerService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(LoggerService.class).get();
        service.autoLapDetector.context = service.markDispatcher;
        service.recording = true;
        AutoLap autoLap = new AutoLap();
        autoLap.enabled = true;
        autoLap.mode = 2; // map point
        service.mBinder.setAutoLap(autoLap);
        sendLapPoint(LAT, LON);
    }

    private void sendLapPoint(double lat, double lon) {
        LocationMark mark = new LocationMark();
        mark.name = "lap";
        mark.latitude = lat;
        mark.longitude = lon;
        ArrayList<LocationMark> marks = new ArrayList<>();
        marks.add(mark);
        service.mBinder.setAlerts(marks);
    }

    private void fixAt(double metresSouth) {
        Location location = new Location("gps");
        location.setLatitude(LAT - metresSouth * M);
        location.setLongitude(LON);
        location.setTime(System.currentTimeMillis());
        service.locationListener.onLocationChanged(location);
    }

    @Test
    public void passingTheLapPointTakesOneLap() {
        fixAt(300);
        fixAt(150);
        assertEquals(0, service.lapCount);
        fixAt(30);
        fixAt(10);
        assertEquals(1, service.lapCount);
    }

    @Test
    public void nextLapOnlyAfterLeavingHundredMetres() {
        fixAt(30);
        assertEquals(1, service.lapCount);
        fixAt(80);
        fixAt(20);
        assertEquals(1, service.lapCount);
        fixAt(150);
        fixAt(20);
        assertEquals(2, service.lapCount);
    }

    @Test
    public void aNewLapPointReplacesTheOldOne() {
        sendLapPoint(LAT + 0.05, LON);
        fixAt(10);
        assertEquals(0, service.lapCount);
    }
}
