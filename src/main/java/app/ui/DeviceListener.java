/*
 * Callback interface for device selection, connection, stop and per-device state changes.
 */
package app.ui;

public interface DeviceListener {
    void onSelected(String name);

    void onConnect();

    void onStop();

    void onDeviceState(String name, boolean state);
}
