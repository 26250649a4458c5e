/*
 * Sends a list of firmware binaries to a computer through the controller's DataPacketSender, one
 * binary after another. The constructor keeps the screen on, starts a notification and starts a
 * repeating one-second task on the sender's shared lock. sendNext loads the binary at index and
 * sends its header, advancing index, and after the last one either finishes or sends a single
 * closing byte. finishTransfer undoes the constructor's setup and broadcasts the result.
 */
package app.broadcast;

import android.content.Intent;
import android.text.format.DateFormat;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.Binary;

import app.ble.GattEventHandler;
import app.cycling.callback.TaskRunner;
import app.task.BlinkTask;
import app.trip.CommandDispatcher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FirmwareTransfer {
    public int index;
    public final DeviceController controller;
    public final ArrayList<Binary> binaries;
    public final NotificationHelper listener;
    public final boolean resetOnFinish;
    public boolean started;
    public int totalSize;
    public int sentBytes;
    public int lastIndex;
    public int errorCount;

    public FirmwareTransfer(DeviceController o, String addr, ArrayList<Binary> binList, NotificationHelper callback, boolean rst) {
        this.controller = o;
        this.binaries = binList;
        this.listener = callback;
        this.resetOnFinish = rst;
        this.started = false;
        
        Intent opt1 = new Intent("ACTION_KEEP_SCREEN");
        opt1.putExtra("flag", true);
        AndroidCompatHelper.getLocalBroadcaster(o.service).sendBroadcast(opt1);
        
        callback.startNotification(1, false);
        
        DataPacketSender sender = o.firmware;
        sender.command = addr;
        sender.started = false;
        this.totalSize = 0;
        this.sentBytes = 0;
        // lastIndex starts at -1 and the byte and error counters at 0 for each new transfer.
        this.lastIndex = -1;
        this.errorCount = 0;
        
        Iterator<Binary> it = binList.iterator();
        // totalSize is the sum of all binary lengths, e.g. binaries of 1000 and 500 bytes give
        // 1500.
        while (it.hasNext()) {
            Binary bin = it.next();
            int len = this.totalSize;
            byte[] data = bin.data;
            this.totalSize = len + data.length;
        }
        
        DataPacketSender pckt = sender;
        CommandDispatcher dispatcher = new CommandDispatcher(this, 9);
        pckt.listener = dispatcher;
        GattEventHandler handler = pckt.handler;
        pckt.client.gattCallback = handler;
        // The lock is static and shared, so cancelAll first stops tasks scheduled by any earlier
        // transfer; the TaskRunner then runs every 1000 ms, starting at once.
        DispatchHandler lock = DataPacketSender.lock;
        lock.cancelAll();
        TaskRunner task = new TaskRunner(pckt);
        TimeUnit unit = TimeUnit.MILLISECONDS;
        lock.scheduleRepeating(0, task, 0L, 1000L);
    }

    public static void sendNext(FirmwareTransfer trns) {
        int idx = trns.index;
        List<Binary> list = trns.binaries;
        int size = list.size();
        DeviceController c = trns.controller;
        
        // index counts binaries already handed to the sender; it grows by one after each header is
        // sent.
        if (idx < size) {
            Binary bin = list.get(trns.index);
            DataPacketSender pckt = c.firmware;
            byte[] data = bin.data;
            int sz = data.length;
            pckt.buffer = data;
            pckt.maxBytes = sz;
            int addr = bin.address;
            
            // Header: current time (h, m, s) followed by three random bytes
            byte[] rand = pckt.scratch;
            
            try {
                String timeStr = DateFormat.format("kk:mm:ss", System.currentTimeMillis()).toString();
                Object[] parts = pckt.format.parse(timeStr);
                // The sender's format splits the time string; the first three parts are parsed as
                // bytes, and a ParseException leaves all three at 0.
                for (int i = 0; i < 3; i++) {
                    String part = (String) parts[i];
                    rand[i] = Byte.parseByte(part);
                }
            } catch (ParseException e) {
                rand[0] = 0;
                rand[1] = 0;
                rand[2] = 0;
            }
            
            // Math.random() * 255 truncates to a value from 0 to 254.
            rand[3] = (byte) (Math.random() * 255);
            rand[4] = (byte) (Math.random() * 255);
            rand[5] = (byte) (Math.random() * 255);
            
            byte[] cmd = new byte[11];
            cmd[0] = 0;
            System.arraycopy(rand, 0, cmd, 1, rand.length);
            // The binary's address is stored little-endian in bytes 7 to 10, e.g. 0x08004000 gives
            // 00 40 00 08.
            cmd[7] = (byte) (addr & 255);
            cmd[8] = (byte) ((addr >>> 8) & 255);
            cmd[9] = (byte) ((addr >>> 16) & 255);
            cmd[10] = (byte) ((addr >>> 24) & 255);
            pckt.payload = cmd;
            pckt.sendPayload();
            trns.index++;
        } else {
            LoggerService svc = c.service;
            // After the last binary, resetOnFinish ends the transfer with result 0 at once;
            // otherwise the single byte 2 is sent and the transfer stays open.
            if (trns.resetOnFinish) {
                trns.finishTransfer(0);
            } else {
                byte[] cmd = new byte[] { 2 };
                DataPacketSender pckt = c.firmware;
                pckt.payload = cmd;
                pckt.sendPayload();
            }
        }
    }

    /**
     * Detaches the event handler and marks the sender inactive under its lock before cancelling
     * the timer. Success schedules a BlinkTask 10 s later. Any other result clears
     * the computer's flagJ, so its display ticks again.
     */
    public final void finishTransfer(int result) {
        DataPacketSender sender = this.controller.firmware;
        sender.client.gattCallback = null;
        
        synchronized (sender.state) {
            sender.state.active = false;
        }
        DataPacketSender.lock.cancelAll();
        
        if (result == 0) {
            this.controller.handler.postDelayed(new BlinkTask(this, 18), 10000L);
        } else {
            DeviceController c = this.controller;
            LoggerService svc = c.service;
            c.computer.flagJ = false;
        }
        
        this.listener.stopNotification();
        
        Intent intent = new Intent("ACTION_KEEP_SCREEN");
        intent.putExtra("flag", false);
        AndroidCompatHelper.getLocalBroadcaster(this.controller.service).sendBroadcast(intent);
        
        intent = new Intent("ACTION_FIRMWARE_TRANSFER_RESULT");
        intent.putExtra("result", result);
        // The address is the one the constructor stored in the sender's command field;
        // CEDSCharacteristics is always 4 here.
        intent.putExtra("address", this.controller.firmware.command);
        intent.putExtra("CEDSCharacteristics", 4);
        AndroidCompatHelper.getLocalBroadcaster(this.controller.service).sendBroadcast(intent);
    }
}
