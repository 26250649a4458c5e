/*
 * Rebuilds one of eight parcelable types from an Android Parcel, and the int given at construction
 * selects which one. Type codes 0 through 6 each build a fixed class; any other value, negative
 * ones included, builds Waypoints. createFromParcel reads each field in a fixed sequence, mostly
 * through AndroidCompatHelper.readSerializableCompat followed by a cast. That sequence must match
 * the order in which the object was written, because a Parcel has no field names and any shift
 * misreads every later value. newArray uses the same switch, so the two methods must stay in step
 * whenever a type is added or renumbered.
 */
package app.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeno.cycling.type.ParcelableScaledArray;
import com.fenmeno.cycling.type.ParcelableScaledArrayPair;
import com.fenmeno.cycling.type.ParcelableUnitPacker;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TargetAltitude;
import com.fenmeno.cycling.type.TripCC;
import com.fenmeno.cycling.type.Waypoints;

import app.broadcast.AndroidCompatHelper;

// One creator shared by several parcelable types, selected by type index
public final class ParcelCreator implements Parcelable.Creator {

    /**
     * Fixed for the life of the creator; createFromParcel and newArray both branch on it, so one
     * instance only ever produces one kind of object.
     */
    public final int type;

    public ParcelCreator(final int type) {
        this.type = type;
    }

    @Override
    public Object createFromParcel(final Parcel parcel) {
        // Read order per case: 0 is a float array and three ints; 1 is three float arrays and
        // three ints; 2 is a float, an int and three floats; 5 is a boolean and an int.
        switch (this.type) {
            case 0: {
                final ParcelableScaledArray result = new ParcelableScaledArray();
                // readFloatArray fills the array the new object already holds, so that array must
                // exist and its length must equal the written length, or Parcel throws.
                parcel.readFloatArray(result.values);
                // The three boxed values are unboxed into their fields in the order minIndex,
                // maxIndex, length.
                result.minIndex = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result.maxIndex = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result.length = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                return result;
            }
            case 1: {
                final ParcelableScaledArrayPair result2 = new ParcelableScaledArrayPair();
                // Three in-place array reads come before the three counts, so the writer must emit
                // all the arrays first and then the counts.
                parcel.readFloatArray(result2.values1);
                parcel.readFloatArray(result2.values2);
                parcel.readFloatArray(result2.values3);
                result2.count1 = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result2.count2 = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result2.count3 = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                return result2;
            }
            case 2: {
                final ParcelableUnitPacker result3 = new ParcelableUnitPacker();
                // The order is factor, unitType, offset, minValue, maxValue; unitType is the only
                // Integer among the Floats, so reading it in any other position would misread its
                // neighbours.
                result3.factor = (Float)AndroidCompatHelper.readSerializableCompat(parcel, Float.class);
                result3.unitType = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result3.offset = (Float)AndroidCompatHelper.readSerializableCompat(parcel, Float.class);
                result3.minValue = (Float)AndroidCompatHelper.readSerializableCompat(parcel, Float.class);
                result3.maxValue = (Float)AndroidCompatHelper.readSerializableCompat(parcel, Float.class);
                return result3;
            }
            case 3: {
                final ScreenSetting result4 = new ScreenSetting();
                // The item count is read as a single byte and used directly as the array length,
                // so at most 127 items fit, and a negative byte makes new Channel[] throw.
                result4.count = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                // For example, a count of 3 produces three Channels, each read as a boolean, two
                // bytes and a byte array, in that order.
                result4.items = new Channel[result4.count];
                int i = 0;
                while (i < result4.items.length) {
                    result4.items[i] = new Channel();
                    result4.items[i].enabledFlag = (Boolean)AndroidCompatHelper.readSerializableCompat(parcel, Boolean.class);
                    result4.items[i].channelByteA = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                    result4.items[i].channelByteB = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                    // Replaces the eight-byte array set by the Channel constructor with the array
                    // from the parcel, which may have a different length, or may be null if a
                    // negative length was written.
                    result4.items[i].channelData = parcel.createByteArray();
                    ++i;
                }
                return result4;
            }
            case 4: {
                // Fresh identity and settings objects are attached before any reads, so the reads
                // below always have non-null targets.
                final Sensor result5 = new Sensor(0);
                result5.identity = new ByteQuad();
                // A new SensorBlock already holds four ByteTriple objects, and the loop below
                // writes into those objects instead of creating new ones.
                result5.settings = new SensorBlock();
                // The sequence is a String name, six ints (id, type, channel, interval, battery,
                // status), four identity bytes, two block bytes, then three bytes for each triple.
                result5.name = (String)AndroidCompatHelper.readSerializableCompat(parcel, String.class);
                result5.id = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result5.type = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result5.channel = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result5.interval = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result5.battery = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result5.status = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result5.identity.quadByteA = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result5.identity.quadByteB = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result5.identity.quadByteC = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result5.identity.quadByteD = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result5.settings.blockByteA = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result5.settings.blockByteB = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                // With the four triples made by the SensorBlock constructor, this loop consumes 4
                // × 3 = 12 bytes, making 18 bytes after the six ints.
                int j = 0;
                while (j < result5.settings.triples.length) {
                    final ByteTriple triple = result5.settings.triples[j];
                    triple.tripleByteA = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                    triple.tripleByteB = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                    triple.tripleByteC = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                    ++j;
                }
                return result5;
            }
            case 5: {
                final TargetAltitude result6 = new TargetAltitude();
                // Only two values are read, the flag first and then the altitude.
                result6.enabled = (Boolean) AndroidCompatHelper.readSerializableCompat(parcel, Boolean.class);
                result6.altitude = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                return result6;
            }
            case 6: {
                final TripCC result7 = new TripCC();
                // Starts with a boxed Long and two ints; a writer that stores startTime as an int
                // would shift every read that follows.
                result7.startTime = (Long) AndroidCompatHelper.readSerializableCompat(parcel, Long.class);
                result7.elapsedTime = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.distance = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                // Six consecutive bytes fill year through second, one byte each, so each of those
                // values must fit in a signed byte (-128 to 127).
                result7.year = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result7.month = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result7.day = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result7.hour = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result7.minute = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                result7.second = (Byte)AndroidCompatHelper.readSerializableCompat(parcel, Byte.class);
                // Eleven ints follow the date bytes, from avgSpeed through descent, and close the
                // record.
                result7.avgSpeed = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.maxSpeed = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.avgCadence = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.maxCadence = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.avgHeartRate = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.maxHeartRate = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.avgPower = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.maxPower = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.calories = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.ascent = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                result7.descent = (Integer)AndroidCompatHelper.readSerializableCompat(parcel, Integer.class);
                return result7;
            }
            default: {
                // Every type code other than 0 through 6 lands here, and the Waypoints constructor
                // reads its own fields from the parcel.
                return new Waypoints(parcel);
            }
        }
    }

    @Override
    public Object[] newArray(final int size) {
        switch (this.type) {
            case 0: {
                return new ParcelableScaledArray[size];
            }
            case 1: {
                return new ParcelableScaledArrayPair[size];
            }
            case 2: {
                return new ParcelableUnitPacker[size];
            }
            case 3: {
                return new ScreenSetting[size];
            }
            case 4: {
                return new Sensor[size];
            }
            case 5: {
                return new TargetAltitude[size];
            }
            case 6: {
                return new TripCC[size];
            }
            default: {
                return new Waypoints[size];
            }
        }
    }
}
