/*
 * Waits for a broadcast about a BLE characteristic. When the broadcast names the transporter's
 * device and the file-transport characteristic, it stops the BroadcastWaiter and disconnects that
 * device through the transporter's BLE manager.
 */
package com.fenmeno.cycling.service;

import android.content.Context;
import android.content.Intent;

import com.fenmeno.cycling.constant.BleUuids;
import com.fenmeno.cycling.util.BroadcastWaiter;

import java.util.UUID;

final class DisconnectListener implements BroadcastWaiter.Listener {

    final CCFileTransporter transporter;
    final BroadcastWaiter waiter;

    DisconnectListener(CCFileTransporter transporter, BroadcastWaiter waiter) {
        this.transporter = transporter;
        this.waiter = waiter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The address and uuid extras must be present, because a missing one makes the equals
        // checks below throw.
        String address = intent.getStringExtra("address");
        UUID uuid = (UUID) intent.getSerializableExtra("uuid");
        int state = intent.getIntExtra("status", -1);

        if (address.equals(transporter.deviceAddress)
                && uuid.equals(BleUuids.Services.FileTransport.CHARACTERISTIC)) {
            waiter.stop();
            transporter.bleManager.disconnect(transporter.deviceAddress);
        }
    }
}
