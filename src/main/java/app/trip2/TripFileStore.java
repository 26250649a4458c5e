/*
 * Stores trips as Java-serialized TripV3 objects in the "trips" folder under the activity's files
 * directory, and lists, summarizes, locates and deletes them there. Each file is named from the
 * trip's UTC start time plus one key character. The activity field must be set before any method
 * that builds a path, and loadTripList must run before computeSummary walks tripNames. Read and
 * write errors are printed, not thrown.
 */
package app.trip2;

import android.text.format.DateFormat;

import app.intent.Utils;
import app.sensor.ActivitySummary;
import app.sensor.DeviceSettings;
import app.sensor.Sample;
import app.trip.FileTypeFilter;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.type.TripV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public final class TripFileStore implements TripStore {

	public static final TripFileStore INSTANCE = new TripFileStore();

	public MainActivity activity;
	public String[] tripNames;

	// reads the leading "yyyyMMddHHmmss" part of a trip name into the calendar, milliseconds dropped
	public static long parseTripTime(String name, Calendar calendar) {

		// Fields are set on the caller's calendar, so its time zone decides the result, while
		// getTripFileName writes names in UTC.
		calendar.set(Calendar.YEAR, Integer.parseInt(name.substring(0, 4)));
		calendar.set(Calendar.MONTH, Integer.parseInt(name.substring(4, 6)) - 1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(name.substring(6, 8)));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(name.substring(8, 10)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(name.substring(10, 12)));
		calendar.set(Calendar.SECOND, Integer.parseInt(name.substring(12, 14)));

		long timeInMillis = calendar.getTimeInMillis();
		// set leaves the milliseconds untouched, so they are cut off here: 1234567 becomes
		// 1234000.
		return timeInMillis - timeInMillis % 1000L;
	}

	@Override
	public String buildFileName(long timestamp, char flag, boolean compressed, FileKind kind) {
		return null;
	}

	@Override
	public DeviceSettings getStatistics(String filename) {
		return null;
	}

	@Override
	public String getTrackName(String type) {
		return null;
	}

	@Override
	public void clearCache(String type) {}

	public ActivitySummary computeSummary() {

		File directory = new File(Utils.appendFilePath(activity.getFilesDir(), new StringBuilder(), "/trips"));

		// Years are compared as formatted text in the device's default time zone, both for now and
		// for each trip's start.
		String year = DateFormat.format("yyyy", System.currentTimeMillis()).toString();

		ActivitySummary summary = new ActivitySummary();
		summary.all = new Sample();
		summary.thisYear = new Sample();
		summary.year = Integer.parseInt(year);

		// A null tripNames, when loadTripList hasn't run or found no folder, throws
		// NullPointerException here.
		for (String name : tripNames) {

			TripV3 trip = null;
			ObjectInputStream in = null;
			FileInputStream fis = null;

			try {

				fis = new FileInputStream(new File(directory, name));
				in = new ObjectInputStream(fis);

				trip = (TripV3) in.readObject();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Trips that fail to open or deserialize are skipped and counted nowhere.
			if (trip == null) {
				continue;
			}

			String checkYear = DateFormat.format("yyyy", trip.mStartTime).toString();

			// update total result
			Sample all = summary.all;
			// sampleIndex counts trips, sampleTime sums elapsed time, sampleValueA sums distance
			// and sampleValueB sums altitude.
			all.sampleIndex++;
			all.sampleTime += trip.mElapsedTime;
			all.sampleValueA += trip.mDistance;
			all.sampleValueB += trip.mAltitude;

			if (checkYear.equals(year)) {

				// update result of this year
				Sample thisYear = summary.thisYear;
				thisYear.sampleIndex++;
				thisYear.sampleTime += trip.mElapsedTime;
				thisYear.sampleValueA += trip.mDistance;
				thisYear.sampleValueB += trip.mAltitude;
			}

			// update max values
			summary.maxDistance = Math.max(summary.maxDistance, trip.mDistance);
			summary.maxAltitude = Math.max(summary.maxAltitude, trip.mAltitude);
		}

		return summary;
	}

	@Override
	public String getTripFileName(TripV3 trip) {

		long timestamp = trip.mStartTime;
		char key = trip.mLastChar;
		boolean summary = trip.mSummary;

		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(timestamp);

		// Date & Time based format: "yyyyMMddHHmmss"
		int year = utc.get(Calendar.YEAR);
		int month = utc.get(Calendar.MONTH);
		int day = utc.get(Calendar.DAY_OF_MONTH);
		int hour = utc.get(Calendar.HOUR_OF_DAY);
		int minute = utc.get(Calendar.MINUTE);
		int second = utc.get(Calendar.SECOND);

		// Calendar.MONTH is zero-based, hence the +1: month index 2 is written as "03", and zero
		// padding keeps each field at a fixed width.
		String dateTime = String.format(Locale.US, "%4d%02d%02d%02d%02d%02d", year, month + 1, day, hour, minute, second);

		// A trip without its own key character gets '1' for a summary and '0' otherwise, so every
		// name ends in exactly one extra character.
		if (key == '\0') {
			key = summary ? '1' : '0';
		}

		return dateTime + key;
	}

	@Override
	public void deleteTrips(String filename) {

		File directory = new File(Utils.appendFilePath(activity.getFilesDir(), new StringBuilder(), "/trips"));
		// Names are matched as a whole against a regular expression built from filename and a
		// one-extension suffix. When FileNameMatcher's preference is set, only .png files are
		// removed.
		String pattern = Utils.concat2(filename, "\\.[^.]*");

		String[] list = directory.list(new FileNameMatcher(pattern));

		for (int i = 0; i < list.length; i++) {
			new File(directory, list[i]).delete();
		}
	}

	@Override
	public String getTripPath(String filename) {

		File directory = new File(Utils.appendFilePath(activity.getFilesDir(), new StringBuilder(), "/trips"));
		File tmp = new File(directory, filename);

		return tmp.getPath();
	}

	@Override
	public void loadTripList() {

		File directory = new File(Utils.appendFilePath(activity.getFilesDir(), new StringBuilder(), "/trips"));
		String[] list = directory.list(new FileTypeFilter(2));

		// When listing fails, the previous tripNames stays in place.
		if (list != null) {

			// Reverse string order puts the newest trips first because names begin with a
			// zero-padded start time.
			Arrays.sort(list, Collections.reverseOrder());
			tripNames = list;
		}
	}

	@Override
	public void saveTrip(TripV3 trip) {

		File directory = new File(Utils.appendFilePath(activity.getFilesDir(), new StringBuilder(), "/trips"));

		// create directory if not exists
		if (!directory.exists()) {
			directory.mkdirs();
		}

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {

			// The same start time and key give the same name, so a later save overwrites the
			// earlier file.
			File file = new File(directory, getTripFileName(trip) + ".trp");

			// write to file
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(trip);
			oos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Closing runs after the try, so a stream that failed during writeObject is still closed.
		if (oos != null) {

			try {
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (fos != null) {

			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String[] listTempFiles(String extension, boolean recursive) {

		// listup files in temp directory
		File directory = new File(Utils.appendFilePath(activity.getFilesDir(), new StringBuilder(), "/temp"));
		String[] list = directory.list(new SuffixFilter(recursive, extension));

		if (list != null) {

			// result is sorted with ascending order
			Arrays.sort(list);
			return list;
		}

		// A missing temp folder yields an empty array instead of null, so callers can loop without
		// a check.
		return new String[0];
	}
}
