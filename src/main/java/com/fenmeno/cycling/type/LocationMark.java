package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * A marked place on a route: its name, position and altitude.
 */
public class LocationMark implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public double latitude;
	public double longitude;
	public float altitude;
	public String name;
	public int type;
	public int radius;
	public int kind;
	public String label;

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
		out.writeSerializable(name);
		out.writeSerializable(latitude);
		out.writeSerializable(longitude);
		out.writeSerializable(altitude);
	}

	public static final Parcelable.Creator<LocationMark> CREATOR = new ParcelCreator(26);

}
