package com.fenmeno.cycling;

import static com.fenmeno.cycling.MainNavigationTest.find;
import static com.fenmeno.cycling.MainNavigationTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.ProgressDialogFragment;
import app.ui.ActivityController;
import app.ui.AutoLapView;
import app.ui.DeleteActivityItem;
import app.ui.FileListView;
import app.ui.GeneralHomeView;
import app.ui.SideMenuView;
import app.ui.TripDetailView;
import app.ui.TripHomeLayout;
import app.ui.TripItemView;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.TripV3;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import playservices.MapsModule;

/** Rides on the phone with GPS alone, from the app's start, through the host's stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = MainActivityStartTest.PlayServicesOnPhone.class)
public class RideOnPhoneTest {

    static int fixes;

    /** GPS fixes a second apart, heading north at 20 m/s and climbing 1 m a fix; the service records on its own threads. */
    static void ride(int seconds) throws InterruptedException {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < seconds; i++, fixes++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(35.0 + fixes * 20 / 111_000.0);
            location.setLongitude(135.0);
            location.setAltitude(100 + fixes);
            location.setSpeed(20f);
            location.setAccuracy(5f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(location);
            Thread.sleep(1000);
            idle();
        }
    }

    static String state(TripDetailView trip) {
        return trip.operationView.getLeftTextView().getText().toString();
    }

    /** The riding time (its blinking colon aside) and distance that the ride's page shows. */
    static String shown(TripHomeLayout home) {
        return home.elapsedTimeText.getText().toString().replace(' ', ':') + " " + home.tripDistanceText.getText();
    }

    static int bars(MainActivity main) {
        int bars = 0;
        for (int id : new int[] {R.id.image_level1, R.id.image_level2, R.id.image_level3}) {
            bars += main.functionView.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return bars;
    }

    /** The Trip page after two seconds of fixes, Start, and the given seconds of riding. */
    static TripDetailView recording(MainActivity main, int seconds) throws InterruptedException {
        TripDetailView trip = find(main.sideMenuView.currentView, TripDetailView.class);
        ride(2);
        trip.operationView.getCenterButton().performClick();
        idle();
        ride(seconds);
        return trip;
    }

    /** Finish, Done and Save: the ride stops, its thumbnail is taken (Save only once its progress closed), the save page opens and saves it. */
    static void finishAndSave(MainActivity main, TripDetailView trip) throws InterruptedException {
        trip.operationView.getRightButton().performClick();
        idle();
        // the confirmation, the last alert shown (a restored ride's page may show its wait dialog again meanwhile)
        ((AlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).reduce((a, b) -> b).get())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10 && find(main.sideMenuView.currentView, ActivityController.class) == null; i++) {
            Thread.sleep(500);
            idle();
        }
        assertNotNull("the save page", find(main.sideMenuView.currentView, ActivityController.class));
        assertEquals(main.getString(R.string.save), main.functionView.getTextView().getText().toString());
        DevicePairingTest.await("the thumbnail's progress closed", () -> ProgressDialogFragment.find(main, main.sideMenuView.activityHolder) == null);
        trip.operationView.getRightButton().performClick();
        for (int i = 0; i < 10 && find(main.sideMenuView.currentView, ActivityController.class) != null; i++) {
            Thread.sleep(500);
            idle();
        }
        assertEquals("nothing left to save", 0, trip.countTadFiles());
        DevicePairingTest.await("ready for the next ride", () -> main.getString(R.string.ready_to_start).equals(state(trip)));
    }

    @Test
    public void gpsRideIsRecordedDrawnFinishedAndSaved() throws Exception {
        long hostClock = System.currentTimeMillis();
        MainActivity main = MainNavigationTest.start();
        TripDetailView trip = find(main.sideMenuView.currentView, TripDetailView.class);
        // No GPS bars before a fix; fixes 5 m accurate give two
        DevicePairingTest.await("no GPS bars before a fix", () -> bars(main) == 0);
        ride(2);
        DevicePairingTest.await("two GPS bars", () -> bars(main) == 2);
        View start = trip.operationView.getCenterButton();
        assertTrue("GPS fixes alone enable Start", start.isEnabled());
        start.performClick();
        idle();
        ride(3);
        assertEquals(main.getString(R.string.recording), state(trip));
        start.performClick();
        idle();
        assertEquals(main.getString(R.string.pause), state(trip));
        start.performClick();
        idle();
        ride(3);
        assertEquals(main.getString(R.string.recording), state(trip));
        TripHomeLayout home = find(trip, TripHomeLayout.class);
        for (TextView time : new TextView[] {home.tripTimeText, home.elapsedTimeText}) {
            assertFalse("Trip time and Elapsed time run", time.getText().toString().matches("0.00'0[01]\""));
        }

        // The ride's route reaches the map module's stand-in as a line through the fixes
        boolean drawn = false;
        int routeColour = 0;
        for (Object shape : MapsModule.shapes) {
            if (shape instanceof PolylineOptions && ((PolylineOptions) shape).getPoints().size() >= 3) {
                List<LatLng> points = ((PolylineOptions) shape).getPoints();
                drawn = points.get(points.size() - 1).latitude > points.get(0).latitude;
                routeColour = ((PolylineOptions) shape).getColor();
            }
        }
        assertTrue("the route is drawn on the map", drawn);

        // The ride is finished and saved, and a second one after it
        finishAndSave(main, trip);
        String names = Arrays.toString(new File(main.getFilesDir(), "trips").listFiles());
        for (String ext : new String[] {".trp", ".trk", ".lap", ".png"}) {
            assertTrue(names, names.contains(ext));
        }
        start.performClick();
        idle();
        ride(5);
        finishAndSave(main, trip);
        File[] thumbnails = new File(main.getFilesDir(), "trips").listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals("both rides have their thumbnail", 2, thumbnails.length);
        // each shows its ride's line, the second too (its stop once went on before the snapshot and cleared the map)
        for (File thumbnail : thumbnails) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(Files.readAllBytes(thumbnail.toPath()), 0, (int) thumbnail.length());
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            int colour = routeColour;
            assertTrue(thumbnail.getName() + " shows the route", Arrays.stream(pixels).anyMatch(pixel -> pixel == colour));
        }

        // both rides, named and dated by the host's clock, their distance and time from their summaries, are in the Activity list
        SideMenuView menu = RideHistoryTest.openPage(main, R.id.button_activity_list);
        RideHistoryTest.waitFor(main, () -> RideHistoryTest.rows(find(menu.currentView, FileListView.class)).size() == 2);
        List<TripItemView> rows = RideHistoryTest.rows(find(menu.currentView, FileListView.class));
        for (TripItemView row : rows) {
            TripV3 ride = row.getTrip();
            assertTrue(row.getFileName() + " " + ride.mDistance + " m " + ride.mElapsedTime + " ms", ride.mName != null && ride.mDistance > 9
                    && ride.mElapsedTime >= 2000 && ride.mStartTime >= hostClock
                    && row.getFileName().startsWith(DateTimeFormatter.ofPattern("yyyyMMddHH").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ride.mStartTime))));
            // and its speeds, climb and calories
            assertTrue(ride.mSpeedMax + " " + ride.mSpeedAvr + " m/s, " + ride.mAltitude + " m, " + ride.mCalorie + " kcal",
                    ride.mSpeedMax >= 15 && ride.mSpeedAvr > 5 && ride.mAltitude >= 2 && ride.mCalorie > 0);
        }

        // deleting a ride from the list removes its files
        String deleted = rows.get(0).getFileName().substring(0, 15);
        main.operationPanel.getRightButton().performClick();
        RideHistoryTest.waitFor(main, () -> find(menu.currentView, DeleteActivityItem.class) != null
                && RideHistoryTest.rows(find(menu.currentView, DeleteActivityItem.class)).size() == 2);
        RideHistoryTest.rows(find(menu.currentView, DeleteActivityItem.class)).get(0).checkBox.performClick();
        idle();
        main.operationPanel.getRightButton().performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RideHistoryTest.waitFor(main, () -> RideHistoryTest.rows(find(menu.currentView, FileListView.class)).size() == 1);
        assertFalse(deleted, Arrays.toString(new File(main.getFilesDir(), "trips").list()).contains(deleted));
    }

    /** Auto-lap by time, turned on from the General page during the ride (0:01), makes a lap once the ride passes a minute. */
    @Test
    public void autoLapByTimeSetDuringTheRideMakesALap() throws Exception {
        MainActivity main = MainNavigationTest.start();
        TripDetailView trip = recording(main, 2);
        AutoLapView autoLap = ComputerPagesTest.open(find(MainNavigationTest.tapMenu(main, R.id.button_general).currentView, GeneralHomeView.class),
                R.id.button_auto_lap, AutoLapView.class);
        ((SlideSwitch) autoLap.findViewById(R.id.slide)).setChecked(true);
        ((RadioButton) autoLap.findViewById(R.id.button_time)).setChecked(true);
        idle();
        assertTrue(autoLap.findViewById(R.id.button_distance_interval).performClick());
        ComputerSettingsTest.pick(1);
        main.functionView.getButton().performClick();
        idle();
        MainNavigationTest.tapMenu(main, R.id.button_trip);
        ride(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        ride(3);
        LoggerService service = PhoneAlertJobsTest.service(main);
        assertTrue("laps " + service.lapCount + ", auto-lap every " + service.autoLapTimeInterval + " ms", service.lapCount >= 1);
    }

    /** A finished ride still on the save page when the user quits is saved with its speeds, and no .tad is left. */
    @Test
    public void rideLeftOnTheSavePageIsSavedAtQuit() throws Exception {
        MainActivity main = MainNavigationTest.start();
        TripDetailView trip = recording(main, 3);
        trip.operationView.getRightButton().performClick();
        idle();
        // Finish tapped again: its confirmation comes over the first one
        trip.operationView.getRightButton().performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DevicePairingTest.await("the save page", () -> find(main.sideMenuView.currentView, ActivityController.class) != null && trip.countTadFiles() == 1);
        // the user quits: back, and back again within 3 s
        main.onBackPressed();
        main.onBackPressed();
        File trips = new File(main.getFilesDir(), "trips");
        DevicePairingTest.await("saved at quit", () -> trips.list() != null && Arrays.toString(trips.list()).contains(".trp"));
        File saved = trips.listFiles((dir, name) -> name.endsWith(".trp"))[0];
        TripV3 ride;
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(saved))) {
            ride = (TripV3) in.readObject();
        }
        assertTrue(ride.mSpeedMax + " " + ride.mSpeedAvr + " m/s", ride.mSpeedMax >= 15 && ride.mSpeedAvr > 5);
        assertEquals("no pending ride left", 0, trip.countTadFiles());
    }

    /** A ride still recording when the user quits and the system ends the service is back at the next start, paused, with its time and distance, which grow only after Start; Done saves it as shown and leaves nothing in files/temp. */
    @Test
    public void rideQuitWhileRecordingIsRestoredAtTheNextStart() throws Exception {
        MainActivity main = MainNavigationTest.start();
        TripDetailView trip = recording(main, 4);
        main.onBackPressed();
        PhoneAlertJobsTest.service(main).onDestroy();
        // the next start, in a new process
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainActivity next = MainNavigationTest.start();
        TripDetailView restored = find(next.sideMenuView.currentView, TripDetailView.class);
        DevicePairingTest.await("the ride back, paused, with its time and distance", () -> {
            TripHomeLayout home = find(restored, TripHomeLayout.class);
            return home != null && main.getString(R.string.pause).equals(state(restored))
                    && !home.tripTimeText.getText().toString().matches("0.00'0[0-2]\"") && !home.tripDistanceText.getText().toString().matches("[^1-9]*");
        });
        TripHomeLayout home = find(restored, TripHomeLayout.class);
        String atQuit = shown(home);
        ride(3);
        assertEquals("paused: the riding time and distance as at the quit", atQuit, shown(home));
        View start = restored.operationView.getCenterButton();
        start.performClick();
        idle();
        ride(3);
        String[] grown = shown(home).split(" ", 2);
        assertTrue(atQuit + " then " + Arrays.toString(grown), !atQuit.startsWith(grown[0]) && !atQuit.endsWith(grown[1]));
        // paused again, then Done
        start.performClick();
        ride(1);
        String atDone = shown(home);
        finishAndSave(next, restored);
        File saved = new File(next.getFilesDir(), "trips").listFiles((dir, name) -> name.endsWith(".trp"))[0];
        TripV3 ride;
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(saved))) {
            ride = (TripV3) in.readObject();
        }
        long seconds = (ride.mElapsedTime + 500) / 1000;
        assertEquals("saved as shown at Done", atDone, String.format("%d:%02d'%02d\" %.2f km", seconds / 3600, seconds / 60 % 60, seconds % 60, ride.mDistance / 1000));
        assertEquals("nothing left in files/temp", "[]", Arrays.toString(new File(next.getFilesDir(), "temp").list()));
    }
}
