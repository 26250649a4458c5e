package com.fenmeno.cycling.misc;

import app.record.RecordReader;
import app.sensor.PacketSnapshot;

import com.fenmeno.cycling.type.Track;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Reads the points of a track (.trk) file, in the record format of app.record.RecordReader, and
 * can copy each record read to a second file.
 */
public class TrackFileReader {

	private final RecordReader records = new RecordReader();
	private int position;

	/**
	 * @param format the file's format, as TrackFileInfo.getFormat gives it
	 */
	public void open(FileInputStream in, int format) {
		records.input = new BufferedInputStream(in);
		records.fileType = format;
		position = 0;
	}

	/**
	 * Like open(in, format); writeTrack then writes to out.
	 */
	public void open(FileInputStream in, FileOutputStream out, int format) {
		open(in, format);
		if (out != null) {
			records.output = out;
			records.bufferedOutput = new BufferedOutputStream(out);
		}
	}

	/**
	 * The next point, or null at the end of the file.
	 */
	public Track next() {
		PacketSnapshot snapshot = records.next();
		if (snapshot == null) {
			return null;
		}
		position++;
		Track track = new Track();
		track.time = snapshot.time;
		track.latitude = snapshot.latitude;
		track.longitude = snapshot.longitude;
		track.altitude = snapshot.altitude;
		track.elevation = snapshot.altitude;
		track.distance = snapshot.distance;
		track.speed = snapshot.speed;
		track.cadence = snapshot.cadence;
		track.heartRate = snapshot.heartRate;
		track.power = snapshot.power;
		track.slope = snapshot.slope;
		track.frontGear = snapshot.frontGear;
		track.rearGear = snapshot.rearGear;
		track.calorie = snapshot.calories;
		track.accuracy = snapshot.accuracy;
		return track;
	}

	public Track readTrack() {
		return next();
	}

	/** The sensor flags of the point read last (RecordReader's flags). */
	public int getFlags() {
		return records.flags;
	}

	/** How many points have been read. */
	public int getPosition() {
		return position;
	}

	/**
	 * Writes track with the given sensor flags to the second file; a null track copies the record
	 * read last unchanged. Returns false when there is no second file or the write fails.
	 */
	public boolean writeTrack(Track track, int flags) {
		PacketSnapshot snapshot = null;
		if (track != null) {
			snapshot = new PacketSnapshot();
			snapshot.time = track.time;
			snapshot.latitude = (float) track.latitude;
			snapshot.longitude = (float) track.longitude;
			snapshot.altitude = track.altitude;
			snapshot.distance = track.distance;
			snapshot.speed = track.speed;
			snapshot.cadence = track.cadence;
			snapshot.heartRate = track.heartRate;
			snapshot.power = track.power;
			snapshot.slope = track.slope;
			snapshot.frontGear = track.frontGear;
			snapshot.rearGear = track.rearGear;
			snapshot.calories = track.calorie;
			snapshot.accuracy = track.accuracy;
		}
		return records.fill(snapshot, flags);
	}

	public boolean setTrack(Track track, int flags) {
		return writeTrack(track, flags);
	}

	public void flush() {
		records.flush();
	}

	/** Flushes what was written to the second file; the files stay open until close. */
	public void finish() {
		records.flush();
	}

	public void close() {
		records.close();
	}
}
