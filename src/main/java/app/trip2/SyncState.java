package app.trip2;

import app.trip.TrackAnalysis;

/**
 * Adds whether the trip has a thumbnail image, and its path, to TrackAnalysis. They start as false and null.
 */
public final class SyncState extends TrackAnalysis
{
	public boolean thumbnail;
	public String thumbnailPath;

}
