/*
 * Holds a mode byte and an array of Config entries, and flattens them into an Android Parcel. The
 * static CREATOR built from ParcelCreator handles the reading side. writeToParcel writes mode
 * first, then five values per entry in array order, so any reader must take them in exactly that
 * sequence.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.sensor.Config;

public class LapScreenSetting implements Cloneable, Serializable, Parcelable {

    public LapScreenSetting() {
        lapScreens = new Config[2];
        for (int i = 0; i < lapScreens.length; i++) {
            lapScreens[i] = new Config();
        }
    }

    /**
     * Leaves lapScreens null, so it must be assigned before writeToParcel, which loops over it.
     */
    public LapScreenSetting(int i) {}

    public byte mode;
    public Config[] lapScreens;

    /**
     * Object.clone is shallow, so the copy shares the lapScreens array and its Config objects.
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

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        /* Base data. */
        dest.writeSerializable(mode);

        /* Lap screen data. */
        for (int i = 0; i < lapScreens.length; i++) {
            dest.writeSerializable(lapScreens[i].enabled);
            dest.writeSerializable(lapScreens[i].configByteB);
            dest.writeSerializable(lapScreens[i].configByteA);
            dest.writeSerializable(lapScreens[i].configByteC);
            dest.writeByteArray(lapScreens[i].configData);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<LapScreenSetting> CREATOR = new ParcelCreator(25);
}
