package app.sensor;

/**
 * What the cycling computer keeps for one sensor value between milestones; reset clears it for a
 * new recording.
 */
public abstract class SensorBuffer {

    public abstract void reset();
}
