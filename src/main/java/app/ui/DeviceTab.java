/*
 * Enum with two constants naming the device tabs, Device and QuickSetting.
 */
package app.ui;

public enum DeviceTab {
    Device,
    QuickSetting
}
