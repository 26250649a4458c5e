package app.ble;

/**
 * A key whose validity ends at expiry, checked against the caller's clock.
 */
public final class ExpiringEntry {
	public String key;
	/** When this value expires */
	public long expiry;
}
