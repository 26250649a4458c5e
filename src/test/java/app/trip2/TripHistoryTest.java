package app.trip2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Bundle;

import app.sensor.ActivitySummary;
import app.sensor.RecordSummary;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J43-J46 ride history: trips saved by TripRepository, the all-activity totals (NoticeLoader
 * mode 0, as TripRepository.onSuccess loads them), the monthly calendar summaries (SummaryLoader
 * modes 0 and 1) and deleting a ride.
 */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {

    private final TimeZone zone = TimeZone.getDefault();
    private Context context;
    private TripRepository repository;
    private TripManager manager;
    private int thisYear;
    private int thisMonth;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        TripFileStore.INSTANCE.activity = activity;
        context = activity;
        // As MainActivity.onCreate sets it (read by the delete's file filter).
        PushPreferences.secondary.prefs = activity.getSharedPreferences("debug", 0);
        repository = new TripRepository(context, null, null, null);
        repository.context3 = context;
        manager = new TripManager(context, null, null, null);
        Calendar now = Calendar.getInstance();
        thisYear = now.get(Calendar.YEAR);
        thisMonth = now.get(Calendar.MONTH);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private TripV3 save(int year, int month, int day, float km, float climb, boolean summary) {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(year, month, day, 8, (int) km, 0);
        TripV3 trip = new TripV3();
        trip.mStartTime = start.getTimeInMillis();
        trip.mElapsedTime = 3600000L;
        trip.mDistance = km;
        trip.mAltitude = climb;
        trip.mSummary = summary;
        repository.saveTrip(trip);
        return trip;
    }

    private ActivitySummary totals() {
        return (ActivitySummary) new NoticeLoader(repository, context, 0).loadData(null);
    }

    @Test
    public void totalsCountAllRidesAndThisYearsAndFollowADelete() throws Exception {
        save(thisYear, thisMonth, 1, 40f, 300f, false);
        TripV3 longest = save(thisYear, thisMonth, 2, 90f, 800f, false);
        save(thisYear - 3, 5, 1, 20f, 100f, false);

        ActivitySummary summary = totals();
        assertEquals(3, summary.all.sampleIndex);
        assertEquals(150.0, summary.all.sampleValueA, 1e-6);
        assertEquals(1200.0, summary.all.sampleValueB, 1e-6);
        assertEquals(2, summary.thisYear.sampleIndex);
        assertEquals(130.0, summary.thisYear.sampleValueA, 1e-6);
        assertEquals(90.0, summary.maxDistance, 1e-6);

        String name = repository.getTripFileName(longest);
        File track = new File(repository.getTripPath(name + ".trk"));
        assertEquals(true, track.createNewFile());
        repository.deleteTrips(name);
        assertFalse(new File(repository.getTripPath(name + ".trp")).exists());
        assertFalse(track.exists());
        summary = totals();
        assertEquals(2, summary.all.sampleIndex);
        assertEquals(40.0, summary.maxDistance, 1e-6);
    }

    @Test
    public void calendarMonthsRunFromBeforeTheFirstRideAndSumRidesApartFromSummaries() {
        save(thisYear, thisMonth, 2, 30f, 200f, false);
        save(thisYear, thisMonth, 2, 10f, -5f, false);
        save(thisYear, thisMonth, 5, 25f, 100f, false);
        save(thisYear, thisMonth, 3, 7f, 50f, true);
        manager.loadTripList();

        int[] months = (int[]) new SummaryLoader(manager, context, 0).loadData(null);
        int current = thisYear * 100 + thisMonth + 1;
        int previous = thisMonth == 0 ? (thisYear - 1) * 100 + 12 : current - 1;
        assertArrayEquals(new int[] {previous, current}, months);

        Bundle args = new Bundle();
        args.putIntArray("yearAndMonth", months);
        args.putInt("index", 0);
        Bundle result = (Bundle) new SummaryLoader(manager, context, 1).loadData(args);
        RecordSummary month = (RecordSummary) result.getSerializable("monthlySummary");
        assertArrayEquals(new byte[] {2, 5}, month.trip.payload);
        assertArrayEquals(new byte[] {3}, month.summary.payload);
        assertEquals(65f, month.trip.measureA, 1e-4);
        // A negative climb counts as none.
        assertEquals(300f, month.trip.measureB, 1e-4);
        assertEquals(7f, month.summary.measureA, 1e-4);
    }
}
