package app.cycling.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.record.RecordReader;
import app.sensor.PacketSnapshot;
import app.trip.LapStream;
import app.trip.TrackAnalysis;
import app.trip2.TripFileStore;
import app.trip2.TripManager;
import app.trip2.TripRepository;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.Lap;
import com.fenmeno.cycling.type.TripV3;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Activity detail: the ride TripDetailView opens is loaded by BackgroundLoader kind 1 with
 * the laps the recording wrote (LapStream records in the .lap file beside the track).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetailLoadTest {

    private MainActivity activity;
    private TripRepository repository;
    private String name;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        TripFileStore.INSTANCE.activity = activity;
        repository = new TripRepository(activity, null, null, null);
    }

    private TrackAnalysis open(int flags, double... latitudes) throws Exception {
        TripV3 trip = new TripV3();
        trip.mStartTime = 1710000000000L;
        trip.mFlags = flags;
        repository.saveTrip(trip);
        name = repository.getTripFileName(trip);
        RecordReader track = new RecordReader();
        track.bufferedOutput = new BufferedOutputStream(new FileOutputStream(repository.getTripPath(name + ".trk")));
        PacketSnapshot fix = new PacketSnapshot();
        for (int i = 0; i < latitudes.length; i++) {
            fix.latitude = latitudes[i];
            fix.longitude = 151.2;
            fix.time = trip.mStartTime + i * 1000L;
            track.fill(fix, 0);
        }
        track.bufferedOutput.close();
        LapStream writer = new LapStream();
        try (FileOutputStream out = new FileOutputStream(repository.getTripPath(name + ".lap"))) {
            for (int i = 1; i <= 2; i++) {
                Lap lap = new Lap();
                lap.distanceEnd = 5000.0 * i;
                lap.startPosition.coordB = 85f;
                LapStream.encodeLap(lap, writer.byteBuffer);
                out.write(writer.buffer);
            }
        }
        TripManager manager = new TripManager(activity, null, null, null);
        return (TrackAnalysis) new BackgroundLoader(manager, activity, "/trips/" + name + ".trk", 1).loadData(null);
    }

    @Test
    public void detailGetsTheRecordedLapsAndDropsCadenceTheRideDidNotHave() throws Exception {
        @SuppressWarnings("unchecked")
        ArrayList<Lap> laps = open(0).laps;
        assertEquals(2, laps.size());
        assertEquals(10000.0, laps.get(1).distanceEnd, 1e-9);
        assertTrue(Float.isNaN(laps.get(0).startPosition.coordB));

        // A ride recorded with cadence (flag 0x200) keeps it.
        assertEquals(85f, ((Lap) open(0x200).laps.get(0)).startPosition.coordB, 0f);
    }

    /** A ride south of the equator, where every latitude is negative, starts at its first fix. */
    @Test
    public void rideSouthOfTheEquatorStartsAtItsFirstFix() throws Exception {
        assertEquals(-33.86, open(0, -33.86, -33.87, -33.88).latLngStart.latitude, 1e-4);
    }
}
