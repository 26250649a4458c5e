package app.trip;

import app.calendar.DateViewFactory;
import app.core2.FloatConsumer;

/**
 * Adds each sampled value of one graph (kind 0 altitude, 1 heart rate, 2 cadence, 3 power) to its
 * block-averaged series.
 */
public final class ScaledFloatSink implements FloatConsumer {
    public final DateViewFactory series;
    public final int kind;

    public ScaledFloatSink(DateViewFactory series, int kind) {
        this.series = series;
        this.kind = kind;
    }

    @Override
    public void onSample(float sample) {
        series.addSample(sample);
    }
}
