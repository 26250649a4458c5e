package com.fenmeno.cycling.debug.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Seven raw bytes that the debug page sends to an SC100B computer.
 */
public class SC100BDebug implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public byte data0;
	public byte data1;
	public byte data2;
	public byte data3;
	public byte data4;
	public byte data5;
	public byte data6;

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
		out.writeSerializable(data0);
		out.writeSerializable(data1);
		out.writeSerializable(data2);
		out.writeSerializable(data3);
		out.writeSerializable(data4);
		out.writeSerializable(data5);
		out.writeSerializable(data6);
	}

	public static final Parcelable.Creator<SC100BDebug> CREATOR = new ParcelCreator(4);

}
