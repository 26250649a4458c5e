/*
 * Carries a float array with two index bounds and a length, and writes them to a Parcel as the
 * array followed by the three ints; CREATOR handles the reverse.
 */
package com.fenmeno.cycling.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.sensor.ParcelCreator;

public class ParcelableScaledArray implements Cloneable, Serializable, Parcelable {

    public float[] values;
    public int minIndex, maxIndex;
    public int length;

    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * minIndex, maxIndex and length are boxed to Integer and written as serializables, so the
     * reader must take them in this order after the float array.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(values);
        dest.writeSerializable(minIndex);
        dest.writeSerializable(maxIndex);
        dest.writeSerializable(length);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ParcelableScaledArray> CREATOR =
            new ParcelCreator(0);
}
