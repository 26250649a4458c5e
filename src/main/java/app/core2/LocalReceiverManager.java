/*
 * Routes local broadcasts to callbacks. register adds action and callback pairs, and
 * registerWithSystem installs one DispatchReceiver for all their actions plus an unregister
 * action. Pairs added after registerWithSystem are left out of the filter until it is called
 * again. The static unregister sends that action with a group extra.
 */
package app.core2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashSet;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.cycling.callback.DispatchReceiver;
import app.dialog.SimpleDialogFragment;

// Registers a local broadcast receiver for a set of actions.
public final class LocalReceiverManager {

	/**
	 * @param group Group name, recorded when not null.
	 */
	public LocalReceiverManager(Context context, String group) {
		if (context != null) {
			// The application context replaces any given one, so the manager does not keep the
			// caller's context.
			Context app = context.getApplicationContext();
			if (app != null) context = app;
		}
		this.context = context;
		this.group = group;
		// A null group is kept but not recorded in registeredGroups.
		if (group == null) return;
		registeredGroups.add(group);
	}

	/**
	 * Broadcasts a request to unregister receivers of [group].
	 */
	public static void unregister(Context context, String group) {
		if (context != null) {
			Context app = context.getApplicationContext();
			if (app != null) context = app;
		}
		Intent intent = new Intent(ACTION_LOCAL_BROADCAST_RECEIVER_UNREGISTER);
		intent.putExtra("group", group);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public void register(String group, ReceiverCallback receiver) {
		registrations.add(new ReceiverRegistration(this, group, receiver));
	}

	public void registerWithSystem() {
		// Dropping the previous receiver first keeps at most one live registration per manager.
		unregisterFromSystem();
		IntentFilter intentFilter = new IntentFilter();
		// Each registration's group string serves as an intent action.
		for (ReceiverRegistration registration : registrations) intentFilter.addAction(registration.group);
		intentFilter.addAction(ACTION_LOCAL_BROADCAST_RECEIVER_UNREGISTER);
		systemReceiver = new DispatchReceiver(this, 10);
		dialogsShown = SimpleDialogFragment.shown;
		LocalBroadcastManager.getInstance(context).registerReceiver(systemReceiver, intentFilter);
	}

	synchronized public void unregisterFromSystem() {
		// Returns at once when nothing is registered, so repeated calls do nothing.
		if (systemReceiver == null) return;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(systemReceiver);
		systemReceiver = null;
	}

	@Override
	public final void finalize() throws Throwable {
		ArrayList<ReceiverRegistration> registrations = this.registrations;
		try {
			super.finalize();
		} finally {
			// Unregistering runs even if super.finalize throws, and the registrations are emptied
			// after it.
			unregisterFromSystem();
			registrations.clear();
		}
	}

	public final String group;
	public final Context context;

	public DispatchReceiver systemReceiver;
	/** SimpleDialogFragment.shown when registered: the dialogs shown before, whose -1 is not this manager's. */
	public int dialogsShown;
	public final ArrayList<ReceiverRegistration> registrations = new ArrayList<>();

	private static final String ACTION_LOCAL_BROADCAST_RECEIVER_UNREGISTER = "ACTION_LOCAL_BROADCAST_RECEIVER_UNREGISTER";
	public static final HashSet<String> registeredGroups = new HashSet<>(); // Groups of all created managers

}
