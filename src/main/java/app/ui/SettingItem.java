/*
 * Enumerates three setting item constants; declaration order fixes their ordinals.
 */
package app.ui;

public enum SettingItem {
    Altitude, AutoLapGps, Destination
}
