package app.sensor;

/**
 * One of the four sensor values of a milestone as the computer shows it: whether the device
 * supports and enables it, whether too few samples were taken, and its current, average and
 * maximum value.
 */
public final class MilestoneState extends SensorBuffer {

    public boolean supported;
    public boolean enabled;
    public boolean belowLimit;
    public float primaryValue;
    public float secondaryValue;
    public float tertiaryValue;
    /** Set while the sensor is connected to the computer. */
    public boolean connected;

    /** Clears the values; supported and enabled stay as the device gave them. */
    @Override
    public void reset() {
        this.belowLimit = false;
        this.primaryValue = 0.0F;
        this.secondaryValue = 0.0F;
        this.tertiaryValue = 0.0F;
    }
}
