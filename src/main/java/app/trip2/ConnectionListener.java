/*
 * Callback pair notified when a connection opens and when it closes.
 */
package app.trip2;

public interface ConnectionListener
{
	void onConnected ();
	void onDisconnected ();
}
