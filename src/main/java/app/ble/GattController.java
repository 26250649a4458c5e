/*
 * Drives one GATT connection for a profile: connect, two teardown calls taking a reason, an int
 * state, and per-index write, read and notify callbacks.
 */
package app.ble;

public interface GattController {
	BleProfile getProfile();

	void connect(BleProfile profile, String address, int timeout,
			boolean autoReconnect);

	void close(int reason);

	void disconnect2(int reason);

	WriteCallback getWriteCallback(int serviceIndex, int charIndex);

	ReadCallback getReadCallback(int serviceIndex, int charIndex);

	void setState(int state);

	int getState();

	NotifyCallback getNotifyCallback(int serviceIndex, int charIndex);
}
