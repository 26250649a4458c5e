/*
 * Handles each File.INFO result of a trip listing. A trip at a new index that isNew accepts gets
 * the display mode for the handler's characteristics and is collected. A File.LIST write then asks
 * for the next entry, which CC_CommonHandler$5 turns into another INFO read. Index 255 ends the
 * loop by broadcasting the collected trips and unregistering.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleConstants.Uuids;
import com.fenmeno.cycling.device.CCHelper;
import com.fenmeno.cycling.type.TripCC;

final class CC_CommonHandler$6 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final CC_CommonHandler.TripCollector collector;
	final String address;
	CC_CommonHandler$6(CC_CommonHandler handler, CC_CommonHandler.TripCollector collector, String address) {
		this.handler = handler; this.collector = collector; this.address = address;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra("status", -1);
		int index = intent.getIntExtra("index", -1);
		TripCC trip = (TripCC) intent.getParcelableExtra("tripCC");
		new StringBuilder("FILE_INFO ").append(status).append(" ").append(index);
		if (status == 0) {
			if (index != 255) {
				// If the index repeats the previous one, that trip is not added, but the listing
				// still advances.
				if (collector.lastIndex != index && collector.isNew(trip)) {
					trip.displayMode = CCHelper.getDisplayMode(handler.characteristics);
					collector.trips.add(trip);
					collector.lastIndex = index;
				}
				boolean result = handler.bleManager.writeCharacteristic(address, Uuids.File.LIST, new byte[] {});
				if (!result) {
					collector.finish();
				}
			} else {
				collector.broadcastTrips(collector.trips);
				collector.waiter.unregister();
			}
		} else {
			collector.finish();
		}
	}
}
