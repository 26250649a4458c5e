package app.trip;

/** A key with its text value, as kept by app.ble.ValueStore. */
public final class KeyValue {
    public String key;
    public String value;
}
