/*
 * Holds ten SegmentMapping slots plus a separate count of how many are in use, and moves them
 * through a Parcel. writeToParcel writes the count, then latitude and longitude for each slot, and
 * the Parcel constructor reads them back in that same order.
 */
package com.fenmeno.cycling.type;

import geo.SegmentMapping;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.broadcast.AndroidCompatHelper;

import app.sensor.ParcelCreator;

public class Waypoints implements Cloneable, Serializable, Parcelable {

    /**
     * The array is final and always ten long; count is not checked against it.
     */
    public final SegmentMapping[] waypoints = new SegmentMapping[10];
    public byte count;

    public Waypoints() {
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = new SegmentMapping();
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

        /* Waypoint data. */
        for (SegmentMapping waypoint : waypoints) {
            dest.writeSerializable(waypoint.latitude);
            dest.writeSerializable(waypoint.longitude);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Waypoints> CREATOR = new ParcelCreator(7);

    /**
     * Reads in the order writeToParcel writes: count, then latitude and longitude for each of
     * the ten slots.
     */
    public Waypoints(Parcel src) {
        count = (Byte) AndroidCompatHelper.readSerializableCompat(src, Byte.class);

        for (int i = 0; i < waypoints.length; i++) {
            // Replaces the slots the field initializer already created.
            waypoints[i] = new SegmentMapping();
            waypoints[i].latitude = (Integer) AndroidCompatHelper.readSerializableCompat(src, Integer.class);
            waypoints[i].longitude = (Integer) AndroidCompatHelper.readSerializableCompat(src, Integer.class);
        }
    }
}
