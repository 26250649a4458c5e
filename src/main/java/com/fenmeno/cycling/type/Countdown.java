package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Countdown setting: the distance, time, altitude or calories left to go.
 */
public class Countdown implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int distance;
	public int time;
	public int extra;
	public boolean enabled;
	public int mode;
	public int altitude;
	public boolean available;
	public int type;
	public int a;
	public int b;
	public int c;
	public int d;
	public int calories;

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
		out.writeSerializable(altitude);
	}

	public static final Parcelable.Creator<Countdown> CREATOR = new ParcelCreator(16);

}
