package app.ui;

/**
 * Two lap modes, Trip and Activity, carrying no extra state.
 */
public enum LapMode {
    Trip,
    Activity;
}
