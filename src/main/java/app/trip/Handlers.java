package app.trip;

import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;

import com.fenmeno.cycling.type.Lap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the data records of a FIT ride file for TripUtil.loadRideData. Each field of a record (20)
 * or lap (19) message goes to the decoder mapped to its field number, which fills the shared
 * RecordState; a finished record then extends the map line, the bounds and the graph series as
 * TripUtil.computeRideStats does for a track file, and a finished lap is added to laps.
 */
public final class Handlers implements FitVisitor {
    public static final short MESG_LAP = 19;
    public static final short MESG_RECORD = 20;

    public final StringBuilder message;
    public final RecordState state;
    public final StringMap lapDecoders;
    public final StringMap recordDecoders;
    public final ArrayList laps;
    public final PolylineOptions polyline;
    public final GraphPlaceholder info;
    public final AdaptiveSampler altitudeSampler;
    public final FloatConsumer altitudeSink;
    public final AdaptiveSampler speedSampler;
    public final FloatConsumer speedSeries;
    public final AdaptiveSampler heartRateSampler;
    public final FloatConsumer heartRateSink;
    public final AdaptiveSampler cadenceSampler;
    public final FloatConsumer cadenceSink;
    public final AdaptiveSampler powerSampler;
    public final FloatConsumer powerSink;
    private boolean hasStart;

    public Handlers(StringBuilder message, RecordState state, StringMap lapDecoders, StringMap recordDecoders, ArrayList laps,
            PolylineOptions polyline, GraphPlaceholder info, AdaptiveSampler altitudeSampler, FloatConsumer altitudeSink,
            AdaptiveSampler speedSampler, FloatConsumer speedSeries, AdaptiveSampler heartRateSampler, FloatConsumer heartRateSink,
            AdaptiveSampler cadenceSampler, FloatConsumer cadenceSink, AdaptiveSampler powerSampler, FloatConsumer powerSink) {
        this.message = message;
        this.state = state;
        this.lapDecoders = lapDecoders;
        this.recordDecoders = recordDecoders;
        this.laps = laps;
        this.polyline = polyline;
        this.info = info;
        this.altitudeSampler = altitudeSampler;
        this.altitudeSink = altitudeSink;
        this.speedSampler = speedSampler;
        this.speedSeries = speedSeries;
        this.heartRateSampler = heartRateSampler;
        this.heartRateSink = heartRateSink;
        this.cadenceSampler = cadenceSampler;
        this.cadenceSink = cadenceSink;
        this.powerSampler = powerSampler;
        this.powerSink = powerSink;
    }

    @Override
    public void onMesgDefinition(FitDefinition definition) {
        // The decoders' text describes one message at a time.
        message.setLength(0);
    }

    /**
     * Reads one data record of definition.count bytes and returns the number of bytes read.
     */
    @Override
    public int decodeField(int localType, FitDefinition definition, BufferedInputStream input) throws IOException {
        byte[] data = new byte[definition.count];
        int read = 0;
        while (read < data.length) {
            int n = input.read(data, read, data.length - read);
            if (n < 0) {
                return read;
            }
            read += n;
        }
        StringMap decoders;
        if (definition.globalMesgNum == MESG_RECORD) {
            decoders = recordDecoders;
            // Positions missing from this record are not carried over from the last one.
            state.latitude = Double.NaN;
            state.longitude = Double.NaN;
        } else if (definition.globalMesgNum == MESG_LAP) {
            decoders = lapDecoders;
        } else {
            return read;
        }
        message.setLength(0);
        byte[] fields = definition.fieldDefs;
        int offset = 0;
        for (int i = 0; i < fields.length; i += 3) {
            int size = fields[i + 1] & 0xff;
            FieldDecoder decoder = (FieldDecoder) decoders.get(fields[i]);
            if (decoder != null) {
                decoder.decode(definition, fields[i], data, offset, size);
            }
            offset += size;
        }
        if (definition.globalMesgNum == MESG_RECORD) {
            addRecord();
        } else {
            addLap();
        }
        return read;
    }

    public void addRecord() {
        RecordState s = state;
        GraphPlaceholder info = this.info;
        if (!Double.isNaN(s.latitude) && !Double.isNaN(s.longitude) && (s.latitude != 0.0 || s.longitude != 0.0)) {
            polyline.add(new LatLng(s.latitude, s.longitude));
            if (!hasStart) {
                hasStart = true;
                info.startLat = (float) s.latitude;
                info.startLon = (float) s.longitude;
            }
            info.endLat = (float) s.latitude;
            info.endLon = (float) s.longitude;
            info.minLat = Math.min(info.minLat, (float) s.latitude);
            info.minLon = Math.min(info.minLon, (float) s.longitude);
            info.maxLat = Math.max(info.maxLat, (float) s.latitude);
            info.maxLon = Math.max(info.maxLon, (float) s.longitude);
        }
        if (s.altitude != 0.0f) {
            info.minAltitude = Math.min(info.minAltitude, s.altitude);
        }
        info.maxAltitude = Math.max(info.maxAltitude, s.altitude);
        info.maxSpeed = Math.max(info.maxSpeed, s.voltage);
        info.maxHeartRate = Math.max(info.maxHeartRate, s.heartRate);
        info.maxCadence = Math.max(info.maxCadence, s.cadence);
        info.maxPower = Math.max(info.maxPower, s.power);
        // A FIT record holds the distance ridden so far, which is the graphs' x axis.
        float distance = s.slope;
        altitudeSampler.sample(distance, s.altitude, altitudeSink);
        speedSampler.sample(distance, s.voltage, speedSeries);
        heartRateSampler.sample(distance, s.heartRate, heartRateSink);
        cadenceSampler.sample(distance, s.cadence, cadenceSink);
        powerSampler.sample(distance, s.power, powerSink);
        info.pointCount++;
    }

    /**
     * The lap's split time (endTime) and distance so far (speedMax) are sums over the laps, so the
     * next lap starts from them.
     */
    public void addLap() {
        Lap lap = state.lap;
        lap.lapNumber = laps.size() + 1;
        laps.add(lap);
        Lap next = new Lap();
        next.endTime = lap.endTime;
        next.speedMax = lap.speedMax;
        state.lap = next;
    }
}
