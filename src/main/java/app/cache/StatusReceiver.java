package app.cache;

import android.content.Context;
import android.content.Intent;

import app.broadcast.CdtsTripSync;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import ble.protocol.StatusUuids;

import java.util.UUID;

/**
 * Waits for the write status of the computer's state characteristic (0x4053) that is sent when
 * an MCU transfer ends, then unregisters the receivers it was registered with.
 */
public final class StatusReceiver implements ReceiverCallback {
    public final CdtsTripSync sync;
    public final LocalReceiverManager receivers;

    /**
     * The kind and the flag only pick this overload, as in the other kind-switched receivers;
     * neither is stored.
     */
    public StatusReceiver(CdtsTripSync sync, LocalReceiverManager receivers, int kind, boolean swapped) {
        this.sync = sync;
        this.receivers = receivers;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("address");
        UUID uuid = (UUID) intent.getSerializableExtra("uuid");
        if (this.sync.deviceAddress.equals(address) && StatusUuids.characteristic4053.equals(uuid)) {
            this.receivers.unregisterFromSystem();
        }
    }
}
