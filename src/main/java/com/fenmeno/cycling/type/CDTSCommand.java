/*
 * Holds one command: a type byte, a payload and ten numeric parameters of mixed widths. It can be
 * cloned and written to an Android Parcel, with the type first, then the payload, then param1 to
 * param10.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

public class CDTSCommand implements Cloneable, java.io.Serializable, android.os.Parcelable {
	
	public byte commandType;
	public byte[] payload;

	public short param1;
	public byte param2;
	public byte param3;
	public short param4;
	public short param5;
	public byte param6;
	public byte param7;
	public short param8;
	public int param9;
	public short param10;

	public CDTSCommand() {
		// A new command always starts with a 6-byte, all-zero payload.
		payload = new byte[6];
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy: the clone shares the payload array with the original.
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
		out.writeSerializable(commandType);
		// The payload is written as one length-prefixed byte array, so a payload that was replaced
		// with one of another length is still written whole.
		out.writeByteArray(payload);
		out.writeSerializable(param1);
		out.writeSerializable(param2);
		out.writeSerializable(param3);
		out.writeSerializable(param4);
		out.writeSerializable(param5);
		out.writeSerializable(param6);
		out.writeSerializable(param7);
		out.writeSerializable(param8);
		out.writeSerializable(param9);
		out.writeSerializable(param10);
	}
	
	public static final Parcelable.Creator<CDTSCommand> CREATOR = new ParcelCreator(11);

	// Leaves the payload unallocated.
	public CDTSCommand(int unused) {
	}

}
