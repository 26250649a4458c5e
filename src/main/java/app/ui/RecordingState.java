/*
 * Recording lifecycle states: ready, recording, paused, and saving with upload.
 */
package app.ui;

public enum RecordingState {
	Ready, Recording, Pause, SaveAndUpload;
}
