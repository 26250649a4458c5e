package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * A block of bytes with the address it belongs at.
 */
public class Binary implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int address;
	public byte[] data;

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
		out.writeSerializable(address);
		out.writeByteArray(data);
	}

	public static final Parcelable.Creator<Binary> CREATOR = new ParcelCreator(9);

}
