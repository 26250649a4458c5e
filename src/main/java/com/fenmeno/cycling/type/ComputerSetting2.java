/*
 * Holds a device settings record: a short, runs of bytes and ints, and four Bounds groups of four
 * components each. writeToParcel and the Parcel constructor move 41 values in the same sequence.
 * The sequence is 3 leading values, 20 bytes and ints, 12 components of X, Y and Z, 2 more bytes
 * and the 4 components of C. Reading and writing must change together, since every value is
 * positional and typed.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

import app.broadcast.AndroidCompatHelper;

import app.sensor.Bounds;

public class ComputerSetting2 implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public short shortSetting;
	public byte byteSetting1;
	public byte byteSetting2;
	public int intSetting1;
	public int intSetting2;
	public int intSetting3;
	public int intSetting4;
	public int intSetting5;
	public byte byteSetting3;
	public byte byteSetting4;
	public int intSetting6;
	public int intSetting7;
	public int intSetting8;
	public int intSetting9;
	public int intSetting10;
	public int intSetting11;
	public int intSetting12;
	public byte byteSetting5;
	public byte byteSetting6;
	public byte byteSetting7;
	public byte byteSetting8;
	public byte byteSetting9;
	public byte byteSetting10;
	/**
	 * The Bounds groups are final and created with the object, so the Parcel constructor fills
	 * their components in place and never replaces them.
	 */
	public final Bounds settingsGroupX = new Bounds();
	public final Bounds settingsGroupY = new Bounds();
	public final Bounds settingsGroupZ = new Bounds();
	public byte byteSetting11;
	public byte byteSetting12;
	/**
	 * settingsGroupC is kept apart from X, Y and Z in the stream, coming after byteSetting11 and
	 * byteSetting12.
	 */
	public final Bounds settingsGroupC = new Bounds();

	@Override
	public Object clone() {
		try {
			// Shallow copy: the clone shares the four final Bounds objects, so editing a clone's
			// bounds edits the original's.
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
		// Values are boxed one by one. The count is 3 + 20 + 12 + 2 + 4 = 41, which must equal the
		// number of reads in the Parcel constructor.
		out.writeSerializable(shortSetting);
		out.writeSerializable(byteSetting1);
		out.writeSerializable(byteSetting2);

		out.writeSerializable(intSetting1);
		out.writeSerializable(intSetting2);
		out.writeSerializable(intSetting3);
		out.writeSerializable(intSetting4);
		out.writeSerializable(intSetting5);
		out.writeSerializable(byteSetting3);
		out.writeSerializable(byteSetting4);
		out.writeSerializable(intSetting6);
		out.writeSerializable(intSetting7);
		out.writeSerializable(intSetting8);
		out.writeSerializable(intSetting9);
		out.writeSerializable(intSetting10);
		out.writeSerializable(intSetting11);
		out.writeSerializable(intSetting12);
		out.writeSerializable(byteSetting5);
		out.writeSerializable(byteSetting6);
		out.writeSerializable(byteSetting7);
		out.writeSerializable(byteSetting8);
		out.writeSerializable(byteSetting9);
		out.writeSerializable(byteSetting10);

		// Each group is written as left, top, right, bottom, in the order X, Y, Z.
		out.writeSerializable(settingsGroupX.left);
		out.writeSerializable(settingsGroupX.top);
		out.writeSerializable(settingsGroupX.right);
		out.writeSerializable(settingsGroupX.bottom);
		out.writeSerializable(settingsGroupY.left);
		out.writeSerializable(settingsGroupY.top);
		out.writeSerializable(settingsGroupY.right);
		out.writeSerializable(settingsGroupY.bottom);
		out.writeSerializable(settingsGroupZ.left);
		out.writeSerializable(settingsGroupZ.top);
		out.writeSerializable(settingsGroupZ.right);
		out.writeSerializable(settingsGroupZ.bottom);

		// These two bytes sit between the Z and C groups, and the reader expects them exactly
		// there.
		out.writeSerializable(byteSetting11);
		out.writeSerializable(byteSetting12);

		// C closes the stream with the same left, top, right, bottom order.
		out.writeSerializable(settingsGroupC.left);
		out.writeSerializable(settingsGroupC.top);
		out.writeSerializable(settingsGroupC.right);
		out.writeSerializable(settingsGroupC.bottom);
	}
	
	public static final Parcelable.Creator<ComputerSetting2> CREATOR = new ParcelCreator(15);

	/**
	 * Leaves every number at zero and every Bounds as freshly constructed.
	 */
	public ComputerSetting2() {
	}

	public ComputerSetting2(android.os.Parcel in) {
		// Each read passes the expected boxed class to AndroidCompatHelper.readSerializableCompat.
		// The result is cast and unboxed, so a null or an unexpected type throws at that field.
		shortSetting = (Short) AndroidCompatHelper.readSerializableCompat(in, Short.class);
		byteSetting1 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting2 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);

		// Reads from here on follow writeToParcel one to one; inserting a field in one method
		// alone shifts every later value.
		intSetting1 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting2 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting3 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting4 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting5 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		byteSetting3 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting4 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		intSetting6 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting7 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting8 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting9 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting10 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting11 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		intSetting12 = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		byteSetting5 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting6 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting7 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting8 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting9 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting10 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);

		// Components are assigned into the existing Bounds objects, in the same group and
		// component order they were written.
		settingsGroupX.left = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupX.top = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupX.right = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupX.bottom = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupY.left = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupY.top = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupY.right = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupY.bottom = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupZ.left = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupZ.top = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupZ.right = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupZ.bottom = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);

		// Read after all twelve X, Y and Z components, as they were written.
		byteSetting11 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);
		byteSetting12 = (Byte) AndroidCompatHelper.readSerializableCompat(in, Byte.class);

		// The last four values; anything still left in the Parcel belongs to whatever was written
		// after this object.
		settingsGroupC.left = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupC.top = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupC.right = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
		settingsGroupC.bottom = (Integer) AndroidCompatHelper.readSerializableCompat(in, Integer.class);
	}

}
