package app.cycling.core;

/**
 * The buttons that are passed to StopwatchState.onButton.
 */
public enum ButtonAction {
    Mode,
    Reset,
    Pause,
    Lap;
}
