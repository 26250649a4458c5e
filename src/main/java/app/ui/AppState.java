/*
 * Two app states: in the foreground or in the background.
 */
package app.ui;

public enum AppState {
    Foreground,
    Background
}
