package com.fenmeno.cycling.type;

import app.sensor.ParcelCreator;

import android.os.Parcelable;

/**
 * Target altitude setting: the altitude the computer counts down to.
 */
public class TargetAltitude implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int altitude;
	public boolean enabled;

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
		out.writeSerializable(altitude);
	}

	public static final Parcelable.Creator<TargetAltitude> CREATOR = new ParcelCreator(5);

}
