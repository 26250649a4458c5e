/*
 * Holds one lap in two field sets: one with indexes, start and end times, speeds, distances and
 * positions, the other with number, source, times, distances, calories and average and maximum
 * Values. clone gives each copy its own positions, and writeToParcel writes the primitives, each
 * position as five components, and the two Values objects as serialized wholes.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

import app.sensor.Coordinates;

public class Lap implements Cloneable, java.io.Serializable, android.os.Parcelable {
	
	public int startIndex;

	public int lapNumber;
	public int lapType;
	
	public long startTime;
	public long endTime;
	
	public float speedAverage;
	public float speedMax;
	
	public double distanceStart;
	public double distanceEnd;
	
	/**
	 * Both positions are allocated by the default constructor. The Lap(int) constructor leaves
	 * them null, and clone or writeToParcel then throw NullPointerException until they are set.
	 */
	public Coordinates startPosition;
	public Coordinates endPosition;
	
	public long elapsedTime;
	/** The time of the track point where the lap ends, as the converters find it. */
	public long time;

	// The lap as the older pages and converters keep it: its number and source (0 button, 1 GPS,
	// 2 distance, 3 time), times, distances and the average and maximum values.
	public int number;
	public int source;
	public long lapTime;
	public long splitTime;
	public float distance;
	public float totalDistance;
	public float calories;
	/**
	 * clone does not copy these, so a cloned lap shares its average and maximum objects with the
	 * original.
	 */
	public Values average = new Values();
	public Values maximum = new Values();

	/**
	 * Must stay Serializable because writeToParcel writes it through writeSerializable as one
	 * object.
	 */
	public static class Values implements java.io.Serializable {
		public float speed;
		public float heartRate;
		public float cadence;
		public float power;
		public float altitude;
		public float slope;
	}

	public Lap() {
		startPosition = new Coordinates();
		endPosition = new Coordinates();
	}

	@Override
	public Lap clone() {
		try {
			// super.clone copies fields by value. Only the two positions are then replaced with
			// their own clones, leaving average and maximum shared.
			Lap t = (Lap) super.clone();
			t.startPosition = this.startPosition.clone();
			t.endPosition = this.endPosition.clone();
			return t;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	// Parcelable //
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// The order runs over the first field set, the ten position components, elapsedTime and
		// time, and then the second field set. A reader must follow the same order.
		out.writeSerializable(startIndex);
		out.writeSerializable(lapNumber);
		out.writeSerializable(lapType);
		out.writeSerializable(startTime);
		out.writeSerializable(endTime);
		out.writeSerializable(speedAverage);
		out.writeSerializable(speedMax);
		out.writeSerializable(distanceStart);
		out.writeSerializable(distanceEnd);
		// Positions are written component by component, coordA through coordE, not as whole
		// objects.
		out.writeSerializable(startPosition.coordA);
		out.writeSerializable(startPosition.coordB);
		out.writeSerializable(startPosition.coordC);
		out.writeSerializable(startPosition.coordD);
		out.writeSerializable(startPosition.coordE);
		out.writeSerializable(endPosition.coordA);
		out.writeSerializable(endPosition.coordB);
		out.writeSerializable(endPosition.coordC);
		out.writeSerializable(endPosition.coordD);
		out.writeSerializable(endPosition.coordE);
		out.writeSerializable(elapsedTime);
		out.writeSerializable(time);
		out.writeSerializable(number);
		out.writeSerializable(source);
		out.writeSerializable(lapTime);
		out.writeSerializable(splitTime);
		out.writeSerializable(distance);
		out.writeSerializable(totalDistance);
		out.writeSerializable(calories);
		// Written last and as whole serialized objects, so any field added to Values changes what
		// is written here.
		out.writeSerializable(average);
		out.writeSerializable(maximum);
	}
	
	public static final Parcelable.Creator<Lap> CREATOR = new ParcelCreator(24);

	// Leaves the positions unallocated.
	public Lap(int unused) {
	}

}
