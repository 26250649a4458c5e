/*
 * Four recording states: Ready, Recording, Pause and AutoPause.
 */
package app.ui;

public enum RecordingState2 {
   Ready,
   Recording,
   Pause,
   AutoPause
}
