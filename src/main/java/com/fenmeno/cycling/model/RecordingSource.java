package com.fenmeno.cycling.model;

/**
 * A host that can load the track of a recorded trip.
 */
public interface RecordingSource {

	void loadTrack(String path);
}
