package app.calendar;

/**
 * Totals of one trip that TripExporter gathers from the recorded samples or the trip summary and
 * writes into the FIT session message.
 */
public final class TripStats {
    public long elapsed;
    public float distance;
    /**
     * Sum of the sample distance deltas, compared with distance to pick the scale trend.
     */
    public float computedDistance;
    public int trend;
    public int sampleCount;
    public long startTime;
    public long endTime;
    public float speedAverage;
    public float speedMax;
    public float cadenceAverage;
    public float cadenceMax;
    public float heartRateAverage;
    public float heartRateMax;
    public float powerAverage;
    public float powerMax;
    public double ascent;
    public float descent;
    public double lastAltitude;
    public double maxAltitude;
    public double minAltitude;
    public int subType;
}
