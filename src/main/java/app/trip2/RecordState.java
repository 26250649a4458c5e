/*
 * States of trip recording: ready, running, paused and auto-paused.
 */
package app.trip2;

public enum RecordState {
    Ready,
    Run,
    Pause,
    AutoPause
}
