package com.fenmeno.cycling.misc;

import static org.junit.Assert.assertEquals;

import app.record.RecordReader;
import app.sensor.PacketSnapshot;

import com.fenmeno.cycling.type.Track;
import com.fenmeno.cycling.type.TripV3;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ride totals that TrackAnalyzer works out from a track file. */
@RunWith(RobolectricTestRunner.class)
public class TrackAnalyzerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Rows of time, altitude, distance, speed, cadence, heart rate, power. */
    private File trackFile(double[][] rows) throws Exception {
        File file = folder.newFile("ride.trk");
        RecordReader writer = new RecordReader();
        writer.bufferedOutput = new BufferedOutputStream(new FileOutputStream(file));
        for (double[] row : rows) {
            PacketSnapshot s = new PacketSnapshot();
            s.time = (long) row[0];
            s.latitude = 35.0;
            s.longitude = 135.0;
            s.altitude = row[1];
            s.distance = (float) row[2];
            s.speed = (float) row[3];
            s.cadence = (int) row[4];
            s.heartRate = (int) row[5];
            s.power = (int) row[6];
            writer.fill(s, 0x1a);
        }
        writer.close();
        return file;
    }

    @Test
    public void totalsOfARide() throws Exception {
        File file = trackFile(new double[][] {
                {1000, 100, 0, 10, 80, 120, 200},
                {2000, 120, 10, 20, 90, 140, 300},
                {3000, 110, 15, 30, 100, 160, 100},
                {4000, 130, 20, 20, 70, 100, 0}});
        TripV3 trip = new TripV3();
        TrackAnalyzer.analyze(new FileInputStream(file), TrackFileInfo.getFormat(file), trip);

        assertEquals(1000, trip.mStartTime);
        assertEquals(4000, trip.mEndTime);
        assertEquals(45f, trip.mDistance, 1e-4f);
        // Only the gains count: 100 -> 120 -> 110 -> 130 climbs 40.
        assertEquals(40f, trip.mAltitude, 1e-4f);
        assertEquals(30f, trip.mSpeedMax, 1e-4f);
        assertEquals(20f, trip.mSpeedAvr, 1e-4f);
        assertEquals(100, trip.mCadenceMax);
        assertEquals(85, trip.mCadenceAvr);
        assertEquals(160, trip.mHeartRateMax);
        assertEquals(130, trip.mHeartRateAvr);
        assertEquals(300, trip.mPowerMax);
        assertEquals(150, trip.mPowerAvr);
    }

    @Test
    public void visitorSeesTheDistanceBeforeEachPointUntilItBreaks() throws Exception {
        File file = trackFile(new double[][] {
                {1000, 0, 5, 0, 0, 0, 0},
                {2000, 0, 7, 0, 0, 0, 0},
                {3000, 0, 9, 0, 0, 0, 0}});
        final List<String> visits = new ArrayList<>();
        TrackAnalyzer.analyze(new FileInputStream(file), RecordReader.FILE_TYPE, new TrackAnalyzer.Visitor() {
            @Override
            public Result visit(Track track, float distance, int i) {
                visits.add(track.time + "@" + distance + "#" + i);
                return track.time == 2000 ? Result.Break : Result.Continue;
            }
        });
        assertEquals(List.of("1000@0.0#1", "2000@5.0#2"), visits);
    }
}
