package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * One FIT file on the computer: its index, dates and sizes.
 */
public class FitInformation implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public String id;
	public short index;
	public int tripId;
	public long dateTime;
	public long timestamp;
	public int ascent;
	public int duration;
	public int fileSize;
	public int receivedSize;
	public long startTime;
	public int tripNumber;
	public int dateNumber;
	public int size;
	public int position;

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
		out.writeSerializable(dateTime);
		out.writeSerializable(startTime);
		out.writeSerializable(index);
		out.writeSerializable(fileSize);
		out.writeSerializable(receivedSize);
	}

	public static final Parcelable.Creator<FitInformation> CREATOR = new ParcelCreator(21);

}
