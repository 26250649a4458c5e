/*
 * Enum with two constants, Device and QuickSetting, naming display modes.
 */
package app.ui;

public enum DisplayMode {
    Device,
    QuickSetting,
}
