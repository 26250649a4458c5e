/*
 * Holds transfer progress that DataPacketSender updates while synchronized on this instance.
 */
package app.broadcast;

public final class TransferState {
    public boolean active;
    public long updatedAt;
    public int status;
}
