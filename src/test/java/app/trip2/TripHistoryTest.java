package app.trip2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import app.sensor.RecordSummary;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.TripV3;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calendar rules (the pages run from the start in RideHistoryTest): the monthly summaries
 * (SummaryLoader modes 0 and 1) keep summary rides apart and count no negative climb.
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
