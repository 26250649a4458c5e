package com.fenmeno.cycling.debug.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Debug switches that the debug page hands the service: simulated devices and forced values.
 */
public class DebugParams implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public boolean simulatePa400;
	public boolean simulateGps100;
	public boolean simulateGps100n;
	public boolean enabled;
	public boolean fakePa400b;
	public boolean elapsedTime99990;
	public boolean distance99900;
	public boolean maxTempTrip3;
	public boolean maxPairing2;
	public boolean fakeSuperSensor;
	public boolean fakeBatteryLow;
	public boolean fakeClearBleCache;
	public boolean summaryDataProtection;
	public boolean endlessTripInfo;
	public boolean stopAndGo;
	public boolean fakePa400b2;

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
		out.writeSerializable(enabled);
		out.writeSerializable(fakePa400b);
		out.writeSerializable(elapsedTime99990);
		out.writeSerializable(distance99900);
		out.writeSerializable(maxTempTrip3);
		out.writeSerializable(maxPairing2);
		out.writeSerializable(fakeSuperSensor);
		out.writeSerializable(fakeBatteryLow);
		out.writeSerializable(fakeClearBleCache);
		out.writeSerializable(summaryDataProtection);
		out.writeSerializable(endlessTripInfo);
		out.writeSerializable(stopAndGo);
		out.writeSerializable(fakePa400b2);
		out.writeSerializable(simulatePa400);
		out.writeSerializable(simulateGps100);
		out.writeSerializable(simulateGps100n);
	}

	public static final Parcelable.Creator<DebugParams> CREATOR = new ParcelCreator(3);

}
