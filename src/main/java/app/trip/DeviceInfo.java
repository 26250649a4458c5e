/*
 * Holds a device's name together with its SensorBlock descriptor.
 */
package app.trip;

import app.sensor.SensorBlock;

public final class DeviceInfo {
	public String name;
	public SensorBlock descriptor;
}
