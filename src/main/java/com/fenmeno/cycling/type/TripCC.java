package com.fenmeno.cycling.type;

import app.sensor.ParcelCreator;

import android.os.Parcelable;

/**
 * One trip as the computer records it: start, totals, averages and maxima, and the raw blocks that
 * the older device layer decodes.
 */
public class TripCC implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public long startTime;
	public int elapsedTime;
	public int distance;
	public byte year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;
	public int avgSpeed;
	public int maxSpeed;
	public int avgCadence;
	public int maxCadence;
	public int avgHeartRate;
	public int maxHeartRate;
	public int avgPower;
	public int maxPower;
	public int calories;
	public int ascent;
	public int descent;
	public long timestamp;
	public int flags;
	public int altitude;
	public byte heartRate0;
	public byte heartRate1;
	public byte heartRate2;
	public byte option0;
	public byte option1;
	public byte option2;
	public int counter0;
	public int counter1;
	public int counter2;
	public int counter3;
	public int pace0;
	public int pace1;
	public int calorie0;
	public int calorie1;
	public int battery0;
	public int battery1;
	public long a;
	public int extraFlags;
	public int dayOffset;
	public int elapsedSeconds;
	public int speedAvg;
	public int speedMax;
	public int cadenceAvg;
	public int cadenceMax;
	public int heartRateAvg;
	public int heartRateMax;
	public int powerAvg;
	public int powerMax;
	public int attributes;
	public int recordKey1;
	public int recordKey2;
	public int recordKey3;
	public int recordKey4;
	public int recordKey5;
	public int recordKey6;
	public int displayMode;
	public int value02;
	public byte value04First;
	public byte value04Second;
	public byte value04Third;
	public byte baseFirst;
	public byte baseSecond;
	public byte baseThird;
	public int baseValueFirst;
	public int baseValueSecond;
	public int baseShortFirst;
	public int baseShortSecond;
	public int value08First;
	public int value08Second;
	public int value10First;
	public int value10Second;
	public int value20First;
	public int value20Second;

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
		out.writeSerializable(startTime);
		out.writeSerializable(elapsedTime);
		out.writeSerializable(distance);
		out.writeSerializable(year);
		out.writeSerializable(month);
		out.writeSerializable(day);
		out.writeSerializable(hour);
		out.writeSerializable(minute);
		out.writeSerializable(second);
		out.writeSerializable(avgSpeed);
		out.writeSerializable(maxSpeed);
		out.writeSerializable(avgCadence);
		out.writeSerializable(maxCadence);
		out.writeSerializable(avgHeartRate);
		out.writeSerializable(maxHeartRate);
		out.writeSerializable(avgPower);
		out.writeSerializable(maxPower);
		out.writeSerializable(calories);
		out.writeSerializable(ascent);
		out.writeSerializable(descent);
	}

	public static final Parcelable.Creator<TripCC> CREATOR = new ParcelCreator(6);

}
