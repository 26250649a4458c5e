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

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Marks with the same name are equal, so the auto-lap detector's set holds one "start", "goal"
	 * and "lap" mark, and adding a mark again replaces the old one.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof LocationMark && java.util.Objects.equals(name, ((LocationMark) o).name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(name);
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
