package com.fenmeno.cycling.type;

import app.sensor.ParcelCreator;

import android.os.Parcelable;

/**
 * Packs a measured value into a small integer range: factor and offset, the unit, and the range
 * limits.
 */
public class ParcelableUnitPacker implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int packMin;
	public int packRange;
	public int packOutOfRange;
	public int packNaN;
	public int packSize;
	public float factor;
	public int unitType;
	public float offset;
	public float minValue;
	public float maxValue;
	public int unit;
	public int count;
	public int sum;
	public int last;
	public int index;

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
		out.writeSerializable(factor);
		out.writeSerializable(unitType);
		out.writeSerializable(offset);
		out.writeSerializable(minValue);
		out.writeSerializable(maxValue);
	}

	public static final Parcelable.Creator<ParcelableUnitPacker> CREATOR = new ParcelCreator(2);

}
