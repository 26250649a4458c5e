/*
 * Holds a count byte and an array of Channel entries, and can copy one entry's contents into
 * another. It writes the whole set to a Parcel as the count followed by four values per channel,
 * and CREATOR reads it back.
 */
package com.fenmeno.cycling.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.sensor.Channel;
import app.sensor.ParcelCreator;

public class ScreenSetting implements Cloneable, Serializable, Parcelable {

    /**
     * items stays null here, so it must be set before writeToParcel.
     */
    public ScreenSetting() {
        // Do nothing.
    }

    /**
     * count is narrowed to a byte, so values above 127 wrap; for example, 200 stores -56 while the
     * array still has 200 entries.
     */
    public ScreenSetting(int count) {
        this.count = (byte) count;
        this.items = new Channel[count];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Channel();
        }
    }

    public byte count;
    public Channel[] items;

    /**
     * Copies values into dst instead of sharing arrays. The loop runs over dst.channelData's
     * length, so src.channelData must be at least that long.
     */
    public static void copyEntry(Channel src, Channel dst) {
        dst.enabledFlag =src.enabledFlag;
        dst.channelByteA = src.channelByteA;
        dst.channelByteB = src.channelByteB;
        for (int i = 0; i < dst.channelData.length; i++) {
            dst.channelData[i] = src.channelData[i];
        }
    }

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
        dest.writeSerializable(count);

        /* Channel data. */
        for (int i = 0; i < items.length; i++) {
            dest.writeSerializable(items[i].enabledFlag);
            dest.writeSerializable(items[i].channelByteA);
            dest.writeSerializable(items[i].channelByteB);
            dest.writeByteArray(items[i].channelData);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ScreenSetting> CREATOR = new ParcelCreator(3);
}
