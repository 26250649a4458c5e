/*
 * Handles status broadcasts for characteristic writes and advances a settings write one
 * characteristic at a time. Each status for the receiver's address is matched by UUID; success
 * queues the next write through the session's GattManager, and the final step unregisters the
 * receiver manager, stops the notification, broadcasts the overwrite and clears the session's
 * pending flag. The ActionDispatcher carries the receiver manager, notification helper and session
 * in the first, second and third fields that onReceive casts.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Waypoints;

import app.cache.ActionDispatcher;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.intent.Utils;
import ble.protocol.CustomUuids;

import java.util.UUID;

/**
 * Walks one device through a fixed chain of settings writes. Each successful status queues the
 * next write, and any failure calls fail. With writeMode the order is 4022, 402f, 4091,
 * 4023, 4092. Without it, the chain stops at 4022 and finishes at 4091.
 */
public final class SettingsResponseReceiver implements ReceiverCallback {
    public final DeviceSession session;
    public final String address;
    public final boolean writeMode;
    public final LapScreenSetting lapScreenSetting;
    public final ActionDispatcher callback;
    public final ScreenSetting screenSetting;
    public final int flags;
    public final NotificationHelper listener;
    public final Waypoints waypoints;
    public final ComputerSetting2 computerSetting;

    public SettingsResponseReceiver(DeviceSession s, String a, boolean w, LapScreenSetting lss, ActionDispatcher cb, ScreenSetting ss, int f, NotificationHelper l, Waypoints wp, ComputerSetting2 cs) {
        this.session = s;
        this.address = a;
        this.writeMode = w;
        this.lapScreenSetting = lss;
        this.callback = cb;
        this.screenSetting = ss;
        this.flags = f;
        this.listener = l;
        this.waypoints = wp;
        this.computerSetting = cs;
    }

    /**
     * Runs once per status broadcast; the step taken depends on which characteristic the status
     * names, not on the order in which statuses arrive.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String devAddr = intent.getStringExtra("address");
        UUID uuid = (UUID) intent.getSerializableExtra("uuid");
        // A missing status extra reads as -1 and, like any value other than 0, leads to fail.
        int status = intent.getIntExtra("status", -1);
        // Statuses for other devices are ignored, leaving the chain waiting.
        if (!devAddr.equals(this.address)) {
            return;
        }
        if (uuid.equals(CustomUuids.characteristic4022)) {
            final DeviceSession session = this.session;
            if (status == 0) {
                if (this.writeMode) {
                    final String devAddr2 = this.address;
                    LapScreenSetting val = this.lapScreenSetting;
                    // The lap-screen broadcast is sent as soon as the 402f write is queued, before
                    // that write's own status arrives.
                    if (session.bleManager.writeCharacteristic(devAddr2, CustomUuids.characteristic402f, val)) {
                        Intent intent2 = new Intent("ACTION_CC_SC100B_LAP_SCREEN_SETTING_WRITE");
                        intent2.putExtra("status", 0);
                        intent2.putExtra("lapScreenSetting", (Parcelable) val);
                        AndroidCompatHelper.getLocalBroadcaster(session.service).sendBroadcast(intent2);
                        return;
                    }
                    // fail is called both when a write cannot be queued and on a non-zero status.
                    this.callback.fail();
                    return;
                }
                // Without writeMode nothing more is queued from this status.
                LoggerService service = session.service;
                return;
            }
            this.callback.fail();
            return;
        }
        if (uuid.equals(CustomUuids.characteristic4091)) {
            final DeviceSession session2 = this.session;
            LoggerService service2 = session2.service;
            if (status == 0) {
                if (this.writeMode) {
                    final String devAddr3 = this.address;
                    ScreenSetting val2 = this.screenSetting;
                    // Only with writeMode does a 4091 success go on to 4023; the screen-setting
                    // broadcast also carries the session's deviceType.
                    if (session2.bleManager.writeCharacteristic(devAddr3, CustomUuids.characteristic4023, val2)) {
                        Intent intent4 = Utils.createIntentWithExtra(0, "ACTION_CC_SC100B_SCREEN_SETTING_WRITE", "status");
                        intent4.putExtra("CEDSCharacteristics", session2.deviceType);
                        intent4.putExtra("screenSetting", (Parcelable) val2);
                        AndroidCompatHelper.getLocalBroadcaster(this.session.service).sendBroadcast(intent4);
                        return;
                    }
                    this.callback.fail();
                    return;
                }
                long elapsed = SystemClock.elapsedRealtime();
                // Finishing unregisters the receiver manager and stops the notification held by
                // the callback, broadcasts the overwrite with this receiver's flags and listener,
                // then clears the session's pending flag.
                LoggerService service3 = ((DeviceSession) ((ActionDispatcher) this.callback).third).service;
                ((LocalReceiverManager) ((ActionDispatcher) this.callback).first).unregisterFromSystem();
                ((NotificationHelper) ((ActionDispatcher) this.callback).second).stopNotification();
                this.session.broadcastOverwrite(this.address, this.flags, this.listener);
                this.session.pending = false;
                return;
            }
            this.callback.fail();
            return;
        }
        // UUIDs outside the chain fall through every test below and are ignored.
        DeviceSession session5 = this.session;
        if (uuid.equals(CustomUuids.characteristic4023)) {
            LoggerService service4 = session5.service;
            if (status == 0) {
                final String dev4 = this.address;
                Waypoints wpt = this.waypoints;
                // Success after 4023 queues the waypoints to 4092; a write that cannot be queued
                // fails the chain.
                if (session5.bleManager.writeCharacteristic(dev4, CustomUuids.characteristic4092, wpt)) return;
                this.callback.fail();
                return;
            }
            this.callback.fail();
            return;
        }
        if (uuid.equals(CustomUuids.characteristic402f)) {
            final DeviceSession session6 = this.session;
            if (status == 0) {
                final String dev5 = this.address;
                ComputerSetting2 val3 = this.computerSetting;
                // A 402f success queues the second computer setting to 4091, whose status is
                // handled by the branch above.
                if (session6.bleManager.writeCharacteristic(dev5, CustomUuids.characteristic4091, val3)) return;
                this.callback.fail();
                return;
            }
            this.callback.fail();
            return;
        }
        // 4092 is the last step with writeMode; its success finishes the same way as a 4091
        // success without writeMode.
        if (uuid.equals(CustomUuids.characteristic4092)) {
            final DeviceSession session7 = this.session;
            if (status == 0) {
                long elapsed3 = SystemClock.elapsedRealtime();
                long lastHearbeat = session7.lastUpdate;
                LoggerService service3 = ((DeviceSession) ((ActionDispatcher) this.callback).third).service;
                ((LocalReceiverManager) ((ActionDispatcher) this.callback).first).unregisterFromSystem();
                ((NotificationHelper) ((ActionDispatcher) this.callback).second).stopNotification();
                this.session.broadcastOverwrite(this.address, this.flags, this.listener);
                this.session.pending = false;
                return;
            }
            this.callback.fail();
        }
    }
}
