/*
 * Turns GATT events on the cycling computer's characteristics into broadcast intents, and encodes
 * outgoing objects into characteristic values. One class serves many characteristics: each
 * instance carries a kind number, and the event methods switch on it to choose the decoding or
 * status path. onRead ignores kind and parses a button frame. It keeps a wrapping timer total in
 * fields of the owning CyclingDevice, which all handlers of that device share. Every intent built
 * here goes out through callbacks.forwardRd500bButtonStatus, whatever its action.
 */
package app.ble.cycling;

import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;
import app.broadcast.ServiceCallbacks;
import app.intent.Utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Parcelable;

import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TripCC;

import java.util.UUID;

/**
 * Handles read/write/notify events for the cycling device profile.
 */
public final class CharacteristicHandler implements NotifyCallback, ReadCallback, WriteCallback {
    /**
     * Selects the branch in onDescriptorWrite, onWrite and onValueChanged; a number without its
     * own case falls to default, so a new kind needs a case wherever default would do the wrong
     * thing.
     */
    public final int kind;
    /**
     * Device whose timer fields onRead updates and whose loggerService the ComputerSetting encoder
     * uses.
     */
    public final CyclingDevice owner;
    private final void onReadRaw(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status, final ServiceCallbacks callbacks) {}
    private final void onWriteRaw(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status, final ServiceCallbacks callbacks) {}

    public CharacteristicHandler(CyclingDevice owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    private final void onNotifyRaw(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status, final ServiceCallbacks callbacks) {}

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, ServiceCallbacks callbacks) {
        // Kinds 5, 6 and 7 are silent; every other kind, listed or not, reports the address and
        // UUID with the status through sendRwStatusIntent.
        switch (kind) {
            case 0: {
                CyclingDevice.sendRwStatusIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            case 6: { // handlers 5-7 report no status
                break;
            }
            case 2: {
                CyclingDevice.sendRwStatusIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            case 15: {
                CyclingDevice.sendRwStatusIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            case 5: {
                break;
            }
            case 1: {
                CyclingDevice.sendRwStatusIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            case 7: {
                break;
            }
            default: {
                CyclingDevice.sendRwStatusIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            case 4: {
                CyclingDevice.sendRwStatusIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            case 3: {
                CyclingDevice.sendRwStatusIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
        }
    }

    @Override
    public void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, ServiceCallbacks callbacks) {
        final CyclingDevice owner = this.owner;
        // Frame layout, with the GATT integer formats read little-endian: byte 0 and byte 1 are
        // single bytes, bytes 2-3 are the timer and byte 4 is the button status; only the timer
        // and button status reach the intent.
        final int frameType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final int byte1 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        final int timerCount = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        final int buttonStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);

        // The 16-bit timer count wraps around; accumulate the rollovers and convert 1/256 s ticks to ms.
        long previous = owner.timerRollover;
        // A count lower than the previous one counts as exactly one wrap of 65536 ticks, added to
        // the rollover before the elapsed time is computed.
        if (timerCount < owner.lastTimerCount) {
            final long wraps = owner.timerRollover + 0x10000l;
            owner.timerRollover = wraps;
            previous = wraps;
        }
        // Stored after the comparison so that the next frame is compared with this one; connect
        // resets both fields to 0.
        owner.lastTimerCount = timerCount;
        // Example: last count 65000, now 200, rollover 0 gives rollover 65536 and elapsed = (200 +
        // 65536) × 1000 / 256 = 256781 ms, with the fraction dropped by long division.
        final long elapsedMs = ((long) timerCount + previous) * 1000l / 256l;
        final UUID[] serviceUuids = CyclingProfile.serviceUuids;
        final LoggerService logger = callbacks.service;
        final Intent intent = new Intent("ACTION_CC_RD500B_BUTTON_STATUS");
        intent.putExtra("buttonStatus", buttonStatus);
        intent.putExtra("timerCount", timerCount);
        intent.putExtra("time", elapsedMs);
        callbacks.forwardRd500bButtonStatus(intent);
    }

    @Override
    public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, ServiceCallbacks callbacks) {
        // Each branch decodes only on GATT_SUCCESS; on failure the intent still goes out with the
        // status and a zero or null payload. Decoding runs even when callbacks is null, and its
        // result is then discarded.
        switch (kind) {
            case 9: {
                int feature = 0;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The first two bytes, read as an unsigned 16-bit little-endian value.
                    feature = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                }
                if (callbacks != null) {
                    final Intent intent = new Intent("ACTION_CC_RD500B_CCCS_FEATURE");
                    intent.putExtra("status", status);
                    intent.putExtra("feature", feature);
                    callbacks.forwardRd500bButtonStatus(intent);
                }
                break;
            }
            case 10: {
                final byte[] value = characteristic.getValue();
                // Decoded with the RD500B_PA500B model layout; on failure null is put as the
                // computerSetting extra.
                final ComputerSetting decoded = (status == BluetoothGatt.GATT_SUCCESS)
                        ? SettingCodec.decodeComputerSetting(value, DeviceModel.RD500B_PA500B) : null;
                if (callbacks != null) {
                    final Intent intent = new Intent("ACTION_CC_RD500B_CCCS_COMPUTER_SETTING");
                    intent.putExtra("status", status);
                    intent.putExtra("computerSetting", (Parcelable) decoded);
                    callbacks.forwardRd500bButtonStatus(intent);
                }
                break;
            }
            case 11: {
                // Kinds 11 and 13 forward the raw bytes through sendReadIntent without decoding.
                CyclingDevice.sendReadIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            case 12: {
                final byte[] value = characteristic.getValue();
                final Sensor decoded = (status == BluetoothGatt.GATT_SUCCESS)
                        ? SettingCodec.decodeSensor(value) : null;
                if (callbacks != null) {
                    final Intent intent = Utils.createIntentWithExtra(status, "ACTION_CC_RD500B_CCCS_SENSOR_ID_LIST", "status");
                    int index = 0;
                    final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                    if (ok) {
                        // Byte 0 is the list index, masked so that 0xFF gives 255 rather than -1.
                        index = value[0] & 0xff;
                    }
                    intent.putExtra("index", index);
                    intent.putExtra("sensor", (Parcelable) decoded);
                    callbacks.forwardRd500bButtonStatus(intent);
                }
                break;
            }
            case 13: {
                CyclingDevice.sendReadIntent(owner, gatt, characteristic, status, callbacks);
                break;
            }
            // Kind 14 and any kind not listed are treated as a trip file-info record.
            default: {
                // Wall-clock time is taken before decoding and stamped on the decoded TripCC; a
                // null decode gets no timestamp.
                final long now = System.currentTimeMillis();
                final byte[] value = characteristic.getValue();
                TripCC decoded = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    decoded = SettingCodec.decodeTripCC(value);
                    if (decoded != null) {
                        decoded.timestamp = now;
                    }
                }
                if (callbacks != null) {
                    final Intent intent = Utils.createIntentWithExtra(status, "ACTION_CC_RD500B_CRMS_FILE_INFO", "status");
                    int index = 0;
                    final boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                    if (ok) {
                        // Here the index comes from byte 1, not from byte 0 as in the sensor-list
                        // branch.
                        index = value[1] & 0xff;
                    }
                    intent.putExtra("index", index);
                    intent.putExtra("tripCC", (Parcelable) decoded);
                    callbacks.forwardRd500bButtonStatus(intent);
                }
                break;
            }
        }
    }

    @Override
    public void onValueChanged(BluetoothGattCharacteristic characteristic, Object value) {
        // Only kind 0 and the default accept typed objects; kinds 1-7 accept only a byte[], and a
        // value of any other type leaves the characteristic unchanged.
        switch (kind) {
            case 0: {
                if (value instanceof Sensor) {
                    // Kind 0 writes a Sensor serialized by SettingCodec and ignores a byte[].
                    characteristic.setValue(SettingCodec.encodeSensor((Sensor) value));
                }
                break;
            }
            case 2: {
                CyclingDevice.applyWriteValue(owner, characteristic, value);
                break;
            }
            case 3: {
                CyclingDevice.applyWriteValue(owner, characteristic, value);
                break;
            }
            case 4: {
                CyclingDevice.applyWriteValue(owner, characteristic, value);
                break;
            }
            case 5: {
                CyclingDevice.applyWriteValue(owner, characteristic, value);
                break;
            }
            case 6: {
                CyclingDevice.applyWriteValue(owner, characteristic, value);
                break;
            }
            case 7: {
                CyclingDevice.applyWriteValue(owner, characteristic, value);
                break;
            }
            case 1: {
                CyclingDevice.applyWriteValue(owner, characteristic, value);
                break;
            }
            default: {
                final CyclingDevice owner = this.owner;
                if (value instanceof byte[]) {
                    final byte[] bytes = (byte[]) value;
                    characteristic.setValue(bytes);
                } else if (value instanceof ComputerSetting) {
                    final ComputerSetting setting = (ComputerSetting) value;
                    final LoggerService svc = owner.loggerService;
                    // The encoder gets the owner's logger service and the flag true; a byte[] in
                    // the branch above is written as given.
                    characteristic.setValue(SettingCodec.encodeComputerSetting(svc, setting, true));
                }
                break;
            }
        }
    }
}
