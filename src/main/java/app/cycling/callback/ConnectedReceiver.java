/*
 * Reacts to the broadcast sent after a cycle computer connects. If the intent's index is 0, it
 * saves the unit setting, uploads sensors and sends the units back to the device; any other index
 * sends coded action 23 instead. In both cases it then broadcasts ACTION_CC_CONNECTED and calls
 * unregisterFromSystem on completion. All collaborators are fixed at construction.
 */
package app.cycling.callback;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceBinding;
import app.ble.SensorStore;
import app.action.CodedAction;
import app.compat.BaseActivity;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.trip2.SettingsStore;

public final class ConnectedReceiver implements ReceiverCallback {
    public final LocalReceiverManager completion;
    public final ArrayList items;
    public final SensorStore settings;
    public final BaseActivity broadcaster;
    public final int slot;
    public final ServiceBinding channel;
    public final ArrayList pending;
    public final ArrayList extra;

    public ConnectedReceiver(ArrayList pending, ArrayList extra, ServiceBinding channel,
            SensorStore settings, int slot, ArrayList items,
            BaseActivity broadcaster, LocalReceiverManager completion) {
        this.pending = pending;
        this.extra = extra;
        this.channel = channel;
        this.settings = settings;
        this.slot = slot;
        this.items = items;
        this.broadcaster = broadcaster;
        this.completion = completion;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing index extra defaults to -1 and so takes the coded-action branch.
        if (intent.getIntExtra("index", -1) == 0) {
            // pending then holds its own items followed by extra when it is passed to
            // uploadSensors.
            pending.addAll(extra);
            // slot is the unit value: it is stored in SettingsStore here and later sent with
            // FitHeaderPacket kind 4, which calls setMode.
            SettingsStore.INSTANCE.setUnits(slot);
            SensorUploader.uploadSensors(channel, settings, pending, items);
            // the computer's units go back to it: the connection's sync wrote the phone's
            channel.runWhenBound(new FitHeaderPacket(slot, 4));
        } else {
            channel.runWhenBound(new CodedAction(23));
        }
        AndroidCompatHelper.getLocalBroadcaster(broadcaster).sendBroadcast(new Intent("ACTION_CC_CONNECTED"));
        completion.unregisterFromSystem();
    }
}
