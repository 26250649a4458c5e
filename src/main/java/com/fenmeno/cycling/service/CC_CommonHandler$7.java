/*
 * Waits for the File.RESET write result on the watched address. Status 0 broadcasts RESET_RESULT
 * with 0 and unregisters, and any other status calls fail, which sends -1.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleConstants.Uuids;

import java.util.UUID;

final class CC_CommonHandler$7 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final String address;
	final CC_CommonHandler.ResetCallback resetCallback;
	CC_CommonHandler$7(CC_CommonHandler handler, String address, CC_CommonHandler.ResetCallback resetCallback) {
		this.handler = handler; this.address = address; this.resetCallback = resetCallback;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String addr = intent.getStringExtra("address");
		UUID uuid = (UUID)intent.getSerializableExtra("uuid");
		int status = intent.getIntExtra("status", -1);
		if (addr.equals(address)) {
			if (uuid.equals(Uuids.File.RESET)) {
				if (status == 0) {
					// ResetCallback has no success method, so the listener sends the 0 status
					// itself and unregisters.
					resetCallback.broadcastStatus(0);
					resetCallback.waiter.unregister();
				} else {
					resetCallback.fail();
				}
			}
		}
	}
}
