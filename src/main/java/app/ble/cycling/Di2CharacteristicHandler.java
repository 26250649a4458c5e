/*
 * Decodes Di2 GATT reads and writes for one device, choosing behaviour by the kind passed to the
 * constructor. On read, kind 0 parses a gear packet of at least 17 bytes, kind 1 parses
 * instantaneous switch information, and other kinds report a one-byte state. On write, kind 3
 * forwards switch information and other kinds report a one-byte state on success. Decoded values
 * are broadcast locally as intents and copied into the LoggerService's shared device table and
 * state, each under a lock on that object. When status flag 0x20 is set, raw packets are also
 * forwarded to computers through the sensor manager, and switch presses can start, pause or resume
 * a recording or add a lap.
 */
package app.ble.cycling;

import app.ble.ReadCallback;
import app.ble.WriteCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.SystemClock;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ServiceCallbacks;
import app.cache.ActionDispatcher;
import app.crash.FileBrowserDialog;
import app.intent.Utils;
import app.sensor.ByteTriple;
import app.sensor.ExtendedHeader;
import app.sensor.Header;
import app.sensor.Segment;
import app.sensor.SegmentGroup;
import app.sensor.SensorReading;
import app.sensor.DeviceInfo;
import ble.protocol.ServiceUuids;

import com.fenmeno.cycling.service.LoggerService;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class Di2CharacteristicHandler implements ReadCallback, WriteCallback {

    /**
     * Selects the branch taken in onRead and onWrite: 0 is gears and 1 is instantaneous
     * information on read, and 3 is switch information on write; every other value falls to the
     * default branches.
     */
    public final int kind;

    /**
     * Supplies currentPath, which is cast to String and used as the device address for the device
     * table and setSensorState.
     */
    public final FileBrowserDialog owner;
    public Di2CharacteristicHandler(FileBrowserDialog dialog, int kind) {
        this.kind = kind;
        this.owner = dialog;
    }

    /**
     * Parses the high nibble of the first byte as the group kind. For kind 2, each following byte
     * gives one segment, and changed segments are mapped through the stored switch assignment to
     * actions. A broadcast is sent for every packet that is not null or empty.
     */
    private void handleInstantaneousInfo(
            BluetoothGatt gatt, BluetoothGattCharacteristic data, ServiceCallbacks callback) {
        owner.getClass();
        byte [] rawValue = data.getValue();
        androidx.media.a_2.j(rawValue, 0, rawValue.length);

        if (callback == null) {
            return;
        }

        byte [] bytes = data.getValue();
        if (bytes == null || bytes.length <= 0) {
            return;
        }

        // Only group kinds 1 and 2 are forwarded, through characteristic 4082, and only when bit
        // 0x20 is set.
        boolean fwd = (callback.service.statusFlags & 0x20) != 0;

        // Extract segment information
        SegmentGroup segmentGroup = new SegmentGroup();
        // The mask removes sign extension, so 0x21 gives kind 2 and 0xA0 (-96 >> 4 = -6) gives
        // kind 10.
        segmentGroup.groupKind = (byte) (bytes[0] >> 4 & 0x0F);
        
        if (fwd && (segmentGroup.groupKind == 1 || segmentGroup.groupKind == 2)) {
            callback.service.mSensorManager.writeToComputers(
                ServiceUuids.service4008,
                ServiceUuids.characteristic4082,
                new Object[] {bytes});
        }

        if (segmentGroup.groupKind == 1 && bytes.length >= 2) {
            byte value = bytes[1];
        } else if (segmentGroup.groupKind == 2 && bytes.length >= 5) {
            for (int i = 0; i < segmentGroup.segments.length; i++) {
                Segment s = segmentGroup.segments[i];
                // A byte of 0x13 gives segment kind 3 from the low nibble and segment value 1 from
                // the high nibble.
                s.segmentKind = (byte) (bytes[i + 1] & 0x0F);
                s.segmentValue = (byte) ((bytes[i + 1] >> 4) & 0x0F);
            }
        }

        // Work out which switch actions the changed segments trigger for the selected assignment
        ActionDispatcher dispatcher = callback.service.actionDispatcher;
        int action = 0;
        // Actions are only looked up when dispatcher.first holds an address. Changes are detected
        // by segment kind only, not by value.
        if (segmentGroup.groupKind == 2 && bytes.length >= 5) {
            String key = (String) ((AtomicReference) dispatcher.first).get();
            if (key != null) {
                Segment[] segments = segmentGroup.segments;
                int changed;
                // The comparison and the overwrite happen under one lock, so the next packet is
                // compared against this one. Example: previous kinds {0,1,0,0} and current kinds
                // {0,2,0,0} give changed = 0b0010 = 2.
                synchronized ((SegmentGroup) dispatcher.third) {
                    Segment[] previous = ((SegmentGroup) dispatcher.third).segments;
                    changed = 0;
                    for (int i = 0; i < segments.length; i++) {
                        changed |= previous[i].segmentKind != segments[i].segmentKind ? 1 << i : 0;
                    }
                    SegmentGroup last = (SegmentGroup) dispatcher.third;
                    last.groupKind = segmentGroup.groupKind;
                    for (int i = 0; i < last.segments.length; i++) {
                        Segment target = last.segments[i];
                        Segment source = segmentGroup.segments[i];
                        target.segmentKind = source.segmentKind;
                        target.segmentValue = source.segmentValue;
                    }
                }

                // The first DeviceInfo whose address equals the key supplies the button settings,
                // and the break below stops the search there.
                Iterator iterator = ((List) ((AtomicReference) dispatcher.second).get()).iterator();
                while (iterator.hasNext()) {
                    DeviceInfo info = (DeviceInfo) iterator.next();
                    if (!key.equals(info.address)) {
                        continue;
                    }
                    ByteTriple[] buttons = info.di2Setting.triples;
                    // The loop is bounded by both arrays, so a shorter button table leaves the
                    // remaining segments without actions.
                    for (int i = 0; i < segments.length && i < buttons.length; i++) {
                        if ((1 << i & changed) == 0) {
                            continue;
                        }
                        byte setting;
                        // Value 1 maps to tripleByteA, 2 to tripleByteC and 4 to tripleByteB. Any other value, such
                        // as 3, triggers nothing for that segment.
                        switch (segments[i].segmentValue) {
                            case 1:
                                setting = buttons[i].tripleByteA;
                                break;
                            case 2:
                                setting = buttons[i].tripleByteC;
                                break;
                            case 4:
                                setting = buttons[i].tripleByteB;
                                break;
                            default:
                                continue;
                        }
                        // A setting of 3 sets bit 1 (recording toggle) and 4 sets bit 2 (lap); any
                        // other setting adds nothing. Because bits are ORed, several segments
                        // asking for the same action in one packet run it once.
                        if (setting == 3) {
                            action |= 1;
                        } else if (setting == 4) {
                            action |= 2;
                        }
                    }
                    break;
                }
            }
        }

        if (action != 0) {
            LoggerService service = callback.service;
            if ((action & 1) != 0) {
                // Starts a recording when none runs (0); while one runs (-1) it toggles pause.
                long tripTime = LoggerService.startRecording(service);
                // A nonzero result means a recording was already running, so the paused flag
                // decides between resume and pause.
                if (tripTime != 0) {
                    if (service.paused) {
                        LoggerService.resumeRecording(service);
                    } else {
                        LoggerService.pauseRecording(service, false);
                    }
                }
            }
            if ((action & 2) != 0) {
                long now = SystemClock.elapsedRealtime();
                // A lap is added only if more than 6000 ms have passed since lastPacketTime. For
                // example, now 20000 and lastPacketTime 15000 gives 5000, so no lap is added.
                if (now - service.lastPacketTime > 6000L) {
                    service.addLap(0, false);
                }
            }
        }

        Intent intent = new Intent("ACTION_PACKET_DI2_INSTANTANEOUS_INFORMATION");
        intent.putExtra("di2InstantaneousInformation", segmentGroup);
        AndroidCompatHelper.getLocalBroadcaster(callback.service).sendBroadcast(intent);
    }

    @Override
    public void onRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, ServiceCallbacks callback) {
        switch (kind) {
            case 0:
                {
                    FileBrowserDialog dialog = owner;
                    if (callback == null) {
                        dialog.getClass();
                        return;
                    }
                    String address = (String) dialog.currentPath;

                    byte [] raw = characteristic.getValue();
                    // The packet must be at least 17 bytes long with a first byte of 0, because
                    // fields are read up to raw[16].
                    if (raw == null || raw.length < 17 || raw[0] != 0) {
                        return;
                    }

                    long now = SystemClock.elapsedRealtime();
                    boolean h = false;
                    // packetBuffer holds the previous gear packet, and h is true when the new one
                    // differs. Arrays.equals also compares lengths, and the copy is limited to the
                    // shorter array.
                    synchronized (callback.service.packetBuffer) {
                        h = !Arrays.equals(raw, callback.service.packetBuffer);
                        System.arraycopy(
                            raw, 0, callback.service.packetBuffer, 0,
                            Math.min(raw.length, callback.service.packetBuffer.length));
                    }

                    SensorReading buffers = callback.service.deviceTable.getDevice(address);
                    // An unchanged packet still counts as fresh after more than 950 ms. For
                    // example, lastUpdate 1000 and now 2000 gives delta 1000, so lastUpdate,
                    // timedOut and retryCount are reset and h becomes true.
                    synchronized (callback.service.deviceTable.devices) {
                        long delta = now - buffers.lastUpdate;
                        if (h || delta > 950L) {
                            buffers.lastUpdate = now;
                            buffers.timedOut = false;
                            buffers.retryCount = 0;
                            h = true;
                        }
                    }

                    // A packet is forwarded to characteristic 4081 only when it changed or was
                    // refreshed, which limits repeats of an identical packet to roughly one per
                    // 950 ms.
                    if ((callback.service.statusFlags & 0x20) != 0
                        && h) {
                        callback.service.mSensorManager.writeToComputers(
                            ServiceUuids.service4008,
                            ServiceUuids.characteristic4081,
                            new Object[] {raw});
                    }

                    // The marker and length defaults are always replaced from the raw bytes below,
                    // since the length check guarantees offsets 3 to 16 exist.
                    ExtendedHeader dst = new ExtendedHeader();
                    dst.markerA = 1;
                    dst.markerB = 3;
                    dst.markerC = 1;
                    dst.markerD = 11;
                    dst.lengthA = 0;
                    dst.lengthB = 0;

                    byte byte1 = raw[1];
                    byte byte2 = raw[2];
                    dst.markerA = raw[3];
                    dst.markerB = raw[4];
                    dst.markerC = raw[5];
                    dst.markerD = raw[6];
                    byte byte7 = raw[7];
                    byte byte8 = raw[8];
                    byte byte9 = raw[9];
                    byte byte10 = raw[10];
                    byte byte11 = raw[11];
                    byte byte12 = raw[12];
                    // The value is a little-endian 16-bit field. For example, raw[13] = 0x10 and
                    // raw[14] = 0x02 give 0x0210 = 528, while values of 0x8000 and above become
                    // negative after the short cast.
                    dst.lengthA =
                        (short) (((raw[14]  & 255) << 8) + (raw[13] & 255));
                    dst.lengthB =
                        (short) (((raw[16]  & 255) << 8) + (raw[15] & 255));

                    Intent intent = new Intent("ACTION_PACKET_DI2_GEARS");
                    intent.putExtra("di2Gears", dst);
                    AndroidCompatHelper.getLocalBroadcaster(callback.service).sendBroadcast(intent);

                    // The shared state takes dst.markerB into markerC and dst.markerD into
                    // markerD. markerA and markerB hold dst.markerA and dst.markerC after passing
                    // through the front and rear filters with the same timestamp. The broadcast
                    // above carries the unfiltered values.
                    Header cyclingMetrics = callback.service.deviceTable.state;
                    synchronized (cyclingMetrics) {
                        cyclingMetrics.markerC = dst.markerB;
                        cyclingMetrics.markerD = dst.markerD;
                        cyclingMetrics.markerA =
                            (byte) callback.service.frontGearFilter.update(dst.markerA, now);
                        cyclingMetrics.markerB =
                            (byte) callback.service.rearGearFilter.update(dst.markerC, now);
                        cyclingMetrics.lengthA = dst.lengthA;
                        cyclingMetrics.lengthB = dst.lengthB;
                    }
                }
                break;
            case 1:
                handleInstantaneousInfo(gatt, characteristic, callback);
                break;
            default:
                {
                    FileBrowserDialog dialog = owner;
                    dialog.getClass();

                    // The first byte is read as unsigned, and it is only passed on when a callback
                    // exists.
                    int value = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    if (callback != null) {
                        callback.setSensorState(value, (String) dialog.currentPath);
                    }

                    break;
                }
        }
    }

    @Override
    public void onWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status,
            ServiceCallbacks callback) {
        switch (kind) {
            case 3:
                {
                    FileBrowserDialog dialog = owner;
                    dialog.getClass();
                    if (callback != null) {
                        // The intent is forwarded whatever the status, which is carried in the
                        // "status" extra alongside the address, UUID and written value.
                        Intent intent = Utils.createIntentWithExtra(
                            status, "ACTION_PACKET_DI2_SWITCH_INFORMATION", "status");
                        intent.putExtra("address", gatt.getDevice().getAddress());
                        intent.putExtra("uuid", characteristic.getUuid());
                        intent.putExtra("value", characteristic.getValue());
                        callback.forwardRd500bButtonStatus(intent);
                    }
                    break;
                }
            default:
                {
                    FileBrowserDialog dialog = owner;
                    dialog.getClass();

                    // Failed writes report nothing; only GATT_SUCCESS passes the first byte to
                    // setSensorState.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        int value = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        if (callback != null) {
                            callback.setSensorState(value, (String) dialog.currentPath);
                        }
                    }
                    break;
                }
        }
    }
}
