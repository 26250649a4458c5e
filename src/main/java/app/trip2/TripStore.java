/*
 * Contract for saving, listing, naming, locating and deleting trip files and for listing temp
 * files; TripFileStore implements it over the app's files directory.
 */
package app.trip2;

import app.sensor.DeviceSettings;

import com.fenmeno.cycling.type.TripV3;

public interface TripStore {

	String buildFileName(long timestamp, char flag, boolean compressed, FileKind kind);

	DeviceSettings getStatistics(String filename);

	String getTrackName(String type);

	void clearCache(String type);

	void saveTrip(TripV3 trip);

	void deleteTrips(String filename);

	void loadTripList();

	String getTripFileName(TripV3 trip);

	String getTripPath(String filename);

	String[] listTempFiles(String extension, boolean recursive);
}
