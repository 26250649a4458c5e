package app.trip;

import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;
import app.record.RecordReader;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Where TripUtil.computeRideStats puts each record of a track file: the map line, the bounds, the
 * sampled graph series, the gear changes and, when recorder is set, a copy of the record.
 */
public final class LoggerServiceProxy {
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
    public final RecordReader recorder;
    public final short gearSentinel;
    public final ArrayList gears;

    public LoggerServiceProxy(PolylineOptions polyline, GraphPlaceholder info, AdaptiveSampler altitudeSampler, FloatConsumer altitudeSink,
            AdaptiveSampler speedSampler, FloatConsumer speedSeries, AdaptiveSampler heartRateSampler, FloatConsumer heartRateSink,
            AdaptiveSampler cadenceSampler, FloatConsumer cadenceSink, AdaptiveSampler powerSampler, FloatConsumer powerSink,
            RecordReader recorder, short gearSentinel, ArrayList gears) {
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
        this.recorder = recorder;
        this.gearSentinel = gearSentinel;
        this.gears = gears;
    }
}
