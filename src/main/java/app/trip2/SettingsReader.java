package app.trip2;

/**
 * Marks the page controllers that read the computer's settings (TripManager, TripRepository,
 * DeviceController, DeviceSettingsManager); views keep them under this type.
 */
public interface SettingsReader
{
}
