package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Summary block of a trip: totals, averages and maxima, Di2 gear statistics and the rider's notes.
 */
public class Appendix implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public long elapsedTime;
	public float distance;
	public float speedMax;
	public float speedAvr;
	public float cadenceMax;
	public float cadenceAvr;
	public float heartRateMax;
	public float heartRateAvr;
	public float powerMax;
	public float powerAvr;
	public float altitude;
	public float calorie;
	public int flags;
	public int extraFlags;
	public String name;
	public byte di2MaxFdGear;
	public byte di2MaxRdGear;
	public short di2ChainRingsPattern;
	public short di2SprocketsPattern;
	public int di2GearShiftCount;
	public byte di2MajorityFdGear;
	public byte di2MajorityRdGear;
	public String author;
	public int rating;
	public String comment;
	public int temperature;
	public String weather;
	public String location;
	public String routeName;
	public int height;
	public int weight;
	public String tagLine;
	public int extra;
	public int extraInfo;
	public int frontWheel;
	public float rearWheel;
	public int maximumGForce;
	public int startAltitude;
	public int goalAltitude;
	public float minimumAltitude;
	public float maximumAltitude;
	public int caloriesConsumedUnit;
	public int distanceTraveledUnit;
	public int bonusTime;
	public boolean backup;
	public int type;
	public int descent;
	public int subType;
	public int productIndex;
	public int gpsLevel;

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
		out.writeSerializable(name);
		out.writeSerializable(elapsedTime);
		out.writeSerializable(distance);
		out.writeSerializable(speedMax);
		out.writeSerializable(speedAvr);
		out.writeSerializable(cadenceMax);
		out.writeSerializable(cadenceAvr);
		out.writeSerializable(heartRateMax);
		out.writeSerializable(heartRateAvr);
		out.writeSerializable(powerMax);
		out.writeSerializable(powerAvr);
		out.writeSerializable(altitude);
		out.writeSerializable(calorie);
		out.writeSerializable(flags);
		out.writeSerializable(extraFlags);
		out.writeSerializable(di2MaxFdGear);
		out.writeSerializable(di2MaxRdGear);
		out.writeSerializable(di2ChainRingsPattern);
		out.writeSerializable(di2SprocketsPattern);
		out.writeSerializable(di2GearShiftCount);
		out.writeSerializable(di2MajorityFdGear);
		out.writeSerializable(di2MajorityRdGear);
		out.writeSerializable(backup);
	}

	public static final Parcelable.Creator<Appendix> CREATOR = new ParcelCreator(7);

}
