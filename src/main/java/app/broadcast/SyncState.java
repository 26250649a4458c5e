/*
 * Names the states a trip sync with a device can be in.
 */
package app.broadcast;

public enum SyncState {
    Ready,
    Done,
    TripSummary,
    TripInformationOnly,
    TripInformation,
    TripFileSize,
    TripFile,
    TripRemoving,
    TripSilentRemoving,
    DFU,
    MCU
}
