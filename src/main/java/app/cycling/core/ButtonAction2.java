/*
 * Button events that a display state receives through onButton.
 */
package app.cycling.core;

public enum ButtonAction2 {
    Click,
    Pressed1Sec,
    Pressed3Sec,
    Release
}
