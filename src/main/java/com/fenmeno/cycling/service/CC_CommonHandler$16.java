/*
 * Watches characteristic-write results for one device while CC_CommonHandler syncs its sensors
 * through a SyncResult. When SETTING is acknowledged, it merges list into the handler's ccSensors
 * once, filters the result to the sensor types the computer supports, and registers the first
 * sensor. Each acknowledged REGISTER_SENSOR write sends the next sensor until none are left, and
 * then the sync succeeds. A nonzero status or a refused write ends it with fail, and results for
 * other addresses or characteristics are ignored.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleConstants.Uuids;

import java.util.ArrayList;
import java.util.UUID;

final class CC_CommonHandler$16 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final String address;
	final CC_CommonHandler.SyncResult result;
	final ArrayList list;
	CC_CommonHandler$16(CC_CommonHandler handler, String address, CC_CommonHandler.SyncResult result, ArrayList list) {
		this.handler = handler; this.address = address; this.result = result; this.list = list;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String addr = intent.getStringExtra("address");
		UUID uuid = (UUID)intent.getSerializableExtra("uuid");
		// A missing status reads as -1, which counts as failure below.
		int status = intent.getIntExtra("status", -1);
		if (addr.equals(address)) {
			if (uuid.equals(Uuids.Computer.SETTING)) {
				if (status != 0) {
					result.fail();
				} else {
					if (result.sensors == null) {
						synchronized (handler) {
							if (handler.ccSensors == null) {
								result.fail();
								return;
							}
							handler.mergeSensors(list);
							// From here result.sensors is the handler's ccSensors list itself, so
							// filterByUnits and each registerSensor call remove entries from
							// ccSensors as well.
							result.sensors = handler.ccSensors;
						}
					}
					CC_CommonHandler.filterByUnits(result.sensors, handler.characteristics);
					if (result.sensors.isEmpty()) {
						result.succeed();
					} else if (!handler.registerSensor(address, result.sensors)) {
						result.fail();
					}
				}
			} else if (uuid.equals(Uuids.Computer.REGISTER_SENSOR)) {
				if (status == 0) {
					if (result.sensors.isEmpty()) {
						result.succeed();
						return;
					} else if (handler.registerSensor(address, result.sensors)) {
						return;
					}
				}
				result.fail();
			}
		}
	}
}
