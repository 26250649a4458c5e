package app.trip;

/**
 * Running bounds and maxima while a ride file is read for the map and the graphs
 * (TripUtil.loadRideData seeds them).
 */
public final class GraphPlaceholder {
    public float startLat;
    public float startLon;
    public float endLat;
    public float endLon;
    public float minLat;
    public float minLon;
    public float maxLat;
    public float maxLon;
    public float minAltitude;
    public float maxAltitude;
    public float maxSpeed;
    public float maxHeartRate;
    public float maxCadence;
    public float maxPower;
    public int pointCount;
    public int lastGearFront;
    public int lastGearRear;
}
