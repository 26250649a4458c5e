/*
 * Routes Android GATT callbacks to one of three handlers chosen by the mode fixed at construction.
 * Modes 0 and 1 pass events to a GattManager, for sensors and for the STB-1000 path; any other
 * mode drives a firmware transfer owned by a DataPacketSender. In transfer mode, each callback
 * first checks through matchesDevice that the event comes from the sender's target address. It
 * then updates the sender's block and CRC state and the FirmwareTransfer reached through its
 * listener, and broadcasts progress locally. In the manager modes, status 133 on connect, read or
 * discovery makes the manager schedule a fresh connection with this same handler; a connection
 * leads to a delayed service discovery, discovery identifies the sensor type, and characteristic
 * reads finish registering the connection before profile setup.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.fenmeno.cycling.service.LoggerService;

import java.util.UUID;
import java.util.zip.CRC32;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.DataPacketSender;
import app.broadcast.FirmwareTransfer;
import app.broadcast.ServiceCallbacks;
import app.core.MultiRoleHelper;
import app.trip.CommandDispatcher;
import ble.protocol.BatteryServiceUuids;
import ble.protocol.CustomCharUuids;
import ble.protocol.CustomUuids;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.CyclingSpeedUuids;

/**
 * One GATT callback shared by three users, with mode picking the branch. For mode 0 or 1 the owner
 * must be a GattManager; for any other mode it must be a DataPacketSender. Otherwise the
 * casts below throw ClassCastException.
 */
public final class GattEventHandler extends BluetoothGattCallback {

    /**
     * モード
     * 0={@link GattManager} のセンサー用
     * 1={@link GattManager} の STB-1000 用
     * それ以外={@link DataPacketSender} のファームウェア転送用
     */
    public final int mode;

    /**
     * 処理を実行するオブジェクト
     */
    public final Object owner;

    /**
     * コンストラクタ
     * @param owner 処理を実行するオブジェクト
     * @param mode モード
     */
    public GattEventHandler(Object owner, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * デバイスを照合します。
     * @param gatt 検査対象
     * @return true=一致する/false=一致しない
     */
    public boolean matchesDevice(BluetoothGatt gatt) {
        // getDevice can yield null here; then no device can match and the event is ignored.
        BluetoothDevice device = gatt.getDevice();
        if (device == null) return false;

        // Compares against the sender's command field, so this only works when owner is a
        // DataPacketSender; it is called only from the transfer-mode branches.
        DataPacketSender filterFile = (DataPacketSender)this.owner;
        String address = device.getAddress();
        return filterFile.command.equals(address);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Modes 0 and 1 are handled identically here, both passing false as the last argument.
        switch (this.mode) {
            case 0:
                {
                    GattManager manager = (GattManager)this.owner;
                    GattManager.handleCharacteristicChanged(manager, gatt, characteristic, false);
                }
                break;
            case 1:
                {
                    GattManager manager2 = (GattManager)this.owner;
                    GattManager.handleCharacteristicChanged(manager2, gatt, characteristic, false);
                }
                break;
            default:
                {
                    // Notifications from any device other than the sender's target are dropped
                    // before any state changes.
                    if (!matchesDevice(gatt)) {
                        return;
                    }
                    final UUID uuid = characteristic.getUuid();
                    if (uuid.equals(CustomCharUuids.characteristic40f5)) {
                        int n = 0;
                        // Byte 0 is read as an unsigned 8-bit command code (format 17) and byte 1
                        // as the value tested against 0 below; for example bytes 02 00 mean
                        // command 2 with sensorcategory 0.
                        final int command = characteristic.getIntValue(17, 0);
                        final int sensorcategory = characteristic.getIntValue(17, 1);
                        final byte[] buffer = new byte[6];
                        int validfrom = 0;

                        // For command 0 the frame also carries six bytes copied from offset 2, an
                        // unsigned byte at offset 8 and an unsigned 32-bit value (format 20) at
                        // offset 9. Such a notification must therefore be at least 13 bytes long,
                        // or getIntValue returns null and unboxing it into an int throws.
                        if (command == 0) {
                            System.arraycopy(characteristic.getValue(), 2, buffer, 0, 6);
                            n = characteristic.getIntValue(17, 8);
                            validfrom = characteristic.getIntValue(20, 9);
                        }
                        DataPacketSender filterfile = (DataPacketSender)this.owner;
                        if (command == 2) {
                            SystemClock.elapsedRealtime();
                        }
                        // Clearing the active flag while holding the lock on the state object
                        // makes the change visible to other code synchronizing on that object;
                        // this happens for every command before the blocks are examined.
                        synchronized (filterfile.state) {
                            filterfile.state.active = false;
                        }
                        if (sensorcategory == 0) {
                            // With sensorcategory 0, command 0 calls prepareBlocks with the parsed
                            // n and validfrom. Command 2 counts a finished block and decides
                            // whether the whole image has been sent.
                            if (command == 0) {
                                filterfile.prepareBlocks(n, validfrom);
                            } else if (command != 1 && command == 2) {
                                // When started is false, the transfer's index grows by totalBytes
                                // and blockLength counts one more block; when started is true both
                                // stay as they are, so the same position is checked again.
                                if (!filterfile.started) {
                                    CommandDispatcher progresslistener = filterfile.listener;
                                    if (progresslistener != null) {
                                        ((FirmwareTransfer)progresslistener.target).index += filterfile.totalBytes;
                                    }
                                    ++filterfile.blockLength;
                                }
                                int b = filterfile.blockLength;
                                int szblk = filterfile.blockCount;
                                int totalbytes = filterfile.maxBytes;
                                // Rounds the image size up to the next multiple of 16; for
                                // example, maxBytes 100 gives total 112 and n4 of 12 padding
                                // bytes.
                                int total = (totalbytes + 15) / 16 * 16;
                                // Bytes sent are blockLength times blockCount blocks of 16 bytes;
                                // with blockCount 1 and blockLength 7, 7*16*1 = 112 reaches total
                                // 112, so the CRC is sent instead of another block.
                                if (b * 16 * szblk >= total) {
                                    byte[] block = filterfile.buffer;
                                    int n4 = total - totalbytes;
                                    CRC32 crc = filterfile.crc;
                                    // The shared CRC32 is reset first, so no value from an earlier
                                    // checksum carries into this one.
                                    crc.reset();
                                    crc.update(block, 0, totalbytes);
                                    if (n4 > 0) {
                                        // 16バイト境界までの不足分を埋めて CRC を計算する
                                        block = DataPacketSender.EMPTY_BLOCK;
                                        // n4 is at most 15, so EMPTY_BLOCK needs at least that
                                        // many bytes for the padding to be added.
                                        crc.update(block, 0, n4);
                                    }
                                    final long crcvalue = crc.getValue();
                                    String.format("crc %08x", crcvalue);
                                    // The payload is a leading 1 followed by the four CRC bytes,
                                    // lowest first; for example, CRC 0x12345678 gives 1, 0x78,
                                    // 0x56, 0x34, 0x12.
                                    filterfile.payload = new byte[] { 1, (byte)(crcvalue & 0xFFL), (byte)(crcvalue >> 8 & 0xFFL), (byte)(crcvalue >> 16 & 0xFFL), (byte)(crcvalue >> 24 & 0xFFL) };
                                    filterfile.sendPayload();
                                } else {
                                    // 他のブロックが残っているのでブロックを再取得.
                                    filterfile.prepareBlocks(szblk, b);
                                }
                            }
                        } else if (command == 2) {
                            // A non-zero sensorcategory on command 2 requests the same position
                            // again, with the current blockCount and blockLength unchanged.
                            filterfile.prepareBlocks(filterfile.blockCount, filterfile.blockLength);
                        }
                        // The progress handling below runs only when a listener is attached, and
                        // its target must be a FirmwareTransfer or the cast throws.
                        final CommandDispatcher progresslistener2 = filterfile.listener;
                        if (progresslistener2 != null) {
                            final FirmwareTransfer mfsfileloader = (FirmwareTransfer)progresslistener2.target;
                            // Command 1 with value 0 sends the next piece, and with any other
                            // value ends the transfer with code 2; command 2 with a non-zero value
                            // only counts an error; command 3 ends the transfer with 0 when the
                            // value is 0 and with 3 otherwise.
                            if (command == 1) {
                                if (sensorcategory == 0) {
                                    FirmwareTransfer.sendNext(mfsfileloader);
                                } else {
                                    mfsfileloader.finishTransfer(2);
                                }
                            } else if (command == 2) {
                                if (sensorcategory != 0) {
                                    final FirmwareTransfer firmwareTransfer = mfsfileloader;
                                    ++firmwareTransfer.errorCount;
                                }
                            } else if (command == 3) {
                                if (sensorcategory == 0) {
                                    mfsfileloader.finishTransfer(0);
                                } else {
                                    mfsfileloader.finishTransfer(3);
                                }
                            }
                            // Every notification handled with a listener present, whatever its
                            // command, ends in a local broadcast of total, index, lastIndex as
                            // batteryLevel, the error count and stop false.
                            Intent intent = new Intent("ACTION_FIRMWARE_TRANSFER_PROGRESS");
                            intent.putExtra("total", mfsfileloader.totalSize);
                            intent.putExtra("index", mfsfileloader.index);
                            intent.putExtra("batteryLevel", mfsfileloader.lastIndex);
                            intent.putExtra("retry", mfsfileloader.errorCount);
                            intent.putExtra("stop", false);
                            AndroidCompatHelper.getLocalBroadcaster(mfsfileloader.controller.service).sendBroadcast(intent);
                        }
                    }
                }
                break;
        }
	}

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (this.mode) {
            case 0:
                {
                    // Mode 0 passes the read to the manager's gattCallback first, so that handler
                    // sees every read before this one acts.
                    GattManager bmgr17 = (GattManager)this.owner;
                    if (bmgr17.gattCallback != null) {
                        bmgr17.gattCallback.onCharacteristicRead(gatt, characteristic, status);
                    }
                    // Status 133 asks the connection helper to connect the device again with this
                    // handler, then still delivers the failed read: to the raw handler for
                    // characteristics the manager reports as known, and to the generic handler
                    // otherwise.
                    if (status == 133) {
                        final BluetoothDevice device = gatt.getDevice();
                        bmgr17.connections.scheduleConnect(bmgr17.loggerService, device, this);
                        if (GattManager.isKnownCharacteristic(bmgr17, characteristic.getUuid())) {
                            GattManager.handleRawRead(bmgr17, gatt, characteristic, status);
                        } else {
                            GattManager.handleCharacteristicRead(bmgr17, gatt, characteristic, status, true);
                        }
                    } else if (!CyclingSpeedUuids.characteristic2a5c.equals(characteristic.getUuid())) {
                        // For other statuses, characteristic2a5c, characteristic2a65 and
                        // characteristic2a5d each register sensor details on a successful read
                        // before handleRawRead; any other characteristic goes to
                        // handleCharacteristicRead.
                        if (!CyclingPowerUuids.characteristic2a65.equals(characteristic.getUuid())) {
                            if (CyclingPowerUuids.characteristic2a5d.equals(characteristic.getUuid())) {
                                if (status == 0) {
                                    // Maps the first unsigned byte to the fifth updateConnection
                                    // argument: 5 or 7 give 3, 6 or 8 give 2, and anything else
                                    // gives 1; for example, a read value of 6 yields 2.
                                    final int n = characteristic.getIntValue(17, 0);
                                    int n2 = 1;
                                    if (n == 5 || n == 7) {
                                        n2 = 3;
                                    } else if (n == 6 || n == 8) {
                                        n2 = 2;
                                    }
                                    // Passes a null type, the computed value and true, then runs
                                    // profile setup, only when the read succeeded.
                                    bmgr17.connections.updateConnection(gatt, (String)null, 0, false, n2, true);
                                    GattManager.handleProfileSetup(bmgr17, gatt);
                                }
                                GattManager.handleRawRead(bmgr17, gatt, characteristic, status);
                            } else {
                                GattManager.handleCharacteristicRead(bmgr17, gatt, characteristic, status, true);
                            }
                        } else {
                            if (status == 0) {
                                // Reads a 32-bit unsigned value whose bits 2 and 3 select the
                                // detection case; for example, 0x0000000C gives (0xC >> 2) & 3 =
                                // 3.
                                final int intvalue5 = characteristic.getIntValue(20, 0);
                                final SensorInfo sensorInfo2 = GattServiceScanner.detectSensor(gatt, intvalue5 >> 2 & 0x3);
                                final String type = sensorInfo2.type;
                                final int channel = sensorInfo2.channel;
                                final boolean reconnect = sensorInfo2.reconnect;
                                bmgr17.connections.updateConnection(gatt, type, channel, reconnect, 0, false);
                                // When bits 20 and 21 equal 2 (for example 0x00200000), setup
                                // waits on a further read issued by requestDefaultRead. Otherwise,
                                // or if that request cannot be made, the connection is updated
                                // with value 1 and profile setup runs now.
                                if ((intvalue5 >> 20 & 0x3) != 0x2 || !GattManager.requestDefaultRead(bmgr17, gatt)) {
                                    bmgr17.connections.updateConnection(gatt, (String)null, 0, false, 1, true);
                                    GattManager.handleProfileSetup(bmgr17, gatt);
                                }
                            }
                            GattManager.handleRawRead(bmgr17, gatt, characteristic, status);
                        }
                    } else {
                        if (status == 0) {
                            // Reads a 16-bit unsigned value and passes its two lowest bits to
                            // detectSensor; for example, 0x0007 gives 3.
                            final int intvalue4 = characteristic.getIntValue(18, 0);
                            final SensorInfo sensorInfo3 = GattServiceScanner.detectSensor(gatt, intvalue4 & 0x3);
                            final String type2 = sensorInfo3.type;
                            final int channel = sensorInfo3.channel;
                            final boolean reconnect = sensorInfo3.reconnect;
                            bmgr17.connections.updateConnection(gatt, type2, channel, reconnect, 0, false);
                            GattManager.handleProfileSetup(bmgr17, gatt);
                        }
                        // The raw read handler runs after any registration, even when the read
                        // failed.
                        GattManager.handleRawRead(bmgr17, gatt, characteristic, status);
                    }
                }
                break;
            case 1:
                {
                    GattManager bmgr18 = (GattManager)this.owner;
                    // Mode 1 never forwards to gattCallback, and apart from the 133 path every
                    // read goes to the generic handler.
                    if (status == 133) {
                        final BluetoothDevice device2 = gatt.getDevice();
                        bmgr18.connections.scheduleConnect(bmgr18.loggerService, device2, this);
                        if (GattManager.isKnownCharacteristic(bmgr18, characteristic.getUuid())) {
                            GattManager.handleRawRead(bmgr18, gatt, characteristic, status);
                        } else {
                            GattManager.handleCharacteristicRead(bmgr18, gatt, characteristic, status, true);
                        }
                    } else {
                        GattManager.handleCharacteristicRead(bmgr18, gatt, characteristic, status, true);
                    }
                }
                break;
            default:
                // In transfer mode only battery level reads from the target device are handled;
                // all other reads are ignored.
                if (!matchesDevice(gatt) || !characteristic.getUuid().equals(BatteryServiceUuids.batteryLevel)) {
                    return;
                }
                final DataPacketSender mep = (DataPacketSender)this.owner;
                if (status == 0) {
                    final int intvalue6 = characteristic.getIntValue(17, 0);
                    final CommandDispatcher mesh = mep.listener;
                    if (mesh != null) {
                        final FirmwareTransfer mfsfileloader = (FirmwareTransfer)mesh.target;
                        // A level below 30 ends the transfer with code -2, and the level is still
                        // stored afterwards in lastIndex, which the progress broadcast reports as
                        // batteryLevel; for example, 29 stops the transfer and 30 does not.
                        if (intvalue6 < 30) {
                            mfsfileloader.finishTransfer(-2);
                        }
                        mfsfileloader.lastIndex = intvalue6;
                    }
                }
                final LoggerService service = mep.service;
                break;

        }
	}

    @Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (this.mode) {
            case 0:
                {
                    boolean flag;
                    // Mode 0 sends writes to characteristic4094 whose first unsigned byte is 1 to
                    // the raw write handler; all other writes go to the generic handler, which
                    // also receives this handler.
                    if (CustomUuids.characteristic4094.equals(characteristic.getUuid()) && characteristic.getIntValue(17, 0) == 1) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (flag) {
                        GattManager.handleRawWrite((GattManager)this.owner, gatt, characteristic, status);
                    } else {
                        GattManager.handleCharacteristicWrite((GattManager)this.owner, gatt, characteristic, status, this);
                    }
                }
                break;
            case 1:
                {
                    GattManager bmgr4 = (GattManager)this.owner;
                    GattManager.handleCharacteristicWrite(bmgr4, gatt, characteristic, status, this);
                }
                break;
            default:
                {
                    // Transfer mode leaves write completions to the base callback.
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }
                break;
        }
	}

    @Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newstate) {
        switch (this.mode) {
            case 0:
                {
                    GattManager bmgr2 = (GattManager)this.owner;
                    // As with reads, the manager's gattCallback is notified before this handler
                    // acts.
                    if (bmgr2.gattCallback != null) {
                        bmgr2.gattCallback.onConnectionStateChange(gatt, status, newstate);
                    }
                    BluetoothDevice device6 = gatt.getDevice();
                    // newstate 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED;
                    // other states are ignored.
                    if (newstate == 2) {
                        // A connection reported with status 133 is not used; the device is queued
                        // for a new connection with this handler instead.
                        if (status != 133) {
                            boolean discoveryretrypending = false;
                            // For a supported sensor name, the pending discovery-retry flag is
                            // read and cleared together, so it applies to this connection only.
                            if (GattManager.isSupportedSensorName(bmgr2, device6.getName())) {
                                discoveryretrypending = bmgr2.discoveryRetryPending;
                                bmgr2.discoveryRetryPending = false;
                            }
                            final String address = device6.getAddress();
                            SystemClock.elapsedRealtime();
                            // Without a pending retry, the flag comes from whether the event
                            // handler still knows a service for the address. This is asked before
                            // removeServiceAddress below drops the address, so the answer reflects
                            // the state before this connection.
                            if (!discoveryretrypending) {
                                final ServiceCallbacks bluetoothNotifier = bmgr2.eventHandler;
                                if (bluetoothNotifier != null) {
                                    discoveryretrypending = bluetoothNotifier.hasService(address);
                                }
                            }
                            final LoggerService loggerService = bmgr2.loggerService;
                            final MultiRoleHelper connections = bmgr2.connections;
                            // 5秒後にサービスの検索を行う
                            final BackgroundTask2 discoveryTask = new BackgroundTask2(connections, loggerService, address, discoveryretrypending);
                            // Service discovery is not started here; BackgroundTask2 is posted to
                            // the helper's primary Handler to run 5000 ms later, carrying the
                            // retry flag.
                            Dispatcher.dispatch((Handler)connections.primary, 5000L, discoveryTask);
                            final ServiceCallbacks bluetoothNotifier2 = bmgr2.eventHandler;
                            if (bluetoothNotifier2 != null) {
                                bluetoothNotifier2.removeServiceAddress(address);
                            }
                        } else {
                            final BluetoothDevice bluetoothDevice2 = gatt.getDevice();
                            final LoggerService loggerService2 = bmgr2.loggerService;
                            bmgr2.connections.scheduleConnect(loggerService2, bluetoothDevice2, this);
                        }
                    } else if (newstate == 0) {
                        final String address2 = device6.getAddress();
                        final String name = device6.getName();
                        // Disconnects of the three CC-GPS names go through handleGpsDisconnect
                        // before the common cleanup below.
                        if ("CC-GPS200".equals(name) || "CC-GPS100".equals(name) || "CC-GPS100N".equals(name)) {
                            GattManager.handleGpsDisconnect(bmgr2, address2, status);
                        }
                        "CC-GPS100".equals(name);
                        "CC-GPS100N".equals(name);
                        "CC-SC100B".equals(name);
                        device6.getAddress();
                        device6.getName();
                        "CASIO STB-1000 ".equals(device6.getName());
                        // The sensor name and the connect error code are computed before the slot
                        // for the address is cleared; both are then passed to
                        // handleConnectionClosed together with the display name.
                        final String sensorNameForGatt = bmgr2.getSensorName(gatt);
                        final int handleConnectError = GattManager.handleConnectError(bmgr2, gatt, status);
                        // Cleanup needs the address; a device with a null address skips slot
                        // clearing and close handling.
                        if (address2 != null) {
                            device6.getAddress();
                            bmgr2.clearSlotForAddress(address2);
                            final String deviceDisplayName = bmgr2.getDeviceDisplayName(device6);
                            bmgr2.handleConnectionClosed(address2, handleConnectError, deviceDisplayName, sensorNameForGatt);
	                    }
                    }
                }
                break;
            case 1:
                {
                    // Mode 1 follows the mode 0 flow without gattCallback forwarding, name checks
                    // or the retry flag, so discovery is always scheduled with false.
                    GattManager bmgr3 = (GattManager)this.owner;
                    final BluetoothDevice bluetoothDevice3 = gatt.getDevice();
                    final LoggerService loggerService3 = bmgr3.loggerService;
                    bluetoothDevice3.getName();
                    if (newstate == 2) {
                        if (status == 133) {
                            final BluetoothDevice bluetoothDevice4 = gatt.getDevice();
                            final LoggerService loggerService4 = bmgr3.loggerService;
                            bmgr3.connections.scheduleConnect(loggerService4, bluetoothDevice4, this);
                        } else {
                            final String address3 = bluetoothDevice3.getAddress();
                            SystemClock.elapsedRealtime();
                            final LoggerService loggerService5 = bmgr3.loggerService;
                            final MultiRoleHelper connections2 = bmgr3.connections;
                            // 5秒後にサービスの検索を行う
                            final BackgroundTask2 discoveryTask2 = new BackgroundTask2(connections2, loggerService5, address3, false);
                            Dispatcher.dispatch((Handler)connections2.primary, 5000L, discoveryTask2);
                        }
                    } else if (newstate == 0) {
                        final String address4 = bluetoothDevice3.getAddress();
                        final String sensorNameForGatt2 = bmgr3.getSensorName(gatt);
                        // On disconnect, mode 1 closes the connection before clearing the slot,
                        // the reverse of the mode 0 order.
                        GattManager.checkGattRegistered(bmgr3, gatt);
                        final int handleConnectError2 = GattManager.handleConnectError(bmgr3, gatt, status);
                        if (address4 != null) {
                            bluetoothDevice3.getAddress();
                            bmgr3.handleConnectionClosed(address4, handleConnectError2, bluetoothDevice3.getName(), sensorNameForGatt2);
                            GattManager.hasSlotForAddress(bmgr3, address4);
                            bmgr3.clearSlotForAddress(address4);
                        }
                    }
                }
                break;
            default:
                // In transfer mode only a disconnect of the target device matters; it ends the
                // transfer with code 1 when a listener is attached.
                if (matchesDevice(gatt)) {
                    if (newstate == 0) {
                        DataPacketSender mep2 = (DataPacketSender)this.owner;
                        CommandDispatcher mesh2 = mep2.listener;
                        if (mesh2 != null) {
                            ((FirmwareTransfer)mesh2.target).finishTransfer(1);
                        }
                    }
                }
        }
    }

    @Override
	public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (this.mode) {
            case 0:
                {
                    GattManager bmgr15 = (GattManager)this.owner;
                    if (bmgr15.gattCallback != null) {
                        // The gattCallback's owner must be a DataPacketSender, or this cast throws
                        // before the descriptor write is handled.
                        LoggerService logging6 = ((DataPacketSender)bmgr15.gattCallback.owner).service;
                    }
                    // Both manager modes end in handleDescriptorWrite with true as the last
                    // argument.
                    bmgr15.handleDescriptorWrite(gatt, descriptor, status, true);
                }
                break;
            case 1:
                {
                    GattManager bmgr16 = (GattManager)this.owner;
                    if (bmgr16.gattCallback != null) {
                        LoggerService logging7 = ((DataPacketSender)bmgr16.gattCallback.owner).service;
                    }
                    bmgr16.handleDescriptorWrite(gatt, descriptor, status, true);
                }
                break;
            default:
                // The default branch only requires the owner to be a DataPacketSender; no
                // descriptor handling follows.
                final LoggerService logging8 = ((DataPacketSender)this.owner).service;
                return;
        }
	}

    @Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        switch (this.mode) {
            case 0:
                {
                    GattManager bmgr5 = (GattManager)this.owner;
                    // handleServicesDiscovered runs first for every status, and its result gates
                    // sensor registration on success.
                    final boolean handleservicesdiscovered = GattManager.handleServicesDiscovered(bmgr5, gatt, status);
                    final BluetoothDevice bluetoothDevice6 = gatt.getDevice();
                    if (status == 133) {
                        final LoggerService logging2 = bmgr5.loggerService;
                        bmgr5.connections.scheduleConnect(logging2, bluetoothDevice6, this);
                    } else if (status == 0) {
                        if (handleservicesdiscovered) {
                            // detectSensor with 3 picks the path: an ISC type is registered
                            // directly, a POW type tries a characteristic read, any other type is
                            // registered as detected, and a null result leaves the connection
                            // unregistered.
                            final SensorInfo sensorInfo2 = GattServiceScanner.detectSensor(gatt, 3);
                            if (sensorInfo2 != null) {
                                if ("ISC".equals(sensorInfo2.type)) {
                                    final SensorInfo sensorInfo3 = GattServiceScanner.detectSensor(gatt, 3);
                                    final String type = sensorInfo3.type;
                                    final int channel = sensorInfo3.channel;
                                    final boolean reconnect = sensorInfo3.reconnect;
                                    bmgr5.connections.updateConnection(gatt, type, channel, reconnect, 0, false);
                                    GattManager.handleProfileSetup(bmgr5, gatt);
                                } else if ("POW".equals(sensorInfo2.type)) {
                                    // For POW, a raw read of characteristic2a65 in service1818 is
                                    // attempted when both exist. If readRawCharacteristic returns
                                    // true, nothing more is done here, and the characteristic2a65
                                    // branch of onCharacteristicRead registers the sensor when
                                    // that read arrives.
                                    boolean b = false;
                                    final UUID service1818 = CyclingPowerUuids.service1818;
                                    final BluetoothGattService service2 = gatt.getService(service1818);
                                    if (service2 != null) {
                                        final UUID characteristic2a65 = CyclingPowerUuids.characteristic2a65;
                                        if (service2.getCharacteristic(characteristic2a65) != null) {
                                            b = bmgr5.readRawCharacteristic(gatt.getDevice().getAddress(), service1818, characteristic2a65);
                                        }
                                    }
                                    // Without that read, detection falls back to case 0 and a
                                    // default read is requested; only if that read cannot be made
                                    // is the connection finalized and set up at once.
                                    if (!b) {
                                        final SensorInfo sensorInfo4 = GattServiceScanner.detectSensor(gatt, 0);
                                        final String type2 = sensorInfo4.type;
                                        final int channel2 = sensorInfo4.channel;
                                        final boolean reconnect2 = sensorInfo4.reconnect;
                                        bmgr5.connections.updateConnection(gatt, type2, channel2, reconnect2, 0, false);
                                        if (!GattManager.requestDefaultRead(bmgr5, gatt)) {
                                            bmgr5.connections.updateConnection(gatt, (String)null, 0, false, 1, true);
                                            GattManager.handleProfileSetup(bmgr5, gatt);
                                        }
                                    }
                                } else {
                                    final SensorInfo sensorInfo5 = sensorInfo2;
                                    final String type3 = sensorInfo5.type;
                                    final int channel3 = sensorInfo5.channel;
                                    final boolean reconnect3 = sensorInfo5.reconnect;
                                    bmgr5.connections.updateConnection(gatt, type3, channel3, reconnect3, 0, false);
                                    GattManager.handleProfileSetup(bmgr5, gatt);
                                }
                            }
                        }
                    } else if ("CASIO STB-1000 ".equals(bluetoothDevice6.getName())) {
                        // Any status other than 0 and 133 closes the connection by address,
                        // whatever the device name.
                        bmgr5.connections.closeByAddress(bluetoothDevice6.getAddress());
                    } else {
                        bmgr5.connections.closeByAddress(bluetoothDevice6.getAddress());
                    }
                }
                break;
            case 1:
                {
                    GattManager bmgr6 = (GattManager)this.owner;
                    final boolean handleservicesdiscovered2 = GattManager.handleServicesDiscovered(bmgr6, gatt, status);
                    final BluetoothDevice bluetoothDevice7 = gatt.getDevice();
                    if (status == 133) {
                        final LoggerService logging3 = bmgr6.loggerService;
                        bmgr6.connections.scheduleConnect(logging3, bluetoothDevice7, this);
                    } else if (status == 0) {
                        if (handleservicesdiscovered2) {
                            // After discovery, the STB-1000 is reported as paired through the
                            // event handler with fixed values before it is registered.
                            if (bmgr6.eventHandler != null) {
                                final BluetoothDevice bluetoothDevice8 = gatt.getDevice();
                                final ServiceCallbacks callbacks = bmgr6.eventHandler;
                                callbacks.sendDevicePaired(bluetoothDevice8.getAddress(), bluetoothDevice8.getName(), "STB-1000", 255, 0, 0, 0);
                            }
                            final SensorInfo sensorInfo6 = GattServiceScanner.detectSensor(gatt, 3);
                            if (sensorInfo6 != null) {
                                final String type4 = sensorInfo6.type;
                                final int channel4 = sensorInfo6.channel;
                                // Registration in mode 1 always passes false as the reconnect
                                // flag, unlike mode 0, which uses the detected value.
                                bmgr6.connections.updateConnection(gatt, type4, channel4, false, 0, false);
                                GattManager.handleProfileSetup(bmgr6, gatt);
                            }
                        }
                    } else {
                        "CASIO STB-1000 ".equals(bluetoothDevice7.getName());
                    }
                }
                break;
            default:
                // Transfer mode leaves service discovery to the base callback.
                super.onServicesDiscovered(gatt, status);
                break;
        }
	}

}
