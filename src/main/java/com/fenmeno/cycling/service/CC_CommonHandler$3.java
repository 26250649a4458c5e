/*
 * Passes a setting-read result to its SettingNotifier: status 0 hands on the received
 * ComputerSetting, and any other or missing status finishes with no setting. In both cases the
 * notifier broadcasts and then unregisters its waiter. No address check is made.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.type.ComputerSetting;

final class CC_CommonHandler$3 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final CC_CommonHandler.SettingNotifier notifier;
	CC_CommonHandler$3(CC_CommonHandler handler, CC_CommonHandler.SettingNotifier notifier) {
		this.handler = handler; this.notifier = notifier;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra("status", -1);
		if (status == 0) {
			ComputerSetting computerSetting = (ComputerSetting) intent.getParcelableExtra("computerSetting");
			notifier.finish(computerSetting);
		} else {
			notifier.finish();
		}
	}
}
