/*
 * Gathers many public counters, timestamps, float levels, int modes, axis values and lap or
 * altitude totals into one mutable record, along with a raw byte buffer and a 256-entry float
 * table. Every field is a primitive or a primitive array, so Java serialization writes all of
 * them. The buffer's length is tied to LapStream.RECORD_SIZE, so a change to that constant changes
 * the size of every new instance.
 */
package app.sensor;

import java.io.Serializable;

import app.trip.LapStream;

public final class DeviceSettings implements Cloneable, Serializable {

    /**
     * Its length is LapStream.RECORD_SIZE, fixed at construction; the reference is final, but the
     * bytes themselves stay writable.
     */
    public final byte[] dataBuffer;

    public int statusCode;

    public int countA;
    public int countB;
    public int countC;
    public long stampA;
    public long stampB;
    public long stampC;
    public long stampD;
    public long stampE;
    public long timeA;
    public float levelA;
    public float levelB;
    public float levelC;
    public float levelD;
    public float levelE;
    public float levelF;
    public float levelG;
    public float levelH;
    public float levelI;
    public float levelJ;
    public float levelK;
    public float tempA;
    public float tempB;
    public float offsetA;
    public float offsetB;
    public float offsetC;
    public float offsetD;
    public float offsetE;
    public float offsetF;

    public short flagShortA;
    public short flagShortB;
    public byte flagByteA;
    public byte flagByteB;
    public byte flagByteC;
    public byte flagByteD;
    public byte flagByteE;
    public byte flagByteF;
    public int indexA;
    public int indexB;
    public int indexC;
    public int indexD;
    public int indexE;
    public int indexF;
    public int indexG;
    public int indexH;
    public int indexI;
    public int magMode;
    public int accelMode;
    public int gyroMode;
    public int tiltMode;
    public int pressureMode;
    public int tempMode;

    public float accelX;
    public float accelY;
    public float rateA;
    public float rateB;
    public float rateC;
    public float rateD;
    public float rateE;
    public float gyroX;
    public float gyroY;
    public float pressureA;
    public float pressureB;
    public float magX;
    public float magY;
    public float tiltX;
    public float tiltY;

    /**
     * Always 256 entries, each 0.0f until something fills it.
     */
    public final float[] curveTable = new float[256];

    // The header's version and checksum (the recording state itself is in the fields above), and
    // values that a restore or a ride's summary reads but that nothing records.
    public int magic;
    public int checksum;
    public int lapCount;
    public int autoLapCount;
    public long lapElapsedTime;
    public long autoLapTimeOffset;
    public float autoLapDistanceOffset;
    public float rearWheel;
    public float minimumAltitude;
    public float maximumAltitude;
    public int frontWheel;
    public int maximumGForce;
    public int startAltitude;
    public int goalAltitude;
    public int caloriesConsumedUnit;
    public int distanceTraveledUnit;
    public int bonusTime;

    public DeviceSettings() {
        this.dataBuffer = new byte[LapStream.RECORD_SIZE];
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
