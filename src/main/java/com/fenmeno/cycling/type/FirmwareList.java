/*
 * Maps each string key to a TreeMap from integer index to file name, and writes that nested map to
 * an Android Parcel and reads it back. Outer entries keep insertion order, and inner entries come
 * out in ascending index order. The stream is the outer count, then for each key the key, the
 * inner count and its index and name pairs.
 */
package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirmwareList implements Cloneable, java.io.Serializable, android.os.Parcelable {

	/**
	 * Final and shared by clone, which copies only the reference, so a clone and its original see
	 * the same map.
	 */
	public final LinkedHashMap<String, TreeMap<Integer, String>> firmwareMap = new LinkedHashMap<>();

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	// Parcelable //

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// For example, {"a": {2: "x", 1: "y"}} is written as 1, "a", 2, 1, "y", 2, "x".
		out.writeSerializable(firmwareMap.size());
		for (Map.Entry<String, TreeMap<Integer, String>> e : firmwareMap.entrySet()) {
			final String filenameStrip = e.getKey();
			final TreeMap<Integer, String> firmwares = e.getValue();

			out.writeSerializable(filenameStrip);
			out.writeSerializable(firmwares.size());
			for (Map.Entry<Integer, String> e2 : firmwares.entrySet()) {
				final int index = e2.getKey();
				final String filename = e2.getValue();

				out.writeSerializable(index);
				out.writeSerializable(filename);
			}
		}
	}

	public static final Parcelable.Creator<FirmwareList> CREATOR = new ParcelCreator(20);

	public FirmwareList() {
	}

	public FirmwareList(android.os.Parcel in) {
		firmwareMap.clear();
		// Rebuilds the map in stream order; putting into the LinkedHashMap keeps the written key
		// order, and an empty stream count of 0 leaves the map empty.
		final int size = (Integer) in.readSerializable();
		for (int i = 0; i < size; i++) {
			final String filenameStrip = (String) in.readSerializable();
			final TreeMap<Integer, String> firmwares = new TreeMap<>();
			final int subSize = (Integer) in.readSerializable();
			for (int j = 0; j < subSize; j++) {
				final int index = (Integer) in.readSerializable();
				final String filename = (String) in.readSerializable();
				// An index read twice for one key would keep only the last name, though a written
				// TreeMap holds no duplicate indexes.
				firmwares.put(index, filename);
			}
			firmwareMap.put(filenameStrip, firmwares);
		}
	}

}
