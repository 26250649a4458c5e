/*
 * Advances a trip listing: a successful File.LIST write for the watched address is followed by a
 * File.INFO read, whose answer CC_CommonHandler$6 handles. A failed status or a refused read ends
 * the collection through finish, which broadcasts a null trip list. Events for other
 * characteristics are ignored.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleConstants.Uuids;

import java.util.UUID;

final class CC_CommonHandler$5 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final String address;
	final CC_CommonHandler.TripCollector collector;
	CC_CommonHandler$5(CC_CommonHandler handler, String address, CC_CommonHandler.TripCollector collector) {
		this.handler = handler; this.address = address; this.collector = collector;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String addr = intent.getStringExtra("address");
		UUID uuid = (UUID)intent.getSerializableExtra("uuid");
		int status = intent.getIntExtra("status", -1);
		if (addr.equals(address) && uuid.equals(Uuids.File.LIST)) {
			if (status == 0) {
				boolean result = handler.bleManager.readCharacteristic(address, Uuids.File.INFO);
				if (!result) {
					collector.finish();
				}
			} else {
				collector.finish();
			}
		}
	}
}
