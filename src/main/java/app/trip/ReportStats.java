package app.trip;

/**
 * Totals of one ride for the XML report that TripUtil.writeReport writes: counted from the records
 * by convertRideFile, then mostly replaced by the ride's appendix.
 */
public final class ReportStats {
    public String title;
    public long rideTime;
    public long startTime;
    public long endTime;
    public float distance;
    public float distanceBase;
    public float calorie;
    public double ascent;
    public float averageSpeed;
    public float maxSpeed;
    public float averageCadence;
    public float maxCadence;
    public float averageHeartRate;
    public float maxHeartRate;
    public float averagePower;
    public float maxPower;
    public float averageIncline;
    public float maxIncline;
    public int recordCount;
    public int sampleCount;
    public int sampleInterval;
    public int chainring;
    public int sprocket;
    public int gearShiftCount;
    public int mostUsedFront;
    public int mostUsedRear;
}
