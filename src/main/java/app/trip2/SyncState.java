package app.trip2;

import app.trip.TrackAnalysis;

/**
 * Adds an enabled flag and a device name to TrackAnalysis. They start as false and null.
 */
public final class SyncState extends TrackAnalysis
{
	public boolean enabled;
	public String deviceName;

}
