package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * A notice from the app's server: its date, title and text.
 */
public class Notice implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public long date;
	public String title;
	public String body;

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
		out.writeSerializable(date);
		out.writeSerializable(title);
		out.writeSerializable(body);
	}

	public static final Parcelable.Creator<Notice> CREATOR = new ParcelCreator(28);

}
