/*
 * Sends the given device list through the connection's setting channel, after registering a
 * SwitchingCallback for the sensor-sync broadcast action. When the shared ride state has no
 * selected device address, it skips the sync: it dismisses the progress dialog and reports index 0
 * to the callbacks.
 */
package app.ui;

import android.content.Context;

import app.compat.FragmentManagerDelegate;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.dialog.ProgressDialogFragment;
import app.trip2.RideState;
import app.trip2.SettingChannel;

import java.util.ArrayList;

public final class SensorSyncTask implements Runnable {
	public final ArrayList devices;
	public final MultiTaskHandler connectionHolder;
	public final ProgressDialogFragment sensorSettings;
	public final OnIndexSelectedListener callbacks;
	public final LocalReceiverManager broadcastManager;
	
	public SensorSyncTask(MultiTaskHandler connectionHolder, ProgressDialogFragment sensorSettings, OnIndexSelectedListener callbacks, LocalReceiverManager broadcastManager, ArrayList devices) {
		this.connectionHolder = connectionHolder;
		this.sensorSettings = sensorSettings;
		this.callbacks = callbacks;
		this.broadcastManager = broadcastManager;
		this.devices = devices;
	}

	@Override
	public final void run() {
		String deviceId = RideState.INSTANCE.selectedAddress;
		MultiTaskHandler connectionHolder = this.connectionHolder;
		if (deviceId == null) {
			// The handler's context and delegate fields are cast to the types that dismissIn
			// needs.
			Context context = (Context) connectionHolder.context;
			FragmentManagerDelegate holder = (FragmentManagerDelegate) connectionHolder.delegate;
			
			this.sensorSettings.dismissIn(context, holder);
			this.callbacks.onIndexSelected(0);
			return;
		}

		SwitchingCallback callback = new SwitchingCallback(this, 5);
		
		// Registering before sendAccounts means a reply broadcast that arrives quickly is not
		// missed.
		this.broadcastManager.register("ACTION_CC_RD500B_SYNC_SENSORS", callback);
		this.broadcastManager.registerWithSystem();
		
		SettingChannel settingChannel = (SettingChannel) connectionHolder.channel;
		settingChannel.sendAccounts(this.devices);
	}
}
