/*
 * Routes Bluetooth GATT callbacks for one characteristic kind to the matching encoding or decoding
 * step, chosen by the integer type fixed at construction. Outgoing values arrive through
 * onValueChanged as raw byte arrays or typed setting objects, are packed little-endian, and are
 * stored in the characteristic with setValue. Incoming data arrives through onRead without a
 * status and through onWrite with a GATT status. It is parsed into parcelable result objects or
 * raw extras, put into an Intent with an action string, and passed to
 * callbacks.forwardRd500bButtonStatus. Descriptor writes all go to CcLegacyService.notifyRwStatus.
 * Shared state lives outside this class: the handler's running index and last-battery record, and
 * the CdtsTripSync read buffer reached through callbacks.
 */
package app.ble.cycling;

import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.ble.NotifyCallback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;

import com.fenmeno.cycling.type.CDTSCommand;
import com.fenmeno.cycling.type.CDTSResponse;
import com.fenmeno.cycling.type.CDTSTripInformation;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.Waypoints;

import app.broadcast.CdtsTripSync;
import app.broadcast.ServiceCallbacks;
import app.intent.Utils;
import geo.SegmentMapping;

/**
 * Holds no mutable state of its own; it implements three callback interfaces so that one instance
 * can be registered for every callback of a single characteristic.
 */
public final class GattCallbackDispatcher implements WriteCallback, NotifyCallback, ReadCallback {
    /** Selects which characteristic this callback handles. */
    public final int type;
    /**
     * Supplies the shared state used across calls: index for default response intents, logger for
     * the last battery level per address, and service for encoding computer settings.
     */
    public final CcLegacyService handler;

    /**
     * The same type value selects the branch in all four callback methods, so one number has to
     * mean the same characteristic in each of them.
     */
    public GattCallbackDispatcher(CcLegacyService handler, int type) {
        this.type = type;
        this.handler = handler;
    }

    /**
     * Forwards the write status of a descriptor so that listeners learn whether enabling
     * notifications or indications succeeded.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
            final int status, final ServiceCallbacks callbacks) {
        final CcLegacyService svc = this.handler;
        // Every listed case and the default make the identical notifyRwStatus call, so the result
        // here never depends on type, and a new type needs no case unless it must behave
        // differently.
        switch (type) {
        case 4:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 5:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 6:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 7:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 8:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 9:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 11:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 12:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 13:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 14:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 15:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 16:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        case 17:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        default:
            CcLegacyService.notifyRwStatus(svc, gatt, characteristic, status, callbacks);
            break;
        }
    }

    /**
     * Decodes notified characteristic values; gatt supplies only the device address, and callbacks
     * is required because every branch produces an intent or fills a buffer through it.
     */
    @Override
    public void onRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final ServiceCallbacks callbacks) {
        final CcLegacyService svc = this.handler;
        switch (type) {
        case 10: {
            // CDTS response notification -> CDTSResponse
            byte[] val = characteristic.getValue();
            // Nothing is parsed or forwarded when the characteristic has no value yet or nobody
            // listens.
            if (val != null && callbacks != null) {
                Intent i = new Intent("ACTION_CC_CDTS_RESPONSE");
                int pos = 0;

                CDTSResponse resp = new CDTSResponse();
                // Every response starts with three single bytes (status, flags, mode); the
                // statusCode chosen here selects which optional body layout follows.
                byte statusCode = val[pos++];
                byte respFlags = val[pos++];
                byte respMode = val[pos++];
                resp.statusCode = statusCode;
                resp.responseFlags = respFlags;
                resp.responseMode = respMode;

                // StatusCode == 0,9: 6 raw bytes; StatusCode == 0 adds Value1 (int32) + Value2 (int32) + Value3 (int16) + flag1
                if (!(statusCode == 0x00 || statusCode == (byte) 0x9)
                        || pos < val.length) {
                    // Reached for any status other than 0 or 9, or when a body follows the three
                    // header bytes, so a bare 3-byte status 0 or 9 reply carries only its header.
                    if (statusCode == 0x00 || statusCode == (byte) 0x9) {
                        for (int ix = 0; ix < 6; ix++) {
                            resp.reservedHeader[ix] = val[pos++];
                        }
                        if (statusCode == 0x00) {
                            // Multi-byte fields are little-endian: bytes 10 27 00 00 give 0x10 +
                            // (0x27 << 8) = 10000 for value1.
                            int b1 = val[pos++] & 0xFF;
                            int b2 = val[pos++] & 0xFF;
                            int b3 = val[pos++] & 0xFF;
                            int b4 = val[pos++] & 0xFF;
                            resp.value1 = (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
                            b1 = val[pos++] & 0xFF;
                            b2 = val[pos++] & 0xFF;
                            b3 = val[pos++] & 0xFF;
                            b4 = val[pos++] & 0xFF;
                            resp.value2 = (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
                            b1 = val[pos++] & 0xFF;
                            b2 = val[pos++] & 0xFF;
                            // The cast to short makes two-byte fields signed, so bytes FF FF give
                            // -1 rather than 65535.
                            resp.value3 = (short) ((b1) + (b2 << 8));
                            resp.flag1 = val[pos++];
                        }
                    }

                    // StatusCode == 2,3,8: 4-byte integer + optional fields
                    if ((statusCode == 0x02 || statusCode == 0x03 || statusCode == (byte) 0x8)
                            && pos < val.length) {
                        // Statuses 2, 3 and 8 share a leading 32-bit value4; status 8 stops there,
                        // for a 7-byte message in total.
                        int b1 = val[pos++] & 0xFF;
                        int b2 = val[pos++] & 0xFF;
                        int b3 = val[pos++] & 0xFF;
                        int b4 = val[pos++] & 0xFF;
                        resp.value4 = (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
                        // Status 2 then adds flag2, value5 and two 16-bit fields, so a complete
                        // status 2 message is 3 + 4 + 1 + 4 + 2 + 2 = 16 bytes.
                        if (statusCode == 0x02) {
                            resp.flag2 = val[pos++];
                            b1 = val[pos++] & 0xFF;
                            b2 = val[pos++] & 0xFF;
                            b3 = val[pos++] & 0xFF;
                            b4 = val[pos++] & 0xFF;
                            resp.value5 = (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
                            b1 = val[pos++] & 0xFF;
                            b2 = val[pos++] & 0xFF;
                            resp.shortValue1 = (short) ((b1) + (b2 << 8));
                            b1 = val[pos++] & 0xFF;
                            b2 = val[pos++] & 0xFF;
                            resp.shortValue3 = (short) ((b1) + (b2 << 8));
                        } else if (statusCode == 0x03) {
                            // Status 3 adds one 16-bit field and one flag byte, for 10 bytes in
                            // total.
                            b1 = val[pos++] & 0xFF;
                            b2 = val[pos++] & 0xFF;
                            resp.shortValue2 = (short) ((b1) + (b2 << 8));
                            resp.flag3 = val[pos++];
                        }
                    }

                    // StatusCode == 10: 6 raw bytes + 11 raw bytes
                    if (statusCode == 0x0A && pos < val.length) {
                        // Status 10 carries 6 trailer bytes and 11 extra bytes after the header,
                        // for 20 bytes in total; a status 0 body (6 + 4 + 4 + 2 + 1) also reaches
                        // 20.
                        for (int ix = 0; ix < 6; ix++) {
                            resp.trailerBytes[ix] = val[pos++];
                        }
                        for (int ix = 0; ix < 11; ix++) {
                            resp.extraBytes[ix] = val[pos++];
                        }
                    }
                }

                // The address extra is added only when the GATT object reports a device, so
                // receivers must allow it to be missing.
                BluetoothDevice btDevice = gatt.getDevice();
                if (btDevice != null) {
                    i.putExtra("address", btDevice.getAddress());
                }
                i.putExtra("response", (Parcelable) resp);
                // The parsed response travels as the parcelable extra "response" under action
                // ACTION_CC_CDTS_RESPONSE.
                callbacks.forwardRd500bButtonStatus(i);

                // Runs after forwarding, so the intent already holds the parsed fields; only
                // statuses 0, 9 and 0x0A reach this call.
                if (resp.statusCode == 0x00) {
                    androidx.media.a_2.j(val, 0, val.length);
                } else if (resp.statusCode == 0x09) {
                    androidx.media.a_2.j(val, 0, val.length);
                } else if (resp.statusCode == 0x0A) {
                    androidx.media.a_2.j(val, 0, val.length);
                }
            }
            break;
        }
        // Trip information uses a 4-byte header: a little-endian 16-bit tripStatus, then two flag
        // bytes, where tripFlag2 selects the body layout.
        case 19: {
            // CDTS trip information notification -> CDTSTripInformation
            byte[] val = characteristic.getValue();
            if (val != null && callbacks != null) {
                Intent i = new Intent("ACTION_CC_CDTS_TRIP_INFORMATION");
                int pos = 0;

                CDTSTripInformation trip = new CDTSTripInformation();
                int s1 = val[pos++] & 0xFF;
                int s2 = val[pos++] & 0xFF;
                trip.tripStatus = (short) ((s1) + (s2 << 8));
                trip.tripFlag1 = val[pos++];
                trip.tripFlag2 = val[pos++];

                // Body lengths per tripFlag2: 0 and 5 take 16 bytes, 1 takes 10, 2 takes 3, 3
                // takes 2, 4, 6 and 7 take 4; any other value leaves only the header fields set.
                if (trip.tripFlag2 == 0x00) {
                    // flag==0: 8 raw header bytes + 8 raw data bytes
                    for (int ix = 0; ix < 8; ix++) {
                        trip.tripHeader[ix] = val[pos++];
                    }
                    for (int ix = 0; ix < 8; ix++) {
                        trip.tripData[ix] = val[pos++];
                    }
                } else if (trip.tripFlag2 == 0x01) {
                    // flag==1: distance (3-byte), time (3-byte), averageSpeed (int32)
                    int b1 = val[pos++] & 0xFF;
                    int b2 = val[pos++] & 0xFF;
                    int b3 = val[pos++] & 0xFF;
                    // Distance and time are unsigned 24-bit little-endian values: bytes 01 00 01
                    // give 1 + 65536 = 65537.
                    trip.distance = (b1) + (b2 << 8) + (b3 << 16);
                    b1 = val[pos++] & 0xFF;
                    b2 = val[pos++] & 0xFF;
                    b3 = val[pos++] & 0xFF;
                    trip.time = (b1) + (b2 << 8) + (b3 << 16);
                    b1 = val[pos++] & 0xFF;
                    b2 = val[pos++] & 0xFF;
                    b3 = val[pos++] & 0xFF;
                    int b4 = val[pos++] & 0xFF;
                    // Unlike the 24-bit fields, this 32-bit value can come out negative when the
                    // top byte is 0x80 or above.
                    trip.averageSpeed = (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
                } else if (trip.tripFlag2 == 0x02) {
                    // flag==2: maxSpeed (3-byte)
                    int b1 = val[pos++] & 0xFF;
                    int b2 = val[pos++] & 0xFF;
                    int b3 = val[pos++] & 0xFF;
                    trip.maxSpeed = (b1) + (b2 << 8) + (b3 << 16);
                } else if (trip.tripFlag2 == 0x03) {
                    // flag==3: int16 value
                    int b1 = val[pos++] & 0xFF;
                    int b2 = val[pos++] & 0xFF;
                    trip.shortValue1 = (short) ((b1) + (b2 << 8));
                } else if (trip.tripFlag2 == 0x04) {
                    // flag==4: two int16 values
                    int b1 = val[pos++] & 0xFF;
                    int b2 = val[pos++] & 0xFF;
                    trip.shortValue2 = (short) ((b1) + (b2 << 8));
                    b1 = val[pos++] & 0xFF;
                    b2 = val[pos++] & 0xFF;
                    trip.shortValue3 = (short) ((b1) + (b2 << 8));
                } else if (trip.tripFlag2 == 0x05) {
                    // flag==5: 16 raw extra bytes
                    for (int ix = 0; ix < 16; ix++) {
                        trip.tripExtra[ix] = val[pos++];
                    }
                } else if (trip.tripFlag2 == 0x06) {
                    // flag==6: calories (int32)
                    int b1 = val[pos++] & 0xFF;
                    int b2 = val[pos++] & 0xFF;
                    int b3 = val[pos++] & 0xFF;
                    int b4 = val[pos++] & 0xFF;
                    trip.calories = (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
                } else if (trip.tripFlag2 == 0x07) {
                    // flag==7: ascent (int32)
                    int b1 = val[pos++] & 0xFF;
                    int b2 = val[pos++] & 0xFF;
                    int b3 = val[pos++] & 0xFF;
                    int b4 = val[pos++] & 0xFF;
                    trip.ascent = (b1) + (b2 << 8) + (b3 << 16) + (b4 << 24);
                }

                // No device address is attached here, in contrast to the response branch above.
                i.putExtra("tripInformation", (Parcelable) trip);
                callbacks.forwardRd500bButtonStatus(i);
            }
            break;
        }
        case 20:
            // Copies 16 bytes from offset 4 into the 16-byte slot selected by byte 2
            if (callbacks != null) {
                byte[] val = characteristic.getValue();
                // The target buffer belongs to the connection of the current device session;
                // without an active connection the chunk is dropped.
                CdtsTripSync sync = callbacks.service.deviceSession.connection;
                if (sync != null && val != null && val.length >= 4 + 16) {
                    // Byte 2 selects a 16-byte slot: a value of 3 gives offset 48, which is
                    // written only if readBuffer holds at least 64 bytes, and the data always
                    // comes from bytes 4 to 19 of the notification.
                    int offset = (val[2] & 0xFF) * 16;
                    if (offset + 16 <= sync.readBuffer.length) {
                        System.arraycopy(val, 4, sync.readBuffer, offset, 16);
                        // The counter is bumped only after a chunk has been copied, so anyone
                        // watching it can count how many slots have arrived.
                        sync.statusCode.incrementAndGet();
                    }
                }
            }
            break;
        default:
            final byte[] value = characteristic.getValue();
            if (value == null || callbacks == null) {
                break;
            }
            // Each default response takes the current svc.index as its sequence number and then
            // advances it, so consecutive notifications get 0, 1, 2 and so on across all
            // dispatchers that share the handler.
            final Intent i = CcLegacyService.createResponseStatusIntent(value, svc.index);
            svc.index++;
            callbacks.forwardRd500bButtonStatus(i);
            break;
        }
    }

    /**
     * Reports a completed characteristic operation with its GATT status; on failure, the decoded
     * payloads are left null or zero but the intent is still forwarded.
     */
    @Override
    public void onWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
            final int status, final ServiceCallbacks callbacks) {
        final CcLegacyService svc = this.handler;
        switch (type) {
        // The screen setting is decoded only on GATT_SUCCESS; otherwise the extra is a null
        // ScreenSetting next to the failing status.
        case 0: {
            // Screen setting (raw setting byte[] → ScreenSetting)
            byte[] val = characteristic.getValue();
            ScreenSetting setting = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setting = SettingCodec.decodeScreen(val);
            }
            if (callbacks != null) {
                Intent i = new Intent("ACTION_CC_SC100B_CCCS_SCREEN_SETTING");
                i.putExtra("status", status);
                i.putExtra("screenSetting", (Parcelable) setting);
                callbacks.forwardRd500bButtonStatus(i);
            }
            break;
        }
        case 1: {
            // Generic characteristic read (status/uuid/value)
            if (callbacks != null) {
                // Passes the characteristic UUID and its raw bytes through unparsed, so the
                // receiver decides how to interpret them.
                Intent i = Utils.createIntentWithExtra(status, "ACTION_BLE_CHARACTERISTIC_READ", "status");
                i.putExtra("address", gatt.getDevice().getAddress());
                i.putExtra("uuid", characteristic.getUuid());
                i.putExtra("value", characteristic.getValue());
                callbacks.forwardRd500bButtonStatus(i);
            }
            break;
        }
        case 2: {
            // Sensor ID list read (raw bytes → Sensor; first byte is the index)
            byte[] val = characteristic.getValue();
            Sensor sensor = null;
            int index = 0;

            // On success, the sensor is decoded from the whole value and byte 0 also serves as the
            // list index; on failure, index stays 0 and sensor stays null.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sensor = SettingCodec.decodeSensor(val);
                index = val[0] & 0xFF;
            }
            if (callbacks != null) {
                Intent i = Utils.createIntentWithExtra(status, "ACTION_CC_RD500B_CCCS_SENSOR_ID_LIST", "status");
                i.putExtra("index", index);
                i.putExtra("sensor", (Parcelable) sensor);
                callbacks.forwardRd500bButtonStatus(i);
            }
            break;
        }
        // Forwards nothing at all on failure or a missing value, unlike the neighboring branches
        // that always report their status.
        case 3:
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] value = characteristic.getValue();
                if (value != null && callbacks != null) {
                    // Uses a fixed sequence number of 0 and leaves svc.index untouched, unlike the
                    // default branch of onRead.
                    callbacks.forwardRd500bButtonStatus(CcLegacyService.createResponseStatusIntent(value, 0x00));
                }
            }
            break;
        case 22: {
            // Software Revision String
            String revision = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads the whole value from offset 0 as a string; revision stays null when the
                // status is not GATT_SUCCESS.
                revision = characteristic.getStringValue(0x00);
            }
            if (callbacks != null) {
                BluetoothDevice dev = gatt.getDevice();
                Intent i = Utils.createIntentWithExtra(status, "ACTION_CC_SOFTWARE_REVISION", "status");
                i.putExtra("address", dev != null ? dev.getAddress() : null);
                i.putExtra("revision", revision);
                callbacks.forwardRd500bButtonStatus(i);
            }
            break;
        }
        case 23: {
            // Battery Level (uint8); a zero reading falls back to the last level of the same device
            int batteryVoltage = 0x00;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                batteryVoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x00);

                BluetoothDevice dev = gatt.getDevice();
                if (dev != null) {
                    String deviceName = dev.getAddress();
                    if (deviceName != null) {
                        SystemClock.elapsedRealtime();
                        CcDeviceProfile svcData = svc.logger;

                        // Keeps one stored level for the last address seen. For example, if device
                        // A reads 80, 80 is stored; a later 0 from A reports 80 instead; then
                        // device B reading 0 replaces the record and reports 0.
                        if (!deviceName.equals(svcData.deviceName)) {
                            svcData.deviceName = deviceName;
                            svcData.profileIndex = batteryVoltage;
                        } else if (batteryVoltage == 0) {
                            batteryVoltage = svcData.profileIndex;
                        } else {
                            svcData.profileIndex = batteryVoltage;
                        }
                    }
                }
            }
            if (callbacks != null) {
                // The address is looked up again here because the earlier lookup only ran on
                // success.
                BluetoothDevice dev = gatt.getDevice();
                Intent i = Utils.createIntentWithExtra(status, "ACTION_CC_BATTERY_LEVEL", "status");
                i.putExtra("address", dev != null ? dev.getAddress() : null);
                i.putExtra("level", batteryVoltage);
                callbacks.forwardRd500bButtonStatus(i);
            }
            break;
        }
        // Types 24 and 25 share one feature broadcast helper and pass the raw status through to
        // it.
        case 24:
            CcLegacyService.broadcastFeature(svc, characteristic, status, callbacks);
            break;
        case 25:
            CcLegacyService.broadcastFeature(svc, characteristic, status, callbacks);
            break;
        // Any type not listed above is treated as a computer setting, decoded with
        // DeviceModel.NONE, and only on GATT_SUCCESS.
        default: {
            // Computer setting (raw setting byte[] → ComputerSetting)
            byte[] val = characteristic.getValue();
            ComputerSetting computerSetting = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                computerSetting = SettingCodec.decodeComputerSetting(val, DeviceModel.NONE);
                androidx.media.a_2.j(val, 0, val.length);
            }
            if (callbacks != null) {
                Intent i = new Intent("ACTION_CC_RD500B_CCCS_COMPUTER_SETTING");
                i.putExtra("status", status);
                i.putExtra("computerSetting", (Parcelable) computerSetting);
                callbacks.forwardRd500bButtonStatus(i);
            }
            break;
        }
        }
    }

    /**
     * Converts an outgoing value into the characteristic's byte value before the write; a value of
     * an unexpected class leaves the characteristic unchanged in every branch that checks
     * instanceof.
     */
    @Override
    public void onValueChanged(final BluetoothGattCharacteristic characteristic, final Object value) {
        final CcLegacyService svc = this.handler;
        switch (type) {
        case 4: {
            // CDTSCommand → raw bytes; the fields present depend on the command type
            if (value instanceof CDTSCommand) {
                CDTSCommand cmd = (CDTSCommand) value;

                // The command type is both the first byte sent and the selector for which
                // parameters follow, so the size pass below and the fill pass after it must test
                // the same conditions in the same order.
                byte currentMode = cmd.commandType;
                // Resulting sizes: modes 0 and 9 give 7 bytes, 1 and 2 give 4, 3 gives 5, 4 gives
                // 8, 5 and 6 give 4, 7 and 8 give 3, and any other mode gives just the 1 command
                // byte.
                int packetSize = 1;
                // Mode 0, 9: payload(6)
                if (currentMode == 0x00 || currentMode == (byte) 0x9) {
                    packetSize += 6;
                }
                // Mode 1, 2, 3, 8: param1(2)
                if (currentMode == 0x01 || currentMode == 0x02 || currentMode == 0x03 || currentMode == (byte) 0x8) {
                    packetSize += 2;
                    if (currentMode == 0x01) packetSize += 1;
                }
                // Mode 2, 4: param3(1)
                if (currentMode == 0x02 || currentMode == 0x04) {
                    packetSize += 1;
                }
                // Mode 3, 5, 6: param4(2)
                if (currentMode == 0x03 || currentMode == 0x05 || currentMode == 0x06) {
                    packetSize += 2;
                    if (currentMode == 0x05 || currentMode == 0x06) packetSize += 1;
                }
                // Mode 7: param8(2)
                if (currentMode == 0x07) {
                    packetSize += 2;
                }
                // Mode 4: param9(4) + param10(2)
                if (currentMode == 0x04) {
                    packetSize += 6;
                }

                final byte[] rawBytes = new byte[packetSize];
                int writeIdx = 0;
                rawBytes[writeIdx++] = currentMode;

                if (currentMode == 0x00 || currentMode == (byte) 0x9) {
                    for (int c = 0; c < 6; c++) {
                        rawBytes[writeIdx++] = cmd.payload[c];
                    }
                }
                if (currentMode == 0x01 || currentMode == 0x02 || currentMode == 0x03 || currentMode == (byte) 0x8) {
                    // 16-bit parameters go low byte first: param1 = 0x0102 is sent as 02 01.
                    short p = cmd.param1;
                    rawBytes[writeIdx++] = (byte) (p & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((p >> 8) & 0xFF);
                    if (currentMode == 0x01) {
                        rawBytes[writeIdx++] = cmd.param2;
                    }
                }
                if (currentMode == 0x02 || currentMode == 0x04) {
                    rawBytes[writeIdx++] = cmd.param3;
                }
                if (currentMode == 0x03 || currentMode == 0x05 || currentMode == 0x06) {
                    short p = cmd.param4;
                    rawBytes[writeIdx++] = (byte) (p & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((p >> 8) & 0xFF);
                    if (currentMode == 0x05) {
                        rawBytes[writeIdx++] = cmd.param6;
                    } else if (currentMode == 0x06) {
                        rawBytes[writeIdx++] = cmd.param7;
                    }
                }
                if (currentMode == 0x07) {
                    short p = cmd.param8;
                    rawBytes[writeIdx++] = (byte) (p & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((p >> 8) & 0xFF);
                }
                if (currentMode == 0x04) {
                    // Mode 4 sends param3 first, then the 32-bit param9 and the 16-bit param10,
                    // all little-endian, which fills the 8 bytes reserved above.
                    int ri = cmd.param9;
                    rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    short p2 = cmd.param10;
                    rawBytes[writeIdx++] = (byte) (p2 & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((p2 >> 8) & 0xFF);
                }

                // Only sets the value; the write itself has to be issued by whoever triggered this
                // callback.
                characteristic.setValue(rawBytes);
            }
            break;
        }
        // Types 5, 9, 11 and the default use the service's generic writeValue conversion instead
        // of a local encoding.
        case 5:
            CcLegacyService.writeValue(svc, characteristic, value);
            break;
        case 6:
            // Computer setting write (ComputerSetting → encodeComputerSetting byte[])
            if (value instanceof byte[]) {
                characteristic.setValue((byte[]) value);
            } else if (value instanceof ComputerSetting) {
                ComputerSetting newValue = (ComputerSetting) value;

                // This changes the caller's ComputerSetting object itself, not a copy. For
                // example, apiFlags 0x80 with an even mode becomes 0x80 | 0x40 | 0x14 = 0xD4, and
                // clearing bit 0x1000 leaves it at 0xD4.
                if ((newValue.apiFlags & 0x80) != 0) newValue.apiFlags = newValue.apiFlags | 0x40;

                newValue.apiFlags = newValue.apiFlags | 0x14;
                // The low bit of mode decides which of the two bits, 0x1000 or 0x800, is cleared;
                // the other is kept as the caller set it.
                if ((newValue.mode & 0x01) == 0x00) {
                    newValue.apiFlags = newValue.apiFlags & 0xFFFFEFFF;
                } else {
                    newValue.apiFlags = newValue.apiFlags & 0xFFFFF7FF;
                }

                // Encoded settings shorter than 21 bytes are zero-padded to 21; longer ones are
                // sent as they are.
                int estimatedSize = 7 + 14;
                byte[] rawBytes = SettingCodec.encodeComputerSetting(handler.service, newValue, false);
                if (rawBytes.length < estimatedSize) {
                    byte[] padded = new byte[estimatedSize];
                    System.arraycopy(rawBytes, 0, padded, 0, rawBytes.length);
                    rawBytes = padded;
                }
                characteristic.setValue(rawBytes);
            }
            break;
        case 7:
            // Screen setting write (ScreenSetting → encodeScreen byte[])
            if (value instanceof byte[]) {
                final byte[] newValue = (byte[]) value;
                characteristic.setValue(newValue);
            } else if (value instanceof ScreenSetting) {
                characteristic.setValue(SettingCodec.encodeScreen((ScreenSetting) value));
            }
            break;
        case 8:
            // Sensor write (Sensor → encodeSensor byte[])
            if (value instanceof Sensor) {
                characteristic.setValue(SettingCodec.encodeSensor((Sensor) value));
            }
            break;
        case 9:
            CcLegacyService.writeValue(svc, characteristic, value);
            break;
        case 11:
            CcLegacyService.writeValue(svc, characteristic, value);
            break;
        case 12:
            // Lap screen setting (raw byte[] or LapScreenSetting)
            if (value instanceof byte[]) {
                final byte[] newValue = (byte[]) value;
                characteristic.setValue(newValue);
            } else if (value instanceof LapScreenSetting) {
                characteristic.setValue(SettingCodec.encodeLapScreen((LapScreenSetting) value));
            }
            break;
        case 13:
            // Computer setting 2 (raw byte[] or ComputerSetting2 with variable flags)
            if (value instanceof byte[]) {
                characteristic.setValue((byte[]) value);
            } else if (value instanceof ComputerSetting2) {
                ComputerSetting2 newValue = (ComputerSetting2) value;

                // Each bit of the 16-bit flags marks one optional field; the flags are sent first
                // so the receiver can tell which fields follow.
                short flags = newValue.shortSetting;

                boolean hasSetting1 = (flags & 0x0001) != 0;
                boolean hasSetting2 = (flags & 0x0002) != 0;
                boolean hasSetting3 = (flags & 0x0004) != 0;
                boolean hasSetting4 = (flags & 0x0008) != 0;
                boolean hasSetting5 = (flags & 0x0010) != 0;
                boolean hasSetting6 = (flags & 0x0020) != 0;
                boolean hasSetting7 = (flags & 0x0040) != 0;
                boolean hasSetting8 = (flags & 0x0080) != 0;
                boolean hasSetting9 = (flags & 0x0100) != 0;
                boolean hasSetting10 = (flags & 0x0200) != 0;
                boolean hasSetting11 = (flags & 0x0400) != 0;
                boolean hasSetting12 = (flags & 0x0800) != 0;
                boolean hasSetting13 = (flags & 0x1000) != 0;
                boolean hasSetting14 = (flags & 0x2000) != 0;
                // Sub-fields exist only when their parent bit is set, and byteSetting2 or
                // byteSetting4 picks one of three payloads. Any other selector value sends the
                // selector byte with no payload.
                boolean hasSetting15 = hasSetting2 && newValue.byteSetting2 == 1;
                boolean hasSetting16 = hasSetting2 && newValue.byteSetting2 == 2;
                boolean hasSetting17 = hasSetting2 && newValue.byteSetting2 == 3;
                boolean hasSetting18 = hasSetting4 && newValue.byteSetting4 == 1;
                boolean hasSetting19 = hasSetting4 && newValue.byteSetting4 == 2;
                boolean hasSetting20 = hasSetting4 && newValue.byteSetting4 == 3;

                // Starts at 2 for the flags. For example, flags 0x0003 with byteSetting2 = 1 give
                // 2 + 1 + 1 + 8 = 12 bytes, which is then padded to 21.
                int packetSize = 2;

                // data sizes for each flag bit
                if (hasSetting1) packetSize += 1;
                if (hasSetting2) packetSize += 1;
                if (hasSetting3) packetSize += 1;
                if (hasSetting4) packetSize += 1;
                if (hasSetting5) packetSize += 8;  // 2x int32
                if (hasSetting6) packetSize += 1;
                if (hasSetting7) packetSize += 1;
                if (hasSetting8) packetSize += 1;
                if (hasSetting9) packetSize += 1;
                if (hasSetting10) packetSize += 1;
                // 1 selector byte plus three groups of four 32-bit values: 1 + 3 * 16 = 49.
                if (hasSetting11) packetSize += 49; // 1 byte + 3 groups of 4x int32
                if (hasSetting12) packetSize += 1;
                if (hasSetting13) packetSize += 1;
                if (hasSetting14) packetSize += 16; // 4x int32

                // sub-settings selected by byteSetting2 and byteSetting4
                if (hasSetting15) packetSize += 8; // 2x int32
                if (hasSetting16) packetSize += 4; // 1x int32
                if (hasSetting17) packetSize += 8; // 2x int32
                if (hasSetting18) packetSize += 4; // 1x int32
                if (hasSetting19) packetSize += 8; // 2x int32
                if (hasSetting20) packetSize += 8; // 2x int32

                final byte[] rawBytes = new byte[packetSize];

                // write flags as uint16 LE
                int writeIdx = 0;
                // Bits 0x4000 and 0x8000 are sent within the flags but add no payload, because no
                // size or write step tests them.
                rawBytes[writeIdx++] = (byte) (flags & 0xFF);
                rawBytes[writeIdx++] = (byte) ((flags >> 8) & 0xFF);

                // write each field conditionally
                if (hasSetting1) rawBytes[writeIdx++] = newValue.byteSetting1;
                // Fields are written in bit order, except that each parent's sub-payload comes
                // right after its selector byte; changing this order would shift every later
                // field.
                if (hasSetting2) {
                    rawBytes[writeIdx++] = newValue.byteSetting2;

                    if (hasSetting15) {
                        int ri = newValue.intSetting1;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                        ri = newValue.intSetting2;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    }
                    if (hasSetting16) {
                        int ri = newValue.intSetting3;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    }
                    if (hasSetting17) {
                        int ri = newValue.intSetting4;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                        ri = newValue.intSetting5;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    }
                }
                if (hasSetting3) rawBytes[writeIdx++] = newValue.byteSetting3;
                if (hasSetting4) {
                    rawBytes[writeIdx++] = newValue.byteSetting4;

                    if (hasSetting18) {
                        int ri = newValue.intSetting6;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    }
                    if (hasSetting19) {
                        int ri = newValue.intSetting7;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                        ri = newValue.intSetting8;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    }
                    if (hasSetting20) {
                        int ri = newValue.intSetting9;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                        ri = newValue.intSetting10;
                        rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                        rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    }
                }
                if (hasSetting5) {
                    int ri = newValue.intSetting11;
                    rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    ri = newValue.intSetting12;
                    rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                }
                if (hasSetting6) rawBytes[writeIdx++] = newValue.byteSetting5;
                if (hasSetting7) rawBytes[writeIdx++] = newValue.byteSetting6;
                if (hasSetting8) rawBytes[writeIdx++] = newValue.byteSetting7;
                if (hasSetting9) rawBytes[writeIdx++] = newValue.byteSetting8;
                if (hasSetting10) rawBytes[writeIdx++] = newValue.byteSetting9;
                if (hasSetting11) {
                    rawBytes[writeIdx++] = newValue.byteSetting10;

                    // each group is 4x int32 (left/top/right/bottom)
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupX.left);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupX.top);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupX.right);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupX.bottom);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupY.left);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupY.top);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupY.right);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupY.bottom);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupZ.left);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupZ.top);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupZ.right);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupZ.bottom);
                }
                if (hasSetting12) rawBytes[writeIdx++] = newValue.byteSetting11;
                if (hasSetting13) rawBytes[writeIdx++] = newValue.byteSetting12;
                if (hasSetting14) {
                    // 4x int32 (left/top/right/bottom)
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupC.left);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupC.top);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupC.right);
                    writeIdx = SettingCodec.writeInt32(rawBytes, writeIdx, newValue.settingsGroupC.bottom);
                }
                // As in the computer setting branch, short packets are zero-padded to 21 bytes;
                // packetSize equals writeIdx here only if the size pass above matches the writes.
                byte[] padded = rawBytes;
                if (packetSize < 21) {
                    padded = new byte[21];
                    System.arraycopy(rawBytes, 0, padded, 0, packetSize);
                }

                characteristic.setValue(padded);
            }
            break;
        case 14:
            // Waypoints write (Waypoints → encoded byte[])
            if (value instanceof byte[]) {
                characteristic.setValue((byte[]) value);
            } else if (value instanceof Waypoints) {
                Waypoints newValue = (Waypoints) value;
                // Each waypoint takes 8 bytes after the count byte, so 3 waypoints give 1 + 24 =
                // 25 bytes.
                final int packetSize = 1 + newValue.waypoints.length * 8;
                final byte[] rawBytes = new byte[packetSize];

                int writeIdx = 0;
                // The count byte comes from the count field, while the number of entries written
                // follows the array length; the two are not checked against each other here.
                rawBytes[writeIdx++] = newValue.count;

                for (int c = 0; c < newValue.waypoints.length; c++) {
                    SegmentMapping waypoint = newValue.waypoints[c];

                    // write SegmentMapping.latitude/longitude as int32 LE
                    int ri = waypoint.latitude;
                    // Latitude and then longitude are each sent as signed 32-bit little-endian
                    // integers.
                    rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                    ri = waypoint.longitude;
                    rawBytes[writeIdx++] = (byte) (ri & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 8) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 16) & 0xFF);
                    rawBytes[writeIdx++] = (byte) ((ri >> 24) & 0xFF);
                }

                characteristic.setValue(rawBytes);
            }
            break;
        case 15:
            // Raw byte[]; command 0x01 is expanded with the low 6 bytes of CcDeviceProfile.lastSeen
            if (value instanceof byte[]) {
                byte[] newValue = (byte[]) value;
                final byte CMD_OPTION = (byte) 0x01;
                // Only command 0x01 is rewritten: the output becomes that byte plus 6 timestamp
                // bytes, and any bytes after the first in the caller's array are dropped.
                if (newValue[0] == CMD_OPTION) {
                    long timestamp = CcDeviceProfile.lastSeen;
                    byte[] expanded = new byte[7];
                    int writeIdx = 0;
                    expanded[writeIdx++] = newValue[0];

                    // write timestamp as 48-bit LE
                    expanded[writeIdx++] = (byte) (int) (timestamp & 0xFFL);
                    expanded[writeIdx++] = (byte) (int) ((timestamp >> 8) & 0xFFL);
                    expanded[writeIdx++] = (byte) (int) ((timestamp >> 16) & 0xFFL);
                    expanded[writeIdx++] = (byte) (int) ((timestamp >> 24) & 0xFFL);
                    expanded[writeIdx++] = (byte) (int) ((timestamp >> 32) & 0xFFL);
                    expanded[writeIdx++] = (byte) (int) ((timestamp >> 40) & 0xFFL);
                    newValue = expanded;
                }
                characteristic.setValue(newValue);
            }
            break;
        case 16:
            // Types 16 and 17 accept only ready-made byte arrays and write them unchanged.
            if (value instanceof byte[]) {
                final byte[] newValue = (byte[]) value;
                characteristic.setValue(newValue);
            }
            break;
        case 17:
            if (value instanceof byte[]) {
                characteristic.setValue((byte[]) value);
            }
            break;
        default:
            // Unlisted types, like 5, 9 and 11, fall back to the generic service conversion.
            CcLegacyService.writeValue(svc, characteristic, value);
            break;
        }
    }
}
