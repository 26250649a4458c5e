package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Auto-lap setting: a lap by distance, by time or at a place.
 */
public class AutoLap implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int time;
	public int distance;
	public boolean enabled;
	public int mode;
	public double latitude;
	public double longitude;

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
		out.writeSerializable(enabled);
		out.writeSerializable(mode);
		out.writeSerializable(distance);
		out.writeSerializable(time);
		out.writeSerializable(latitude);
		out.writeSerializable(longitude);
	}

	public static final Parcelable.Creator<AutoLap> CREATOR = new ParcelCreator(8);

}
