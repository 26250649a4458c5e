/*
 * Holds one response record of bytes, ints, shorts and three fixed byte arrays. writeToParcel and
 * the Parcel constructor move the fields in the same order, which differs from the declaration
 * order. A reader must therefore follow writeToParcel's sequence, not the field list.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

public class CDTSResponse implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public byte statusCode;
	public byte flag1;
	public byte flag2;
	/**
	 * The arrays are final with fixed lengths 6, 11 and 6, so reading from a Parcel fills them in
	 * place rather than replacing them.
	 */
	public final byte[] trailerBytes = new byte[6];
	public final byte[] extraBytes = new byte[11];

	public byte responseFlags;
	public byte responseMode;
	public final byte[] reservedHeader = new byte[6];
	public int value1;
	public int value2;
	public short value3;
	public byte flag3;
	public int value4;
	public int value5;
	public short shortValue1;
	public short shortValue2;
	public short shortValue3;

	@Override
	public Object clone() {
		try {
			// Shallow copy: because the arrays are final and shared, writing into a clone's
			// trailerBytes, extraBytes or reservedHeader also changes the original.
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
		// Order: status, flags, mode, header, then the values and flags interleaved, ending with
		// trailerBytes and extraBytes. Any change here must be mirrored in the Parcel constructor.
		out.writeSerializable(statusCode);
		out.writeSerializable(responseFlags);
		out.writeSerializable(responseMode);
		out.writeByteArray(reservedHeader);
		out.writeSerializable(value1);
		out.writeSerializable(value2);
		out.writeSerializable(value3);
		out.writeSerializable(flag1);
		out.writeSerializable(value4);
		out.writeSerializable(flag2);
		out.writeSerializable(value5);
		out.writeSerializable(shortValue1);
		out.writeSerializable(shortValue2);
		out.writeSerializable(shortValue3);
		out.writeSerializable(flag3);
		out.writeByteArray(trailerBytes);
		out.writeByteArray(extraBytes);
	}

	public static final Parcelable.Creator<CDTSResponse> CREATOR = new ParcelCreator(12);

	public CDTSResponse() {
	}

	public CDTSResponse(android.os.Parcel in) {
		// Each read is cast to its boxed type and unboxed, so a null or a mismatched type from the
		// Parcel throws.
		statusCode = (Byte) in.readSerializable();
		responseFlags = (Byte) in.readSerializable();
		responseMode = (Byte) in.readSerializable();
		// Reads into the existing 6-byte array; Parcel.readByteArray throws if the stored length
		// differs from the array's.
		in.readByteArray(reservedHeader);
		value1 = (Integer) in.readSerializable();
		value2 = (Integer) in.readSerializable();
		value3 = (Short) in.readSerializable();
		flag1 = (Byte) in.readSerializable();
		value4 = (Integer) in.readSerializable();
		flag2 = (Byte) in.readSerializable();
		value5 = (Integer) in.readSerializable();
		shortValue1 = (Short) in.readSerializable();
		shortValue2 = (Short) in.readSerializable();
		shortValue3 = (Short) in.readSerializable();
		flag3 = (Byte) in.readSerializable();
		in.readByteArray(trailerBytes);
		in.readByteArray(extraBytes);
	}

}
