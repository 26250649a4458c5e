/*
 * Reads every record from an open track file through TrackFileReader and folds the records into
 * trip totals: start and end time, summed distance, climbed altitude, and maximum and mean speed,
 * cadence, heart rate and power. Both public analyze overloads lead into analyzeStream. One passes
 * a Visitor that sees each record as it is read, and the other passes a TripV3 that receives the
 * totals. The stream is closed once reading ends.
 */
package com.fenmeno.cycling.misc;

import android.location.Location;

import com.fenmeno.cycling.type.Track;
import com.fenmeno.cycling.type.TripV3;

import java.io.FileInputStream;

/**
 * {@link Track}を使って各種数値を取得する
 *
 */
public class TrackAnalyzer {
	@SuppressWarnings("unused")
	private static final String TAG = TrackAnalyzer.class.getSimpleName();
	/***********************************************************************
	 * 非公開コンストラクタ
	 */
	private TrackAnalyzer() {
	}
	/***********************************************************************
	 * トラック情報を解析する
	 * @param stream トラックファイルからフィンチャを開いた状態で渡す
	 * @param flags {@link TrackFileReader#open(FileInputStream, int)}を参照
	 * @param visitor 各トラックを受け取るビジター
	 */
	public static void analyze(FileInputStream stream, int flags, Visitor visitor) {
		// With a null trip the totals are computed but never stored, so only the visitor sees the
		// data.
		analyzeStream(stream, flags, null, visitor);
	}
	/***********************************************************************
	 * トラック情報を解析する
	 * @param stream トラックファイルからフィンチャを開いた状態で渡す
	 * @param flags {@link TrackFileReader#open(FileInputStream, int)}を参照
	 * @param t トリップ情報を格納するオブジェクト
	 */
	public static void analyze(FileInputStream stream, int flags, TripV3 t) {
		analyzeStream(stream, flags, t, null);
	}
	/***********************************************************************
	 * 実装
	 * @param in トラックファイルからフィンチャを開いた状態で渡す
	 * @param flags {@link TrackFileReader#open(FileInputStream, int)}を参照
	 * @param t トリップ情報を格納するオブジェクト
	 */
	private static void analyzeStream(FileInputStream in, int flags, TripV3 t, Visitor visitor){
		TrackFileReader reader = new TrackFileReader();
		reader.open(in, flags);

		long startTime = 0;
		long endTime = 0;
		float distance = 0;
		double altitude = 0;
		float speedMax = 0;
		float speedSum = 0;
		float cadenceMax = 0;
		float cadenceSum = 0;
		float heartRateMax = 0;
		float heartRateSum = 0;
		float powerMax = 0;
		float powerSum = 0;
		// count is the number of records read so far; it gates the steps that need a previous
		// record and is the divisor for every average.
		int count = 0;
		double lastAltitude = 0.0;

		Location prevLocation = new Location("");
		Location location = new Location("");

		while (true) {
			Track track = reader.next();
			if (track == null) {
				break;
			}
			if (count > 0) {
				if (hasCoordinates(track.latitude, track.longitude) && hasCoordinates(prevLocation.getLatitude(), prevLocation.getLongitude())) {
					location.setLatitude(track.latitude);
					location.setLongitude(track.longitude);
					prevLocation.distanceTo(location);
				}
				// Only rises between consecutive records add to the gain, and an altitude of
				// exactly 0.0 on either side is treated as missing; e.g. 100, 105, 103, 110 gives
				// 5 + 7 = 12.
				if (track.altitude != 0.0 && lastAltitude != 0.0) {
					double alt = track.altitude - lastAltitude;
					if (alt > 0) {
						altitude += alt;
					}
				}
			}
			// The visitor gets the distance summed over earlier records, before this record's own
			// distance is added; returning Break stops further visits, but totals keep
			// accumulating to the end of the file.
			if (visitor != null && visitor.visit(track, distance, reader.getPosition()) == Visitor.Result.Break){
				visitor = null;
			}

			distance += track.distance;
			speedMax = Math.max(speedMax, track.speed);
			cadenceMax = Math.max(cadenceMax, track.cadence);
			heartRateMax = Math.max(heartRateMax, track.heartRate);
			powerMax = Math.max(powerMax, track.power);
			speedSum += (float)track.speed;
			cadenceSum += (float)track.cadence;
			heartRateSum += (float)track.heartRate;
			powerSum += (float)track.power;

			// The first record's time becomes the start, while the end time is overwritten on each
			// pass and finishes as the last record's time.
			if (count == 0) {
				startTime = track.time;
			}
			endTime = track.time;
			count++;

			prevLocation.setLatitude(track.latitude);
			prevLocation.setLongitude(track.longitude);
			lastAltitude = track.altitude;
		}
		reader.close();
		try {
			in.close();
		} catch (Exception e) {
			// NOP
		}

		if (t != null) {
			t.mStartTime = startTime;
			t.mEndTime = endTime;
			t.mDistance = distance;
			t.mAltitude = (float)altitude;
			t.mSpeedMax = speedMax;
			// With no records count is 0, so the speed average becomes 0/0 = NaN and each integer
			// average casts NaN to 0.
			t.mSpeedAvr = speedSum / (float)count;
			t.mCadenceMax = (int)cadenceMax;
			t.mCadenceAvr = (int)((float)cadenceSum / (float)count);
			t.mHeartRateMax = (int)heartRateMax;
			t.mHeartRateAvr = (int)((float)heartRateSum / (float)count);
			t.mPowerMax = (int)powerMax;
			t.mPowerAvr = (int)((float)powerSum / (float)count);
		}
	}
	/***********************************************************************
	 * 座標がゼロでないかどうか
	 */
	private static boolean hasCoordinates(double latitude, double longitude) {
		// A point at exactly (0, 0) counts as having no position.
		return latitude != 0.0 || longitude != 0.0;
	}
	/***********************************************************************
	 * ビジター
	 *
	 */
	public interface Visitor {
		public enum Result {
			Continue,
			Break,
		}
		/**
		 * Called once per record with the record, the distance before it and the reader's
		 * position; the returned Result decides whether later records are still visited.
		 */
		Result visit(Track track, float distance, int i);
	}
}
