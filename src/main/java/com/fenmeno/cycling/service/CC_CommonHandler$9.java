/*
 * Handles the acknowledgements while a sensor is being removed. A successful UNREGISTER_SENSOR
 * write either succeeds at once or, with needsPrimary, writes COMMIT. The first COMMIT
 * acknowledgement sets notified and reads SENSOR_STATUS, which CC_CommonHandler$8 checks and may
 * answer with another unregister. The next COMMIT acknowledgement finds notified set and succeeds,
 * so the status check is repeated at most once.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleConstants.Uuids;

import java.util.UUID;

final class CC_CommonHandler$9 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final String address;
	final boolean needsPrimary;
	final CC_CommonHandler.SensorUpdate update;
	CC_CommonHandler$9(CC_CommonHandler handler, String address, boolean needsPrimary, CC_CommonHandler.SensorUpdate update) {
		this.handler = handler; this.address = address; this.needsPrimary = needsPrimary; this.update = update;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String addr = intent.getStringExtra("address");
		UUID uuid = (UUID)intent.getSerializableExtra("uuid");
		int status = intent.getIntExtra("status", -1);
		if (addr.equals(address)) {
			if (uuid.equals(Uuids.Computer.UNREGISTER_SENSOR)) {
				if (status == 0) {
					if (needsPrimary) {
						if (!handler.bleManager.writeCharacteristic(address, Uuids.Computer.COMMIT, new byte[]{})) {
							update.fail();
						}
					} else {
						update.succeed();
					}
				} else {
					update.fail();
				}
			} else if (uuid.equals(Uuids.Computer.COMMIT)) {
				if (status == 0) {
					if (update.notified) {
						update.succeed();
					} else {
						update.notified = true;
						if (!handler.bleManager.readCharacteristic(address, Uuids.Computer.SENSOR_STATUS)) {
							update.fail();
						}
					}
				} else {
					update.fail();
				}
			}
		}
	}
}
