/*
 * Describes one sensor by a name, several int attributes, a ByteQuad identity and a SensorBlock of
 * settings, and writes all of it to a Parcel in the field order that CREATOR reads back. clone
 * also calls clone on identity and settings instead of sharing those references.
 */
package com.fenmeno.cycling.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.sensor.ByteQuad;
import app.sensor.SensorBlock;
import app.sensor.ParcelCreator;

public class Sensor implements Cloneable, Serializable, Parcelable {

    public String name;
    public int id;
    public int channel;
    public int type;
    public int interval;
    public int battery;
    public int status;
    public ByteQuad identity;
    public SensorBlock settings;

    public Sensor() {
        identity = new ByteQuad();
        settings = new SensorBlock();
    }

    /**
     * Leaves identity and settings null; both must be assigned before clone or writeToParcel.
     */
    public Sensor(int i) {}

    @Override
    public final Object clone() {
        // Any exception is printed and swallowed. The result is null if super.clone failed;
        // otherwise it is the copy with whichever fields were replaced before the failure.
        Sensor bagSensor = null;
        try {
            bagSensor = (Sensor) super.clone();
            bagSensor.identity = identity.clone();
            bagSensor.settings = settings.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bagSensor;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(name);
        dest.writeSerializable(id);
        dest.writeSerializable(channel);
        dest.writeSerializable(type);
        dest.writeSerializable(interval);
        dest.writeSerializable(battery);
        dest.writeSerializable(status);
        dest.writeSerializable(identity.quadByteA);
        dest.writeSerializable(identity.quadByteB);
        dest.writeSerializable(identity.quadByteC);
        dest.writeSerializable(identity.quadByteD);

        dest.writeSerializable(settings.blockByteA);
        dest.writeSerializable(settings.blockByteB);
        // Writes one group of three values for each entry in triples, so the parcel's length
        // depends on that array's size.
        for (int i = 0; i < settings.triples.length; i++) {
            dest.writeSerializable(settings.triples[i].tripleByteA);
            dest.writeSerializable(settings.triples[i].tripleByteB);
            dest.writeSerializable(settings.triples[i].tripleByteC);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Sensor> CREATOR = new ParcelCreator(4);
}
