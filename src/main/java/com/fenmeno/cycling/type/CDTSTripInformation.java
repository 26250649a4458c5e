/*
 * Holds one trip's summary: a status, two flags, three byte blocks and numeric totals. It can be
 * cloned and written to an Android Parcel in a fixed field order.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

public class CDTSTripInformation implements Cloneable, java.io.Serializable, android.os.Parcelable {
	
	public short tripStatus;

	public byte tripFlag1;
	public byte tripFlag2;
	public byte[] tripHeader;
	public byte[] tripData;

	public int distance;
	public int time;
	public int averageSpeed;
	public int maxSpeed;
	public short shortValue1;
	public short shortValue2;
	public short shortValue3;
	public byte[] tripExtra;

	public int calories;
	public int ascent;

	public CDTSTripInformation() {
		// The default constructor sizes the blocks at 8, 8 and 16 bytes.
		tripHeader = new byte[8];
		tripData = new byte[8];
		tripExtra = new byte[16];
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy: the clone shares tripHeader, tripData and tripExtra with the original.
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
		// The order is status, flags, header, data, the four ints, the three shorts, tripExtra,
		// calories and ascent; each byte block carries its own length.
		out.writeSerializable(tripStatus);
		out.writeSerializable(tripFlag1);
		out.writeSerializable(tripFlag2);
		// A null block is written as a null array rather than throwing, but a reader expecting
		// fixed sizes would then mismatch.
		out.writeByteArray(tripHeader);
		out.writeByteArray(tripData);
		out.writeSerializable(distance);
		out.writeSerializable(time);
		out.writeSerializable(averageSpeed);
		out.writeSerializable(maxSpeed);
		out.writeSerializable(shortValue1);
		out.writeSerializable(shortValue2);
		out.writeSerializable(shortValue3);
		out.writeByteArray(tripExtra);
		out.writeSerializable(calories);
		out.writeSerializable(ascent);
	}
	
	public static final Parcelable.Creator<CDTSTripInformation> CREATOR = new ParcelCreator(13);

	// Leaves the byte arrays unallocated.
	public CDTSTripInformation(int unused) {
	}

}
