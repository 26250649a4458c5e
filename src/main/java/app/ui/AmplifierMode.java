/*
 * Enum of four amplifier modes: Normal plus PA400B Upper, Middle and Lower.
 */
package app.ui;

public enum AmplifierMode {
    Normal,
    PA400B_Upper,
    PA400B_Middle,
    PA400B_Lower,
}
