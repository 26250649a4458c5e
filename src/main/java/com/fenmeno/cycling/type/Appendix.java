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
	public String label;
	public String title;
	public String author;
	public int rating;
	public String comment;
	public int duration;
	public float calories;
	public int heartRate;
	public int cadence;
	public int temperature;
	public String weather;
	public String location;
	public String routeName;
	public int height;
	public int weight;
	public String tagLine;
	public int extra;
	public int extraInfo;
	public long rideTime;
	public int maxSpeed;
	public int averageSpeed;
	public int maxCadence;
	public int averageCadence;
	public int maxHeartRate;
	public int averageHeartRate;
	public int maxPower;
	public int averagePower;
	public double ascent;
	public int chainring;
	public int sprocket;
	public int gearShiftCount;
	public int mostUsedFront;
	public int mostUsedRear;
	public String titleIndex;
	public String riderName;
	public int frontWheel;
	public float rearWheel;
	public int maximumSpeed;
	public int maximumCadence;
	public int maximumGForce;
	public int startAltitude;
	public int goalAltitude;
	public float minimumAltitude;
	public float maximumAltitude;
	public int maximumHeartRate;
	public int caloriesConsumed;
	public int distanceTraveled;
	public int caloriesConsumedUnit;
	public int distanceTraveledUnit;
	public int bonusTime;
	public int maximumPower;
	public int durationTime;
	public boolean backup;
	public int connectedServices;
	public int type;
	public int elapsed;
	public int descent;
	public float speedAverage;
	public float cadenceAverage;
	public float heartRateAverage;
	public float powerAverage;
	public int subType;
	public double ascend;
	public int mostUsedFrontGear;
	public int mostUsedRearGear;
	public int productIndex;
	public float speedAvg;
	public float cadenceAvg;
	public float heartRateAvg;
	public float powerAvg;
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
