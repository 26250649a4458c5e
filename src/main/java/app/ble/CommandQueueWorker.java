/*
 * Runs a single consumer loop that takes BLE commands from the manager's command queue and
 * executes them one after another on a foreground-priority thread. Each command is dispatched by
 * type to a manager operation or a local raw read. Most successful commands are then confirmed by
 * waiting up to five seconds for an entry on the manager's notification queue. A failed or
 * unconfirmed command is passed to executeCommand, which issues some types again directly through
 * the manager. Type-specific sleeps pace the next command, and lastWriteTime spaces
 * WritesNoResponse batches at least 50 ms after the previous batch; only a Quit command ends the
 * loop.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceCallbacks;

/**
 * Takes queued BLE commands and executes them one at a time.
 */
public final class CommandQueueWorker implements Runnable {

    public final GattManager manager;
    /**
     * Elapsed-realtime milliseconds when the last multi-value write batch finished; 0 means no
     * batch has run yet, which skips the gap check.
     */
    public long lastWriteTime;

    public CommandQueueWorker(GattManager manager) {
        this.manager = manager;
        this.lastWriteTime = 0;
    }

    /**
     * Issues Read and Write again through performOperation, passing connectTask or reconnectTask
     * instead of the timers run uses. WriteDescriptor hands the connection's gatt to
     * handleDescriptorWrite with a null descriptor, status -1 and false. Every other type, and a
     * WriteDescriptor whose address has no gatt, does nothing.
     */
    public final void executeCommand(BleCommand command) {
        CommandType type = command.type;
        if (type == CommandType.Read) {
            manager.performOperation(command.address, command.characteristicUuid, null, manager.connectTask);
        } else if (type == CommandType.Write) {
            manager.performOperation(command.address, command.characteristicUuid, command.value, manager.reconnectTask);
        } else if (type == CommandType.WriteDescriptor) {
            BluetoothGatt gatt = manager.connections.findGattByAddress(command.address);
            if (gatt != null) {
                if (manager.gattCallback != null) {
                    LoggerService service = ((ServiceCallbacks) manager.gattCallback.owner).service;
                }
                manager.handleDescriptorWrite(gatt, null, -1, false);
            }
        }
    }

    /** Reads a characteristic from the connected device with the given address. */
    private boolean readCharacteristic(String address, UUID serviceUuid, UUID characteristicUuid) {
        // Returns false without looking at any connection when raw reads are disabled or the
        // address is null.
        if (manager.rawReadsDisabled || address == null)
            return false;
        ArrayList entries = (ArrayList) manager.connections.secondary;
        // Only the first connection with a matching address is tried; a missing service or
        // characteristic ends the search with false rather than trying later entries.
        synchronized (entries) {
            Iterator iterator = ((ArrayList) manager.connections.secondary).iterator();
            while (iterator.hasNext()) {
                BluetoothGatt gatt = ((GattConnection) iterator.next()).gatt;
                if (address.equals(gatt.getDevice().getAddress())) {
                    BluetoothGattService service = gatt.getService(serviceUuid);
                    if (service == null)
                        return false;
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                    if (characteristic == null)
                        return false;
                    // The result only says whether the read was started; the value itself arrives
                    // later through the GATT read callback.
                    return gatt.readCharacteristic(characteristic);
                }
            }
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "PMD.NPathComplexity", "PMD.CyclomaticComplexity", "PMD.CollapsibleIfStatements"})
    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        while (true) {
            boolean success = true;
            BleCommand command = null;
            try {
                // take blocks until a command arrives; an interruption is swallowed and the loop
                // waits again.
                command = (BleCommand) manager.commandQueue.take();
            } catch (Exception e) {
                continue;
            }
            CommandType type = command.type;
            if (type == CommandType.Quit)
                break;
            // Read, Write and WriteNoResponse all go through performOperation and differ only in
            // the value (null for Read) and the timer passed: connectTimer, reconnectTimer or
            // discoveryTimer.
            if (type == CommandType.Read) {
                success = manager.performOperation(command.address, command.characteristicUuid, null, manager.connectTimer);
            }
            else if (type == CommandType.Write) {
                success = manager.performOperation(command.address, command.characteristicUuid, command.value, manager.reconnectTimer);
            }
            else if (type == CommandType.RawRead) {
                success = readCharacteristic(command.address, command.serviceUuid, command.characteristicUuid);
            }
            else if (type == CommandType.RawWrite) {
                success = manager.writeCharacteristicDirect(command.address, command.serviceUuid, command.characteristicUuid, command.value);
            }
            else if (type == CommandType.WriteNoResponse) {
                success = manager.performOperation(command.address, command.characteristicUuid, command.value, manager.discoveryTimer);
            }
            else if ((type == CommandType.WritesNoResponse) || (type == CommandType.WritesNoResponseNoWait)) {
                // Only WritesNoResponse keeps the 50 ms gap after the previous batch, so a batch
                // starting 20 ms after the last one sleeps 30 ms first; the NoWait variant starts
                // at once.
                if (lastWriteTime > 0) {
                    long delta = SystemClock.elapsedRealtime() - lastWriteTime;
                    if ((delta < 50) && (command.type == CommandType.WritesNoResponse))
                        try { Thread.sleep(50 - delta); } catch (Exception ignored) { }
                }
                Object[] values = (Object[])command.value;
                // Starting false makes an empty value array count as a failure; after the loop,
                // success holds the outcome of the last write attempted.
                success = false;
                for (int c = 0; c < values.length; c++) {
                    success = manager.performOperation(command.address, command.characteristicUuid, values[c], manager.discoveryTimer);
                    if (!success) {
                        break;
                    }
                    BleCommand notification = null;
                    try {
                        // Each write waits up to one second for a notification; if none arrives,
                        // the rest of the batch is dropped while success still reflects the write
                        // itself.
                        notification = (BleCommand) manager.notificationQueue.poll(1, TimeUnit.SECONDS);
                    } catch (Exception ie) {
                    }
                    if ((notification == null)) {
                        break;
                    }
                    if (command.type == CommandType.WritesNoResponse) {
                        // When suspended, a 50 ms pause follows every value including the last;
                        // otherwise only the gaps between values get one, so three values add 100
                        // ms.
                        if (manager.suspended)
                            try { Thread.sleep(50); } catch (Exception ie) { }
                        else if (c < values.length - 1) // add delay between sync (writesNoResponse) - not required for async writesNoResponseNoWait
                            try { Thread.sleep(50); } catch (Exception ie) { }
                    }
                }
                // Recorded even when the batch stopped early, so the next batch measures its gap
                // from here.
                lastWriteTime = SystemClock.elapsedRealtime();
            }
            else if (type == CommandType.WriteDescriptor) {
                success = manager.setNotificationDirect(command.address, command.serviceUuid, command.characteristicUuid, command.value);
            }
            else if (type == CommandType.DisconnectGatt) {
                manager.connections.closeByAddress(command.address);
            }
            else if (type == CommandType.DiscoverServices) {
                // The task is only scheduled, 5000 ms later on the primary handler; the command
                // still waits below for a notification like other confirmed types.
                BackgroundTask2 task = new BackgroundTask2(manager.connections, manager.loggerService, command.address, false);
                Dispatcher.dispatch((Handler) manager.connections.primary, 5000L, task);
            }
            else if (type == CommandType.Progress) {
                Intent intent = new Intent("ACTION_BLE_COMMAND_PROGRESS");
                intent.putExtra("name", command.address);
                intent.putExtra("time", (Long)command.value);
                AndroidCompatHelper.getLocalBroadcaster(manager.loggerService).sendBroadcast(intent);
                // progress is not handled as a command that succeeded
                success = false;
            }
            else if (type == CommandType.Wait) {
                try { Thread.sleep(command.delay); } catch (Exception ignored) { }
            }
            else {
                // ConnectGatt and any type without a branch here count as failures.
                success = false;
            }
            // Failed commands skip the response wait and pacing; they are handed once to
            // executeCommand and are not put back on commandQueue.
            if (!success) {
                // requeue command
                executeCommand(command);
                continue;
            }
            // wait for the response to the command
            if ((type != CommandType.WritesNoResponse)
             && (type != CommandType.WritesNoResponseNoWait)
             && (type != CommandType.DisconnectGatt)
             && (type != CommandType.Progress)
             && (type != CommandType.Wait)) {
                BleCommand notification = null;
                try {
                    // No notification within five seconds counts as a lost response: the command
                    // goes to executeCommand, and with autoConnect set the device's gatt is passed
                    // to removeConnection.
                    notification = (BleCommand) manager.notificationQueue.poll(5, TimeUnit.SECONDS);
                } catch (Exception ie) {
                }
                if ((notification == null)) {
                    executeCommand(command);
                    if (manager.autoConnect) {
                        BluetoothGatt gatt = manager.connections.findGattByAddress(command.address);
                        if (gatt != null)
                            manager.connections.removeConnection(gatt);
                    }
                    continue;
                }
            }
            // Pacing after a confirmed command: Read pauses 50 ms only while suspended.
            if (command.type == CommandType.Read) {
                if (manager.suspended) {
                    try { Thread.sleep(50); } catch (Exception ie) { }
                }
            }
            else if ((command.type == CommandType.Write) || (command.type == CommandType.WriteDescriptor)) {
                // A delay of 0 gives the longest pause, 1000 ms; any non-zero delay gives 50 ms
                // when suspended and 500 ms otherwise, so the command's delay only selects a
                // branch and is never slept itself.
                try { Thread.sleep((command.delay == 0) ? 1000 : manager.suspended ? 50 : 500); } catch (Exception ie) { }
            }
            else if (command.type == CommandType.DisconnectGatt) {
                // DisconnectGatt skips the response wait but still gets a 50 ms pause before the
                // next command.
                try { Thread.sleep(50); } catch (Exception ie) { }
            }
        }
    }
}
