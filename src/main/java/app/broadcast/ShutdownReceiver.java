/*
 * Receiver callback that ends the owner's sync on any broadcast it gets; all three branches of the
 * mode switch call finishSync, so the mode never changes the outcome.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import app.cache.ActionDispatcher;
import app.core2.ReceiverCallback;

public final class ShutdownReceiver implements ReceiverCallback {
	public final int mode;
	public final ActionDispatcher owner;

	public ShutdownReceiver(ActionDispatcher owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		switch (mode) {
			case 0: {
				owner.finishSync();
				return;
			}
			case 1: {
				owner.finishSync();
				return;
			}
			default: {
				owner.finishSync();
			}
		}
	}

}
