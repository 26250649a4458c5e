package com.fenmeno.cycling.type;

/**
 * The values of a trip at one moment that the milestone broadcast carries to the trip pages: the
 * distance and position, the time and calories, and the lap's averages and maxima. The service
 * sends it as an app.sensor.Milestone, which adds the rest.
 */
public class Milestone implements java.io.Serializable {

	public long time;
	public float distance;
	public double latitude;
	public double longitude;
	public int calories;
	public float averageSpeed;
	public float maxSpeed;
	public int averageCadence;
	public int maxCadence;
	public int averageHeartRate;
	public int maxHeartRate;
	public int averagePower;
	public int maxPower;
	public float averageAltitude;
	public float maxAltitude;
}
