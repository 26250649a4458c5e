package app.sensor;

/**
 * One of GattManager's sensor slots: the address of the device assigned to it, or null when the
 * slot is free.
 */
public final class SensorSlot {
    public final int kind;
    public String address;

    public SensorSlot(int kind) {
        this.kind = kind;
    }
}
