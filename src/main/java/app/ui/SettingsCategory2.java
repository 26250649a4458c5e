/*
 * An enum of two settings categories, General and QuickSetting.
 */
package app.ui;

public enum SettingsCategory2 {
    General,
    QuickSetting
}
