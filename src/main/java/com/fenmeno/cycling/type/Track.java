package com.fenmeno.cycling.type;

/**
 * One point of a track file as the converters read it: time, position, elevation, the distance
 * since the previous point, and the sensor values.
 */
public class Track {

	public long time;
	public double latitude;
	public double longitude;
	/** Altitude in metres; elevation is the same value under the name the GPX writer uses. */
	public double altitude;
	public double elevation;
	public float distance;
	public float speed;
	public int cadence;
	public int heartRate;
	public int power;
	public int slope;
	public byte frontGear;
	public byte rearGear;
	public int calorie;
	public float accuracy;
}
