/*
 * Mutable altitude box; writers lock on the instance before setting it.
 */
package app.broadcast;

public final class AltitudeHolder {
    public float altitude;
}
