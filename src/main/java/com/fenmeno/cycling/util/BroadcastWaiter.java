package com.fenmeno.cycling.util;

import android.content.Context;

import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;

/**
 * Waits for local broadcasts: listeners are added by action, then register() starts receiving
 * them and unregister() stops. The older views and services reach app.core2.LocalReceiverManager
 * through this.
 */
public class BroadcastWaiter {

	public interface Listener extends ReceiverCallback {
	}

	private final LocalReceiverManager manager;

	/**
	 * @param group Group name, so that unregisterAll can stop every waiter of the group.
	 */
	public BroadcastWaiter(Context context, String group) {
		this.manager = new LocalReceiverManager(context, group);
	}

	public static void unregisterAll(Context context, String group) {
		LocalReceiverManager.unregister(context, group);
	}

	public void addListener(String action, Listener listener) {
		manager.register(action, listener);
	}

	public void add(String action, Listener listener) {
		addListener(action, listener);
	}

	public void addAction(String action, Listener listener) {
		addListener(action, listener);
	}

	public void register() {
		manager.registerWithSystem();
	}

	public void start() {
		register();
	}

	public void unregister() {
		manager.unregisterFromSystem();
	}

	public void stop() {
		unregister();
	}
}
