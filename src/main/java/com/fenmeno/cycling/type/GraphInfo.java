package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Statistics of a trip's graph: distance, altitude range, maxima and the graph's scale.
 */
public class GraphInfo implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int sampleCount;
	public float distance;
	public float minAltitude;
	public float maxAltitude;
	public float maxSpeed;
	public float maxHeartRate;
	public float maxCadence;
	public float maxPower;
	public int speed;
	public int heartRate;
	public int cadence;
	public int power;
	public float levelD;
	public float levelJ;
	public float levelG;
	public float offsetB;
	public float tempA;
	public float levelA;
	public int xAxisMax;

	@Override
	public Object clone() {
		try {
			return super.clone();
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
		out.writeSerializable(distance);
		out.writeSerializable(minAltitude);
		out.writeSerializable(maxAltitude);
		out.writeSerializable(maxSpeed);
		out.writeSerializable(maxHeartRate);
		out.writeSerializable(maxCadence);
		out.writeSerializable(maxPower);
		out.writeSerializable(levelA);
		out.writeSerializable(levelD);
		out.writeSerializable(levelG);
		out.writeSerializable(levelJ);
		out.writeSerializable(offsetB);
		out.writeSerializable(sampleCount);
	}

	public static final Parcelable.Creator<GraphInfo> CREATOR = new ParcelCreator(23);

}
