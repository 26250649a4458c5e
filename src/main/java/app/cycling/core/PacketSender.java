/*
 * Receives packet pairs from sendFrame; returning true records the frame as sent.
 */
package app.cycling.core;

public interface PacketSender {
	void onStart();

	void onStop();

	void onPause();

	void onClear();

	void onReset();

	boolean send(byte[] firstPacket, byte[] secondPacket, boolean changed, long timestamp);
}
