package com.fenmeno.cycling.misc;

import com.fenmeno.cycling.type.Lap;

import java.util.ArrayList;

/**
 * Finds the lap that ends within a stretch of a track, so that the point where it ends can be
 * marked while the track is read in order.
 */
public class LapLabeler {

	private final ArrayList<Lap> laps;

	public LapLabeler(ArrayList<Lap> laps) {
		this.laps = laps;
	}

	/**
	 * The first lap whose total distance at its end lies after from and at most at to, or null
	 * when none does (or there are no laps).
	 */
	public Lap findLap(float from, float to) {
		if (laps == null) {
			return null;
		}
		for (Lap lap : laps) {
			if (lap.totalDistance > from && lap.totalDistance <= to) {
				return lap;
			}
		}
		return null;
	}
}
