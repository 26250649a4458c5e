/*
 * Keeps the state of one connection to a cycling computer and creates, drives and tears down a
 * CdtsTripSync for it. createConnection builds the sync object lazily from address and deviceType,
 * and broadcastOverwrite, sendText and disconnect reuse or release it. The generation counter is
 * passed to every CdtsTripSync created here and advances on each teardown. A DispatchReceiver
 * registered in the constructor listens for heart-beat and CCCS status broadcasts.
 */
package app.broadcast;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;

import app.ble.BleCommand;
import app.ble.GattManager;
import app.ble.CommandType;
import app.ble.MacAddressUtil;
import app.cycling.callback.DispatchReceiver;
import app.core.MultiTaskHandler;
import app.core2.LocalReceiverManager;
import app.core2.PayloadBuffer;
import app.trip.CommandDispatcher;
import app.trip.TripUtil;
import ble.protocol.StatusCode;
import ble.protocol.StatusUuids;
import ble.protocol.TypeFlags;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeviceSession {
    public GattManager bleManager;
    public LoggerService service;
    public int counter;
    public byte lastCommand;
    public byte commandCode;
    public String address;
    public String deviceName;
    public int state;
    public int deviceType;
    public long lastUpdate;
    public long lastTime;
    public boolean busy;
    public long timeout;
    public boolean pending;
    public boolean transferring;
    public String lastAddress;
    public int lastDeviceType;
    public final AtomicInteger generation = new AtomicInteger(0);
    public CdtsTripSync connection;
    public final byte[] offCommand = {0, 0, 0, 0, 0};
    public final byte[] onCommand = {2, 0, 0, 0, 0};
    public final DispatchReceiver heartBeatReceiver = new DispatchReceiver(this, 7);
    
    public DeviceSession(LoggerService svc, GattManager mgr) {
        new ArrayList<>();
        new ArrayList<>();
        this.service = svc;
        this.bleManager = mgr;
        // Drops receivers registered under the tag "v" before registering the heart-beat receiver
        // for the two actions below.
        LocalReceiverManager.unregister(svc, "v");
        IntentFilter filt = new IntentFilter();
        filt.addAction("ACTION_ACTIVITY_HEART_BEAT");
        filt.addAction("ACTION_CC_CCCS_RESPONSE_STATUS");
        AndroidCompatHelper.getLocalBroadcaster(svc).registerReceiver(this.heartBeatReceiver, filt);
    }
    
    public final void createConnection() {
        // At most one CdtsTripSync exists at a time; a second call keeps the current one,
        // including its mode and dispatcher.
        if (this.connection != null) return;
        CdtsTripSync conn = new CdtsTripSync(this.service, this.bleManager, this.generation);
        this.connection = conn;
        conn.deviceAddress = this.address;
        conn.macAddress = MacAddressUtil.parseMacAddress(this.address);
        
        int mode;
        // The first matching test wins: a type passing both isBit40Set and isBit100Set gets mode
        // 4, and a type passing neither gets mode 5.
        if (TypeFlags.isBit40Set(this.deviceType)) {
            mode = 4;
        } else if (TypeFlags.isBit100Set(this.deviceType)) {
            mode = 6;
        } else {
            mode = 5;
        }
        
        this.connection.mode = mode;
        
        CommandDispatcher dispatcher = new CommandDispatcher(this, 5);
        this.connection.dispatcher = dispatcher;
    }
    
    public final void broadcastOverwrite(String address, int flags, NotificationHelper listener) {
        // Sync work happens only for types passing isBit40Set while lastCommand is not 2; the
        // overwrite broadcast below is sent in every case.
        if (TypeFlags.isBit40Set(this.deviceType) && this.lastCommand != 2) {
            // Bit 0x8000 of flags becomes the skippable argument of sendControl, e.g. flags 0x8001
            // give true and 0x0001 give false.
            boolean skippable = (flags & 32768) != 0;
            if (!AndroidCompatHelper.objectsEqual(address, this.address)) {
                // For another address, an empty FIT list with total and free sizes of 0 is
                // broadcast instead of contacting the device.
                broadcastFitInfo(new ArrayList<>(), 0, 0);
            } else {
                createConnection();
                // Marks the connection as not connected before sendControl starts it again.
                this.connection.connected.set(false);
                this.connection.sendControl(true, skippable, true, listener);
            }
        }
        
        Intent intent = new Intent("ACTION_CC_OVERWROTE_SETTINGS");
        // The extras carry this session's address and deviceType, not the address argument.
        intent.putExtra("address", this.address);
        intent.putExtra("CEDSCharacteristics", this.deviceType);
        
        AndroidCompatHelper.getLocalBroadcaster(this.service).sendBroadcast(intent);
    }
    
    public final void disconnect(boolean force) {
        if (this.connection != null) {
            // Without force, a connection that still has an ack pending is left in place and
            // nothing is reported.
            if (force || !this.connection.ackPending.get()) {
                CdtsTripSync conn = this.connection;
                // A connected MCU session reports the MCU_CONNECTION status through its dispatcher
                // and clears the busy flag of the dispatcher's target session.
                if (conn.state == SyncState.MCU && conn.connected.get()) {
                    CommandDispatcher mcuDispatcher = conn.dispatcher;
                    if (mcuDispatcher != null) {
                        mcuDispatcher.sendFirmwareResult(StatusCode.MCU_CONNECTION.id());
                        ((DeviceSession) mcuDispatcher.target).busy = false;
                    }
                }
                
                CdtsTripSync c = conn;
                SyncState syncState = c.state;
                // An interrupted trip transfer or removal is reported as file result -1; size
                // comes from the current trip's ascent and timestamp from its decoded header, both
                // 0 when there is no current entry or trip.
                if (syncState == SyncState.TripFile ||
                    syncState == SyncState.TripRemoving ||
                    syncState == SyncState.TripSilentRemoving) {
                    CommandDispatcher fileDispatcher = c.dispatcher;
                    if (fileDispatcher != null) {
                        long timestamp = 0;
                        int size = 0;
                        
                        Map.Entry entry = c.currentEntry;
                        if (entry != null) {
                            TripEntry trip = (TripEntry) entry.getValue();
                            if (trip != null) {
                                timestamp = TripUtil.decodeDateTime(trip.info.tripHeader, c.utcCalendar);
                            }
                        }
                        
                        Map.Entry entry2 = c.currentEntry;
                        if (entry2 != null) {
                            TripEntry trip = (TripEntry) entry2.getValue();
                            if (trip != null) {
                                size = trip.info.ascent;
                            }
                        }
                        
                        fileDispatcher.sendFileResult(-1, size, timestamp);
                    }
                }
                
                // Teardown clears both flags, drops the "i" receivers and the pending command
                // timeout, then quits both handler threads with quitSafely, which lets messages
                // already due run first, and drops the references the sync object holds.
                c.busy.set(false);
                c.cmdPending.set(false);
                LocalReceiverManager.unregister(c.service, "i");
                c.deviceQueue.removeCallbacks(c.commandTimeout);
                
                MultiTaskHandler mth2 = c.commandQueue;
                mth2.owner = null;
                HandlerThread ht1 = (HandlerThread) mth2.listener;
                if (ht1 != null) {
                    ht1.quitSafely();
                    mth2.listener = null;
                }
                mth2.target = null;
                
                MultiTaskHandler mth3 = c.responseQueue;
                mth3.owner = null;
                HandlerThread ht2 = (HandlerThread) mth3.listener;
                if (ht2 != null) {
                    ht2.quitSafely();
                    mth3.listener = null;
                }
                mth3.target = null;
                
                c.uploader = null;
                c.service = null;
                this.connection = null;
                
                // Advances the counter shared with the released CdtsTripSync, so the next one is
                // created under a new value.
                this.generation.incrementAndGet();
            }
        }
    }
    
    public final void broadcastFitInfo(ArrayList listParam, int totalSize, int freeSize) {
        Intent intent = new Intent("ACTION_PACKET_FIT_INFORMATION_LIST");
        intent.putParcelableArrayListExtra("fitInformationList", listParam);
        intent.putExtra("totalTripDataSize", totalSize);
        intent.putExtra("freeSpaceSize", freeSize);
        
        AndroidCompatHelper.getLocalBroadcaster(this.service).sendBroadcast(intent);
    }
    
    public final void sendText(String devAddr, String text, NotificationHelper listener) {
        // Text goes only to the session's own address; if no buffer can be obtained from the
        // response queue, nothing is sent.
        if (AndroidCompatHelper.objectsEqual(devAddr, this.address)) {
            createConnection();
            CdtsTripSync conn = this.connection;
            conn.listener = listener;
            MultiTaskHandler handler = conn.responseQueue;
            PayloadBuffer buffer = handler.obtainBuffer(conn.finishTask);
            if (buffer != null) {
                // NUL-terminated single-byte characters
                for (int offset = 0; offset < text.length(); offset++) {
                    // The cast keeps the low 8 bits of each char, e.g. 'A' (0x41) stays 0x41 while
                    // '€' (U+20AC) becomes 0xAC.
                    byte b = (byte) text.charAt(offset);
                    buffer.buffer.put(b);
                }
                buffer.buffer.put((byte) 0);
                handler.postBuffer(buffer);
            }
        }
    }
    
    public final void sendCommand(boolean on) {
        GattManager mgr = this.bleManager;
        String address = this.address;
        UUID uuid = StatusUuids.characteristic4053;
        byte[] data = on ? this.onCommand : this.offCommand;
        
        // A released manager takes no new command.
        if (mgr.released) return;
        
        synchronized (mgr.requestSlots) {
            boolean hadExisting = false;
            // Slot 0 holds the last on/off write made here; removing it from the queue while it
            // still waits means at most one such write is queued, and it carries the newest state.
            BleCommand existing = (BleCommand) mgr.requestSlots[0].pending;
            if (existing != null) {
                hadExisting = mgr.commandQueue.remove(existing);
            }
            
            // Replace the queued write with the latest one
            BleCommand cmd = new BleCommand(CommandType.WriteNoResponse, address, null, uuid, data, 0);
            mgr.commandQueue.offer(cmd);
            mgr.requestSlots[0].pending = cmd;
            
            if (!hadExisting) {
                SystemClock.elapsedRealtime();
            }
        }
    }
}
