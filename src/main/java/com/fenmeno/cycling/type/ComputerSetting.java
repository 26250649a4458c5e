package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * The bicycle computer's setting record: a 16-bit flag word (apiFlags) that tells which fields
 * are present, a mode byte and the optional fields (date, time, options, odometers, trip, height,
 * weight, target), in the order the setting characteristic carries them (SettingCodec), plus the
 * values the settings pages keep with it.
 */
public class ComputerSetting implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int apiFlags;
	public byte mode;
	public byte year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;
	public byte option0;
	public byte option1;
	public byte option2;
	public long kilometer;
	public long mile;
	public byte trip0;
	public byte trip1;
	public byte trip2;
	public byte trip3;
	public int height;
	public byte weight;
	public int target;

	// values the screens and the settings store keep with the record
	/** Display options of the settings pages (bit 2: 12-hour clock, averages). */
	public int flags;
	public byte displayUnit;
	public byte upperItem;
	public byte middleItem;
	public byte lowerItem;
	public byte clockMode;
	public byte unitMode;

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
		out.writeSerializable(apiFlags);
		out.writeSerializable(mode);
		out.writeSerializable(year);
		out.writeSerializable(month);
		out.writeSerializable(day);
		out.writeSerializable(hour);
		out.writeSerializable(minute);
		out.writeSerializable(second);
		out.writeSerializable(option0);
		out.writeSerializable(option1);
		out.writeSerializable(option2);
		out.writeSerializable(kilometer);
		out.writeSerializable(mile);
		out.writeSerializable(trip0);
		out.writeSerializable(trip1);
		out.writeSerializable(trip2);
		out.writeSerializable(trip3);
		out.writeSerializable(height);
		out.writeSerializable(weight);
		out.writeSerializable(target);
	}

	public static final Parcelable.Creator<ComputerSetting> CREATOR = new ParcelCreator(14);

}
