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

    // The sensor as the older device layer (BluetoothSmartPreferences, CCHelper, CC_CommonHandler)
    // keeps it: its address, the four bytes that register it with the computer (label and stats),
    // its capability bits and values, and its DI2 setting.
    public String address;
    public int category;
    public int command;
    public int wheel;
    public int power;
    public int services;
    public int cedsCharacteristics;
    public int capabilities;
    public int wheelLength;
    public int cadenceTimeout;
    public final Label label = new Label();
    public final SensorStats stats = new SensorStats();
    public Di2Status di2Setting = new Di2Status();

    /** The sensor's label: device code, type (1 SPD ... 7 DI2), origin (1 C, else A) and number. */
    public static class Label implements Serializable {
        public byte deviceCode;
        public byte type;
        public byte origin;
        public byte number;
    }

    /** The four bytes that register the sensor with the computer, in the order they are sent. */
    public static class SensorStats implements Serializable {
        public byte category;
        public byte type;
        public byte unit;
        public byte label;
    }

    /** Three 4-bit values of one DI2 switch. */
    public static class SensorSlot implements Serializable {
        public byte first;
        public byte second;
        public byte third;
    }

    /**
     * A DI2 unit's setting: flag bits (0x01 value present, 0x02 switches present), a mode, a value
     * and the four switches.
     */
    public static class Di2Status implements Serializable {
        public byte flags;
        public byte mode;
        public byte value;
        public final SensorSlot[] slots = new SensorSlot[4];

        public Di2Status() {
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new SensorSlot();
            }
        }
    }

    public Sensor() {
        identity = new ByteQuad();
        settings = new SensorBlock();
    }

    /**
     * Leaves identity and settings null; set both before calling clone or writeToParcel.
     */
    public Sensor(int i) {}

    @Override
    public final Object clone() {
        // identity and settings are cloned so the copy can be edited independently; the other
        // fields are primitives or an immutable String.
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
        // The parcel layout is seven scalar fields, four identity bytes, two block bytes, then
        // three bytes for each triple.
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
        for (int i = 0; i < settings.triples.length; i++) {
            dest.writeSerializable(settings.triples[i].tripleByteA);
            dest.writeSerializable(settings.triples[i].tripleByteB);
            dest.writeSerializable(settings.triples[i].tripleByteC);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Sensor> CREATOR = new ParcelCreator(4);
}
