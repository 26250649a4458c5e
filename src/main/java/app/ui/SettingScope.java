/*
 * Enumerates two setting scope constants; declaration order fixes their ordinals.
 */
package app.ui;

public enum SettingScope {
    Device, QuickSetting
}
