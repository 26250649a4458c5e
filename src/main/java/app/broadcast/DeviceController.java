/*
 * Sends commands to one cycling computer, chosen through address, over a GattManager: a disconnect
 * request, a settings write and a reset. The flags and firmwareVersion fields pick the disconnect
 * path, and writeSettings hands the status replies to a TripPage receiver that ends through a
 * CompletionCallback. A null address stops each command before anything is sent to the device.
 */
package app.broadcast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;

import app.ble.BleCommand;
import app.ble.GattManager;
import app.ble.CommandType;
import app.ble.TimedAddress;
import app.core2.LocalReceiverManager;
import app.cycling.core.CyclingComputer;
import app.settings.TripPage;
import ble.protocol.CcServiceUuids;
import ble.protocol.CustomUuids;
import ble.protocol.StatusUuids;

import java.util.Iterator;

public final class DeviceController {
    public Handler handler;
    public GattManager bleManager;
    public LoggerService service;
    public CyclingComputer computer;
    public String address;
    public String firmwareVersion;
    public int flags;
    public DataPacketSender firmware;
    /**
     * Computed once from the string by a_2.I; disconnect compares it with the same call applied to
     * firmwareVersion.
     */
    public static final int requiredVersion = androidx.media.a_2.I("2.2.0.a");

    public DeviceController() {
    }

    /**
     * Works on the service's computer and BLE manager; firmware packets go out through a sender
     * on the same manager.
     */
    public DeviceController(LoggerService service, GattManager bleManager) {
        this.service = service;
        this.bleManager = bleManager;
        this.handler = new Handler(Looper.getMainLooper());
        this.computer = service.mCyclingComputer;
        this.firmware = new DataPacketSender(service, bleManager);
    }

    public final void clearAddress() {
        this.address = null;
    }

    public final void disconnect() {
        boolean pkt2;
        String a = this.address;
        if (a == null) {
            return;
        }
        // The single acknowledged write needs both flag bit 8 and a firmwareVersion value at or
        // above requiredVersion; otherwise the same two bytes go out five times, each without a
        // response.
        boolean cond1 = (this.flags & 8) != 0;
        if (requiredVersion <= androidx.media.a_2.I(this.firmwareVersion)) {
            pkt2 = true;
        } else {
            pkt2 = false;
        }
        if (cond1 && pkt2) {
            byte[] opt2 = {1, 1};
            this.bleManager.writeCharacteristic((String)a, StatusUuids.characteristic4057, opt2);
        } else {
            int i;
            for (i = 0; i < 5; i++) {
                byte[] opt = {1, 1};
                this.bleManager.writeNoResponse(a, StatusUuids.characteristic4057, opt);
            }
        }
        long now = SystemClock.elapsedRealtime();
        this.bleManager.commandQueue.offer(new BleCommand(CommandType.Progress, "disconnectAll", null, null, Long.valueOf(now), 0));
        // The address stays in recentDevices until 5000 ms from now; the return inside the loop
        // leaves the method as soon as an existing entry is refreshed, so no duplicate entry is
        // added.
        long ts = SystemClock.elapsedRealtime() + 5000;
        java.util.ArrayList list = this.bleManager.recentDevices;
        // Refresh the expiry of this address, or add a new entry for it
        synchronized (list) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                TimedAddress entry = (TimedAddress) iterator.next();
                if (entry.address.equals(a)) {
                    entry.timestamp = ts;
                    return;
                }
            }
            TimedAddress added = new TimedAddress();
            added.address = a;
            added.timestamp = ts;
            list.add(added);
        }
    }

    public final void writeSettings(ComputerSetting c, ExternalDisplaySetting d, ScreenSetting s, LapScreenSetting l) {
        String a = this.address;
        // Clears bit 0x10 of features before the write and keeps the other bits, e.g. 0x0013
        // becomes 0x0003.
        int n = d.features & ~0x10;
        d.features = (short) n;
        LocalReceiverManager callback = new LocalReceiverManager(service, "y");
        // Built with the address, so onComplete also broadcasts ACTION_CC_OVERWROTE_SETTINGS; with
        // a null address it only unregisters the receiver manager.
        CompletionCallback callback2 = new CompletionCallback(this, a, callback);
        
        if (a == null) {
            callback2.onComplete();
            return;
        }
        
        synchronized (this) {
        }
        
        TripPage receiver = new TripPage(this, a, d, callback2, s, l, 2);
        // The status receiver is registered before any read or write is queued, so the first
        // status broadcast already reaches it.
        callback.register("ACTION_BLE_CHARACTERISTIC_RW_STATUS", receiver);
        callback.registerWithSystem();
        
        // The read of the CC service characteristic is queued ahead of the 4022 write; if either
        // cannot be queued, the write ends at once through onComplete.
        boolean handled = this.bleManager.readCharacteristic(a, CcServiceUuids.characteristic);
        if (!handled) {
            callback2.onComplete();
            return;
        }
        
        handled = this.bleManager.writeCharacteristic(a, CustomUuids.characteristic4022, c);
        if (!handled) callback2.onComplete();
    }

    public final void resetDevice() {
        String a = this.address;
        if (a == null) return;
        
        // The second write is queued only if the first one was accepted.
        byte[] cmd = {2, 0, 0, 0, 0};
        if (!this.bleManager.writeNoResponse(a, StatusUuids.characteristic4053, cmd)) return;
        
        byte[] reset = {0, 0};
        this.bleManager.writeNoResponse(a, StatusUuids.characteristic405a, reset);
    }
}
