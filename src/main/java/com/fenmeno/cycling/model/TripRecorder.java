package com.fenmeno.cycling.model;

/**
 * A host that records trips.
 */
public interface TripRecorder {

	void start();

	void pause();

	void resume();

	void setRecording(boolean recording);

	void finishRecording();

	void startTemporaryHeartRate(boolean active);

	/** Records laps interleaved with the track once the lap table is full. */
	void enableInterleave(boolean interleave);
}
