/*
 * Holds a label and an array of sensor names, which can be cloned and written to an Android
 * Parcel.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

public class CCSensorSet implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public String label;
	public String[] sensorNames;

	/**
	 * Shallow copy: the clone shares the same sensorNames array.
	 */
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
		out.writeSerializable(label);
		// Names are written one after another with no count first, and a null sensorNames throws
		// NullPointerException here.
		for (String str : sensorNames) {
			out.writeSerializable(str);
		}
	}
	
	public static final Parcelable.Creator<CCSensorSet> CREATOR = new ParcelCreator(10);

}
