/*
 * Stores one trip's summary values (times, distance, calorie, altitude, speed, cadence, power,
 * heart rate and gear data) plus a bit set of upload states, for Java serialization and copying.
 */
package com.fenmeno.cycling.type;

import java.io.Serializable;

public class TripV3 implements Cloneable, Serializable {

    /**
     * Fixed so that stored instances still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 4872103320564537946L;

    public boolean mSummary;

    public long mCCAddressValue;
    public String mName;
    public long mStartTime;

    public long mElapsedTime;
    public long mEndTime;
    public float mDistance;
    public float mCalorie;
    public float mAltitude;

    public float mSpeedMax;
    public float mSpeedAvr;
    public int mCadenceMax;
    public int mCadenceAvr;
    public int mPowerMax;
    public int mPowerAvr;
    public int mHeartRateMax;
    public int mHeartRateAvr;
    public char mLastChar;
    public byte mDi2MajorityFdGear;
    public byte mDi2MajorityRdGear;
    public byte mDi2MaxFdGear;
    public byte mDi2MaxRdGear;
    public short mDi2SprocketsPattern;
    public short mDi2ChainRingsPattern;
    public int mDi2GearShiftCount;

    /* Uploaded. */
    public int mFlags;

    public static int FLAGS_UPLOADED_ATLAS = 0x0001;
    public static int FLAGS_UPLOADED_STRAVA = 0x0002;
    public static int FLAGS_UPLOADED_TP = 0x0004;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
