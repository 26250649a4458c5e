package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Setting record for an external display: a flag word telling which values follow (features), a
 * display flag word (options: bit 0 imperial units, countdown kind in bits 6-7, auto-lap kind in
 * bits 8-9, switches in bits 10-13), the option values, and the countdown and auto-lap values,
 * the imperial ones used when bit 0 of options is set.
 */
public class ExternalDisplaySetting implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public short features;
	public short options;
	public short value01;
	public short value02First;
	public short value02Second;
	public short value04First;
	public short value04Second;
	public short value08First;
	public short value08Second;
	public int countdownDistanceMetric;
	public int countdownDistanceImperial;
	public int countdownTime;
	public int countdownAltitudeMetric;
	public int countdownAltitudeImperial;
	public int autoLapDistanceMetric;
	public int autoLapDistanceImperial;
	public int autoLapTime;

	// values the screens keep with the record
	public short mode;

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
		out.writeSerializable(features);
		out.writeSerializable(options);
		out.writeSerializable(value01);
		out.writeSerializable(value02First);
		out.writeSerializable(value02Second);
		out.writeSerializable(value04First);
		out.writeSerializable(value04Second);
		out.writeSerializable(value08First);
		out.writeSerializable(value08Second);
		out.writeSerializable(countdownDistanceMetric);
		out.writeSerializable(countdownDistanceImperial);
		out.writeSerializable(countdownTime);
		out.writeSerializable(countdownAltitudeMetric);
		out.writeSerializable(countdownAltitudeImperial);
		out.writeSerializable(autoLapDistanceMetric);
		out.writeSerializable(autoLapDistanceImperial);
		out.writeSerializable(autoLapTime);
	}

	public static final Parcelable.Creator<ExternalDisplaySetting> CREATOR = new ParcelCreator(19);

}
