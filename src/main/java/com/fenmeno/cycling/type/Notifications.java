package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Alert settings that the computer is sent: which phone alerts it shows and how often mail is
 * fetched.
 */
public class Notifications implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public boolean restore;
	public boolean phoneStateAllowed;
	public boolean switch1Enabled;
	public int batteryLevel;
	public boolean smsAllowed;
	public boolean switch65536Enabled;
	public boolean switch8Enabled;
	public int mailFetchInterval;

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
		out.writeSerializable(phoneStateAllowed);
		out.writeSerializable(switch1Enabled);
		out.writeSerializable(batteryLevel);
		out.writeSerializable(smsAllowed);
		out.writeSerializable(switch65536Enabled);
		out.writeSerializable(switch8Enabled);
		out.writeSerializable(mailFetchInterval);
	}

	public static final Parcelable.Creator<Notifications> CREATOR = new ParcelCreator(29);

}
