package app.sensor;

/**
 * One sensor channel of the cycling computer's display (speed, cadence, heart rate, power): its
 * current, average and maximum values and its flags.
 */
public final class SensorChannel {
    /** Set when the channel is enabled on the computer. */
    public boolean enabled;
    /** Set when the values are shown marked (too few samples). */
    public boolean highlighted;
    /** Set while the sensor of the channel is connected. */
    public boolean connected;
    public float current;
    public float average;
    public float maximum;

    /** Zeroes the values, for a new recording. */
    public final void reset() {
        this.current = 0.0F;
        this.average = 0.0F;
        this.maximum = 0.0F;
        this.highlighted = false;
    }
}
