package app.settings;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import app.broadcast.CompletionCallback;
import app.broadcast.DeviceController;
import app.core2.ReceiverCallback;
import ble.protocol.CustomUuids;

import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;

/**
 * Walks a DeviceController's computer through the settings writes that follow the computer
 * setting: each successful status queues the next write, 4022 then 4024 (external display), 4023
 * (screen) and 402f (lap screen). A failed status, a write that cannot be queued, or the last
 * status ends the chain through the completion callback.
 */
public final class TripPage implements ReceiverCallback {
    public final DeviceController controller;
    public final String address;
    public final ExternalDisplaySetting externalDisplay;
    public final CompletionCallback completion;
    public final ScreenSetting screen;
    public final LapScreenSetting lapScreen;
    public final int kind;

    public TripPage(DeviceController controller, String address, ExternalDisplaySetting externalDisplay, CompletionCallback completion, ScreenSetting screen, LapScreenSetting lapScreen, int kind) {
        this.controller = controller;
        this.address = address;
        this.externalDisplay = externalDisplay;
        this.completion = completion;
        this.screen = screen;
        this.lapScreen = lapScreen;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Status broadcasts for other devices are ignored.
        if (!this.address.equals(intent.getStringExtra("address"))) {
            return;
        }
        UUID uuid = (UUID) intent.getSerializableExtra("uuid");
        if (intent.getIntExtra("status", -1) != 0) {
            this.completion.onComplete();
            return;
        }
        boolean queued;
        if (CustomUuids.characteristic4022.equals(uuid)) {
            queued = this.controller.bleManager.writeCharacteristic(this.address, CustomUuids.characteristic4024, this.externalDisplay);
        } else if (CustomUuids.characteristic4024.equals(uuid)) {
            queued = this.controller.bleManager.writeCharacteristic(this.address, CustomUuids.characteristic4023, this.screen);
        } else if (CustomUuids.characteristic4023.equals(uuid)) {
            queued = this.controller.bleManager.writeCharacteristic(this.address, CustomUuids.characteristic402f, this.lapScreen);
        } else if (CustomUuids.characteristic402f.equals(uuid)) {
            queued = false;
        } else {
            return;
        }
        if (!queued) {
            this.completion.onComplete();
        }
    }
}
