/*
 * Pairs a MainActivity with a DispatchReceiver built from this holder and the value 6; both fields
 * are fixed at construction.
 */
package app.trip2;

import app.cycling.callback.DispatchReceiver;
import com.fenmeno.cycling.MainActivity;

public final class ActivityHolder
{
	public final DispatchReceiver callback;
	public final MainActivity activity;

	public ActivityHolder(MainActivity activity)
	{
		this.callback = new DispatchReceiver(this, 6);
		this.activity = activity;
	}
}
