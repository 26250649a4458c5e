package com.fenmeno.cycling.type;

import app.sensor.DeviceInfo;

/**
 * A paired device as the older pages pass it; data holds the address of the computer whose
 * stored settings the page reads.
 */
public class Device extends DeviceInfo {

	public String data;
}
