package app.ble;

/** An address with a time value. */
public final class TimedAddress {
    public String address;
    /**
     * Time value paired with the address. Its unit is not fixed here.
     */
    public long timestamp;
}
