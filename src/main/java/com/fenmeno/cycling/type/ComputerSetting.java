package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * The bicycle computer's setting record: a 16-bit flag word that tells which fields are present,
 * a mode byte and the optional fields (date, time, options, odometers, trip, height, weight,
 * target). The layers of the app name the same wire fields differently: apiFlags/flags/a,
 * mode/systemFlags/flagSet, option0/value0100/bit8Value/setting100,
 * option1/value0200/bit9Value/setting200, option2/value0400/bit10Value/setting400,
 * kilometer/odometerKm/bit11Value/setting800, mile/odometerMile/bit12Value/setting1000,
 * trip0..3/value0008First..Fourth/bit3Value1..4/setting8First..Fourth,
 * height/value2000/bit13Value/setting2000, weight/value4000,
 * target/value8000/bit15Value/setting8000/t.
 */
public class ComputerSetting implements Cloneable, java.io.Serializable, android.os.Parcelable {

	// as the setting characteristic carries them (SettingCodec)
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

	// the same record as the older device layer names it (CCHelper, CC_CommonHandler)
	public int flags;
	public byte systemFlags;
	public byte flagSet;
	public byte value0100;
	public byte value0200;
	public byte value0400;
	public long odometerKm;
	public long odometerMile;
	public byte value0008First;
	public byte value0008Second;
	public byte value0008Third;
	public byte value0008Fourth;
	public int value2000;
	public byte value4000;
	public int value8000;
	public byte bit8Value;
	public byte bit9Value;
	public byte bit10Value;
	public long bit11Value;
	public long bit12Value;
	public byte bit3Value1;
	public byte bit3Value2;
	public byte bit3Value3;
	public byte bit3Value4;
	public int bit13Value;
	public int bit15Value;

	// and as ComputerManager copies it
	public byte setting100;
	public byte setting200;
	public byte setting400;
	public long setting800;
	public long setting1000;
	public byte setting8First;
	public byte setting8Second;
	public byte setting8Third;
	public byte setting8Fourth;
	public int setting2000;
	public int setting8000;

	public int a;
	public int b;
	public int i;
	public byte k;
	public long l;
	public long m;
	public int t;

	// values the screens and the settings store keep with the record
	public int changeMask;
	public int features;
	public int option;
	public int unitFlags;
	public byte displayUnit;
	public byte displayLow;
	public byte displayHigh;
	public byte displayItem;
	public byte displayFlags;
	public byte upperItem;
	public byte middleItem;
	public byte lowerItem;
	public byte layout;
	public int visibleFields;
	public byte options;
	public byte clockMode;
	public byte unitMode;
	public int avrPowerTime;
	public int customAvrPowerTime;
	public int ftpValue;
	public long odometer;
	public long odometerMiles;
	public byte lightingTime;
	public byte nightStartHour;
	public byte nightStartMinute;
	public byte nightEndHour;
	public byte nightEndMinute;
	public byte nightModeStartHour;
	public byte nightModeStartMinute;
	public byte nightModeEndHour;
	public byte nightModeEndMinute;
	public byte nightModeLightingTime;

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
