package app.trip2;

/**
 * Marks the controllers that write settings and mail accounts back (DeviceController,
 * DeviceSettingsManager).
 */
public interface SettingsWriter
{
}
