package app.ble;

import android.bluetooth.BluetoothGatt;

/**
 * One tracked GATT link: the gatt, the controller made for its profile, and the sensor data
 * (name, channel flags, reconnect flag, side mode) recorded for it.
 */
public final class GattConnection {
    public BluetoothGatt gatt;
    public GattController controller;
    public String sensorName;
    public int flags;
    public boolean reconnect;
    public int mode;
    /** CEDS device flags read from the device; 0 until known. */
    public int pendingState;
    /** Set once service discovery was started for the link. */
    public boolean connected;
    /** Set while a connect is under way. */
    public boolean active;
    public boolean flag;
    public long connectTime;
    public int pendingCount;
    public boolean servicesReady;
    public boolean profileReported;
    public boolean descriptorDone;
    public boolean ignored;
    public boolean closeOnIdle;
    public long lastBatteryRead;
}
