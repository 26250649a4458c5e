package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * One downloadable file (firmware): where it is fetched from and where it is kept.
 */
public class DownloadItem implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public String source;
	public String destination;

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
		out.writeSerializable(source);
		out.writeSerializable(destination);
	}

	public static final Parcelable.Creator<DownloadItem> CREATOR = new ParcelCreator(18);

}
