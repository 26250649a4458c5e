package app.core2;

/**
 * Queue that DriveBackupManager keeps for its Drive work; nothing is put into it yet.
 */
public final class EventQueue {
}
