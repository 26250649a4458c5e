/*
 * Carries three float arrays and three counts, and writes them to a Parcel with all the arrays
 * first and then the counts; any reader must follow that order, and CREATOR does the reading.
 */
package com.fenmeno.cycling.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.sensor.ParcelCreator;

public class ParcelableScaledArrayPair implements Cloneable, Serializable, Parcelable {

    public float[] values1, values2, values3;
    public int count1, count2, count3;

    /**
     * Shallow copy: the clone shares the three float arrays with the source.
     */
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
     * Each countN pairs with valuesN by name only; nothing here checks a count against its array's
     * length.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(values1);
        dest.writeFloatArray(values2);
        dest.writeFloatArray(values3);
        dest.writeSerializable(count1);
        dest.writeSerializable(count2);
        dest.writeSerializable(count3);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ParcelableScaledArrayPair> CREATOR =
            new ParcelCreator(1);
}
