/*
 * Enum of two settings categories: Device and QuickSetting.
 */
package app.ui;

public enum SettingsCategory {
    Device,
    QuickSetting,
}
