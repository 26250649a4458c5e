package app.broadcast;

/**
 * Heart rate state slot of the device table; the table only holds it.
 */
public final class HeartRateState {
}
