/*
 * Shared holder for a ConnectivityManager, a NetworkStateCallback and the connected flag that
 * callback updates.
 */
package app.trip2;

import android.net.ConnectivityManager;

public final class NetworkState
{
	public static final NetworkState INSTANCE = new NetworkState ();
	
	public ConnectivityManager connectivityManager;
	public NetworkStateCallback callback;
	
	public boolean connected;
}
