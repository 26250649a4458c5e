/*
 * Keeps NetworkState.INSTANCE.connected in step with the platform: true when a network becomes
 * available, false when one is lost.
 */
package app.trip2;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkStateCallback
extends ConnectivityManager.NetworkCallback
{
	@Override
	public void onAvailable
	(Network network)
	{
		NetworkState state = NetworkState.INSTANCE;
		
		state.connected = true;
	}
	
	@Override
	public void onLost
	(Network network)
	{
		NetworkState state = NetworkState.INSTANCE;
		
		state.connected = false;
	}
}
