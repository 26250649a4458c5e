/*
 * Three states, declared as None, PullUp and Release.
 */
package app.ui;

public enum PullState {
    None,
    PullUp,
    Release
}
