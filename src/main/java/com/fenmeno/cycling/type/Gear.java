package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * One gear change of a trip: where it happened and the front and rear gears.
 */
public class Gear implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public byte gearIndex;
	public float distance;
	public int frontGear;
	public int rearGear;
	public byte front;
	public byte rear;
	public int time;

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
		out.writeSerializable(front);
		out.writeSerializable(rear);
	}

	public static final Parcelable.Creator<Gear> CREATOR = new ParcelCreator(22);

}
