package app.ble;

/** Scan mode */
public enum ScanMode {
    /**
     * Connect and Find are the only two scan modes.
     */
    Connect,
    Find
}
