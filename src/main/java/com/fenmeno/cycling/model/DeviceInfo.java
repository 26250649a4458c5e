package com.fenmeno.cycling.model;

import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.Waypoints;

import app.ble.SensorStore2;
import app.trip2.DeviceSettings;

/**
 * The stored settings of one paired computer, looked up by its address. The older views reach
 * app.trip2.DeviceSettings through this.
 */
public class DeviceInfo {

	public final String address;
	private final DeviceSettings settings;

	public DeviceInfo(String address) {
		this.address = address;
		this.settings = new DeviceSettings(address, 0);
	}

	public static Waypoints loadWaypoints() {
		return DeviceSettings.buildWaypoints();
	}

	public ComputerSetting2 getComputerSetting() {
		return settings.buildComputerSetting2();
	}

	/** The computer's id bits (DeviceKeys.ComputerId), as its CEDS characteristics gave them. */
	public int getComputerId() {
		return SensorStore2.INSTANCE.getCedsCharacteristics(address);
	}

	public int getComputerType() {
		return settings.getDeviceType();
	}

	public int getFeatureFlags() {
		return (int) SensorStore2.INSTANCE.getFeatures(address);
	}

	public boolean hasFeature(int mask) {
		return (getFeatureFlags() & mask) != 0;
	}
}
