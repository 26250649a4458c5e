package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class Destination implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public double latitude;
	public double longitude;
	public String label;
	public String name;
	/** The place's address, as a search or a location lookup gave it. */
	public String address;

	/**
	 * Appends to the end and then trims the oldest entries from the front until size is at most
	 * length. Returns false only when a duplicate is refused or add fails. With length 0 the new
	 * entry is added and removed again, yet true is returned.
	 */
	public static boolean addToHistory(ArrayList<Destination> history, Destination destination, boolean addDuplicate, int length) {
		if (!addDuplicate) {
			// Uses equals, so two destinations with equal labels and names count as duplicates even
			// if their coordinates differ.
			if (history.contains(destination)) {
				return false;
			}
		}

		if (!history.add(destination)) {
			return false;
		}

		while (history.size() > length) {
			Iterator<Destination> it = history.iterator();
			if (it.hasNext()) {
				it.next();
				it.remove();
			}
		}

		return true;
	}

	public static void copyFields(Destination source, Destination dest) {
		dest.latitude = source.latitude;
		dest.longitude = source.longitude;
		dest.label = source.label;
		dest.name = source.name;
		dest.address = source.address;
	}

	/**
	 * Layout, little-endian: an int at 0, latitude at 4, longitude at 12, then two NUL-terminated
	 * UTF-8 strings from offset 20. A missing terminator throws ArrayIndexOutOfBoundsException.
	 */
	public static Destination fromBytes(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// header value, read but not checked
		buffer.getInt(0x00);

		Destination dest = new Destination();

		dest.latitude = buffer.getDouble(0x04);
		dest.longitude = buffer.getDouble(0x0C);

		int len;
		int i;

		for (len = 0, i = 0x14; data[i] != 0; len++, i++)
			; // length of data[0x14...]

		String name = null;

		try {
			name = new String(data, 0x14, len, "UTF-8");
			// An empty string becomes null, so toBytes then fromBytes turns "" into null.
			if (name.isEmpty()) {
				name = null;
			}
		} catch (UnsupportedEncodingException e) {
		}

		dest.label = name;
		len = 0;
		// Skips the first terminator. When the loop ends, i - len is the start of the second
		// string. For example, label "A" ends at 21 and name "BC" spans 22 to 23, so i = 24, len =
		// 2 and the start is 22.
		for (i += 1; data[i] != 0; len++, i++)
			; // length of the second string, after the first terminator

		String address = null;

		try {
			address = new String(data, i - len, len, "UTF-8");
			if (address.isEmpty()) {
				address = null;
			}
		} catch (UnsupportedEncodingException e) {
		}

		dest.name = address;

		return dest;
	}

	/**
	 * Null input gives null. A null label or name is written as an empty string, which fromBytes
	 * reads back as null.
	 */
	public static byte[] toBytes(Destination destination) {
		if (destination == null) {
			return null;
		}

		byte[] labelBytes;

		if (destination.label == null) {
			labelBytes = new byte[0];
		} else {
			try {
				labelBytes = destination.label.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				labelBytes = new byte[0];
			}
		}

		byte[] nameBytes;

		if (destination.name == null) {
			nameBytes = new byte[0];
		} else {
			try {
				nameBytes = destination.name.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				nameBytes = new byte[0];
			}
		}

		// 21 is 4 (magic) + 8 + 8 + 1 (label terminator), and the last 1 is the name terminator.
		// For example, label "Home" with no name gives 21 + 4 + 0 + 1 = 26 bytes.
		byte[] data = new byte[21 + labelBytes.length + nameBytes.length + 1];

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		final int magic = 0x545344; // 'DST\0' in little-endian byte order

		buffer.putInt(magic);
		buffer.putDouble(destination.latitude);
		buffer.putDouble(destination.longitude);
		buffer.put(labelBytes);
		buffer.put((byte) 0);
		buffer.put(nameBytes);
		buffer.put((byte) 0);

		return data;
	}

	/**
	 * The destination as one preference string: Base64 (no line breaks) of toBytes, as the
	 * settings store keeps destinations.
	 */
	public static String serialize(Destination destination) {
		return android.util.Base64.encodeToString(toBytes(destination), android.util.Base64.NO_WRAP);
	}

	/**
	 * Locale.US keeps '.' as the decimal point. %f gives six decimals, e.g.
	 * "35.000000,139.000000".
	 */
	public final String getDisplayName() {
		return (this.name != null ? this.name : String.format(Locale.US, "%f,%f", this.latitude, this.longitude));
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Labels must match. Two named sides are equal when their names are. When only one side has a
	 * name, matching labels are enough.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Destination that = (Destination) o;

		if (this.label != null ? !this.label.equals(that.label) : that.label != null)
			return false;

		if (this.name != null && that.name != null) {
			return this.name.equals(that.name);
		}

		// coordinates are only compared when neither side has a name
		if (this.name == null && that.name == null) {
			// Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0.
			if (Double.compare(that.latitude, this.latitude) != 0)
				return false;
			if (Double.compare(that.longitude, this.longitude) != 0)
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;

		// Only the label is hashed, as equal destinations may differ in name and coordinates.
		result = (this.label != null ? this.label.hashCode() : 0);

		return result;
	}

	// Parcelable //
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		out.writeSerializable(latitude);
		out.writeSerializable(longitude);
		out.writeSerializable(label);
		out.writeSerializable(name);
		out.writeSerializable(address);
	}
	
	public static final Parcelable.Creator<Destination> CREATOR = new ParcelCreator(17);

}
