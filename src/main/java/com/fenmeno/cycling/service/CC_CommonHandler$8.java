/*
 * Checks a sensor's status after an update. It reads the first byte of the SENSOR_STATUS value: 0
 * means success, which removes the sensor by name from ccSensors and broadcasts SENSOR_UPDATED
 * with 0. Any other byte writes UNREGISTER_SENSOR again, using the 10-byte form from
 * toSensorBytes, and CC_CommonHandler$9 handles that acknowledgement.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleConstants.Uuids;
import com.fenmeno.cycling.type.Sensor;

import java.util.UUID;

final class CC_CommonHandler$8 implements com.fenmeno.cycling.util.BroadcastWaiter.Listener {
	final CC_CommonHandler handler;
	final String address;
	final CC_CommonHandler.SensorUpdate updateCb;
	final Sensor sensor;
	CC_CommonHandler$8(CC_CommonHandler handler, String address, CC_CommonHandler.SensorUpdate done, Sensor sensor) {
		this.handler = handler; this.address = address; this.updateCb = done; this.sensor = sensor;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		String addr = intent.getStringExtra("address");
		UUID uuid = (UUID)intent.getSerializableExtra("uuid");
		int status = intent.getIntExtra("status", -1);
		if (addr.equals(address)) {
			if (uuid.equals(Uuids.Computer.SENSOR_STATUS)) {
				if (status == 0) {
					byte[] value = intent.getByteArrayExtra("value");
					// The value must hold at least one byte when status is 0.
					if (value[0] == 0) {
						updateCb.succeed();
					} else {
						byte[] bytes = CC_CommonHandler.toSensorBytes(sensor.name, sensor.identity);
						if (!handler.bleManager.writeCharacteristic(address, Uuids.Computer.UNREGISTER_SENSOR, bytes)) {
							updateCb.fail();
						}
					}
				} else {
					updateCb.fail();
				}
			}
		}
	}
}
