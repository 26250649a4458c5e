package com.fenmeno.cycling.type;

/**
 * The elapsed time and distance of a trip, as a trip file holds them.
 */
public class TimeAndDistance implements java.io.Serializable {

	public long time;
	public float distance;
}
