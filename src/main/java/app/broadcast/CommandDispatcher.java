/*
 * Reacts to loaded computer settings in one of three ways, chosen by the kind given at
 * construction. Kind 0 marks the device controller's computer as running and ticks it. Kind 1
 * builds a receiver manager that listens for BLE characteristic read/write status on the session's
 * address, then stops the service notification. Any other kind applies the settings to the bridge
 * computer, stamps the send time, resets its encoder and sends a frame.
 */
package app.broadcast;

import android.os.SystemClock;

import app.cache.ChannelSeries;
import app.core2.LocalReceiverManager;
import app.cycling.core.CyclingComputer2;
import app.holder.ComputerBridge;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;

import java.util.ArrayList;

public final class CommandDispatcher implements SettingListener {
    public final int kind;
    public final ServiceCallbacks owner;

    public CommandDispatcher(ServiceCallbacks callbacks, int kind) {
        this.kind = kind;
        this.owner = callbacks;
    }

    @Override
    public final void onSettingsLoaded(ComputerSetting settings, byte[] unused, ArrayList unused2) {
        switch (this.kind) {
            case 0: {
                DeviceController dc = this.owner.service.deviceController;
                dc.computer.running = true;
                SystemClock.elapsedRealtime();
                dc.computer.tick();
                break;
            }
            case 1: {
                LoggerService svc = this.owner.service;
                DeviceSession bm = svc.deviceSession;
                NotificationHelper nh = svc.notificationHelper;
                LocalReceiverManager lrManager = new LocalReceiverManager(bm.service, "v");
                ChannelSeries channelSeries = new ChannelSeries(lrManager, nh, 22);
                ChannelSeries statusHandler = new ChannelSeries(bm.address, channelSeries, 23);
                lrManager.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS", statusHandler);
                lrManager.registerWithSystem();
                lrManager.unregisterFromSystem();
                nh.stopNotification();
                break;
            }
            default: {
                ComputerBridge rc = this.owner.service.computerBridge;
                // A null settings object skips only the apply step; the computer is still
                // restarted and a frame is still sent.
                if (settings != null) {
                    ((CyclingComputer2) rc.computer).applySetting(settings);
                }
                CyclingComputer2 comp = (CyclingComputer2) rc.computer;
                comp.running = true;
                comp.sendTimestamp = SystemClock.elapsedRealtime();
                ((CyclingComputer2) rc.computer).encoder.resetAll();
                ((CyclingComputer2) rc.computer).sendFrame(true);
                break;
            }
        }
    }
}
