package app.broadcast;

/**
 * Speed and distance from GPS fixes, in m/s and metres. distance is the running trip distance and
 * totalDistance keeps counting across trips.
 */
public final class DeviceContentView {
    public float speed;
    public float distance;
    public float totalDistance;
}
