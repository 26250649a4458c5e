/*
 * Registers the sensors held in a ListResult, one for each acknowledged write. Each
 * REGISTER_SENSOR acknowledgement sends the next sensor. When the list is empty, the run succeeds
 * at once, or, if needsWrite is set, writes COMMIT first. The first COMMIT acknowledgement sets
 * notified and registers again, and a later one finishes the run.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleConstants.Uuids;

import java.util.UUID;

final class CC_CommonHandler$2 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final String address;
	final CC_CommonHandler.ListResult result;
	final boolean needsWrite;
	CC_CommonHandler$2(final CC_CommonHandler handler, String address, CC_CommonHandler.ListResult result, boolean needsWrite) {
		this.handler = handler; this.address = address; this.result = result; this.needsWrite = needsWrite;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String addr = intent.getStringExtra("address");
		UUID uuid = (UUID)intent.getSerializableExtra("uuid");
		// Any status other than 0, including the -1 used when the status is missing, fails the
		// whole registration.
		int status = intent.getIntExtra("status", -1);
		if (addr.equals(address)) {
			if (uuid.equals(Uuids.Computer.REGISTER_SENSOR)) {
				if (status == 0) {
					if (result.sensors.isEmpty()) {
						if (needsWrite) {
							if (!handler.bleManager.writeCharacteristic(address, Uuids.Computer.COMMIT, new byte[]{})) {
							 	result.fail();
							}
						} else {
							result.succeed();
						}
					} else if (!handler.registerSensor(address, result.sensors)) {
						result.fail();
					}
				} else {
					result.fail();
				}
			} else if (uuid.equals(Uuids.Computer.COMMIT)) {
				if (status == 0) {
					if (result.notified) {
						result.succeed();
					} else {
						result.notified = true;
						if (!handler.registerSensor(address, result.sensors)) {
							result.fail();
						}
					}
				} else {
					result.fail();
				}
			}
		}
	}
}
