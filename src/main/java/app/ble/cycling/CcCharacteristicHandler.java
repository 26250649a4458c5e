/*
 * Turns GATT callbacks for CC-PA400B characteristics into broadcast intents, and prepares values
 * before they are written. CcGattService creates one instance per table slot, and the int variant
 * chooses which branch runs. onDescriptorWrite reports status through
 * CcGattService.notifyRwStatus. onWrite decodes the characteristic value by variant: a computer
 * setting, a 16-bit feature word, a sensor entry, a trip record or a raw read result. It then
 * passes an intent to ServiceCallbacks. onValueChanged encodes a value into the characteristic.
 * The only state is the owner and the variant.
 */
package app.ble.cycling;

import app.ble.NotifyCallback;
import app.ble.WriteCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Parcelable;

import app.broadcast.ServiceCallbacks;
import app.intent.Utils;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TripCC;

import java.util.UUID;

/**
 * Characteristic handler of the CC-PA400B controller; the variant picks the behaviour.
 */
public final class CcCharacteristicHandler
        implements NotifyCallback, WriteCallback {

    /**
     * Passed as first argument to CcGattService's static helpers; variant 10 also reads its logger
     * when encoding a ComputerSetting.
     */
    public final CcGattService owner;
    public final int variant;

    /**
     * The kind argument becomes variant; CcGattService's non-mode-1 tables create variants 0
     * through 11, each exactly once.
     */
    public CcCharacteristicHandler(final CcGattService owner, final int kind) {
        this.variant = kind;
        this.owner = owner;
    }

    /** Broadcasts the read/write status of a characteristic. */
    @Override
    public void onDescriptorWrite(
            BluetoothGatt g, BluetoothGattCharacteristic c,
            int status, ServiceCallbacks cb) {
        // Every branch, default included, makes the same call, so the intent carries status,
        // device address and characteristic UUID for any variant.
        switch (this.variant) {
            case 10: CcGattService.notifyRwStatus(owner, g, c, status, cb); break;
            case 3:  CcGattService.notifyRwStatus(owner, g, c, status, cb); break;
            case 1:  CcGattService.notifyRwStatus(owner, g, c, status, cb); break;
            case 0:  CcGattService.notifyRwStatus(owner, g, c, status, cb); break;
            case 2:  CcGattService.notifyRwStatus(owner, g, c, status, cb); break;
            default: CcGattService.notifyRwStatus(owner, g, c, status, cb); break;
        }
    }

    /** Parses the characteristic value and broadcasts the result. */
    @Override
    public void onWrite(BluetoothGatt g,
                        BluetoothGattCharacteristic c,
                        int status, ServiceCallbacks cb) {
        switch (this.variant) {
            // Variant 5 decodes the value as a PA400B ComputerSetting only on success; on any
            // other status the "computerSetting" extra is null.
            case 5: {
                byte[] data = c.getValue();
                Parcelable result = null;
                if (status == 0) {  // status == 0 means success
                    byte[] setting = data;
                    result = SettingCodec.decodeComputerSetting(
                        setting, DeviceModel.PA400B);
                    UUID[] pa400bUuids = CcPa400bProfile.serviceUuids;
                }
                if (cb != null) {
                    Intent intent = new Intent(
                        "ACTION_CC_RD500B_CCCS_COMPUTER_SETTING");
                    intent.putExtra("status", status);
                    intent.putExtra("computerSetting", result);
                    cb.forwardRd500bButtonStatus(intent);
                }
                break;
            }
            // Variant 4 reads an unsigned little-endian 16-bit word at offset 0, so bytes 0x03
            // 0x01 give 0x0103 = 259; on failure feature stays 0.
            case 4: {
                int feature = 0;
                if (status == 0) { // status == 0 means success
                	feature = c.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                }
                if (cb != null) {
                    Intent intent = new Intent(
                        "ACTION_CC_RD500B_CCCS_FEATURE");
                    intent.putExtra("status", status);
                    intent.putExtra("feature", feature);
                    cb.forwardRd500bButtonStatus(intent);
                }
                break;
            }
            // Variants 6 and 8 decode nothing and forward the raw value through
            // broadcastReadResult.
            case 6:
                CcGattService.broadcastReadResult(owner, g, c, status, cb);
                break;
            // Variant 7 decodes one sensor entry; a successful read needs at least one byte, since
            // data[0] is then read for the index.
            case 7: {
            	byte[] data = c.getValue();
                Parcelable result = null;

                if (status == 0) {  // status == 0 means success
                    result = SettingCodec.decodeSensor(data);
                }

                if (cb != null) {
                    Intent intent = Utils.createIntentWithExtra(status,
                        "ACTION_CC_RD500B_CCCS_SENSOR_ID_LIST", "status");
                    // The first byte is masked to stay unsigned, so 0xFF yields index 255 rather
                    // than -1; on failure the byte is not read and index is 0.
                    intent.putExtra("index", (status == 0 ? (data[0] & 0xff) : 0));
                    intent.putExtra("sensor", result);
                    cb.forwardRd500bButtonStatus(intent);
                }
                break;
            }
            case 8:
            	CcGattService.broadcastReadResult(owner, g, c, status, cb);
            	break;
            // Any variant without its own case, such as 9, is handled as a trip record.
            default: {
                // The time is taken before decoding and stamped onto the trip only when
                // decodeTripCC returns non-null.
                long now = System.currentTimeMillis();
                byte[] data = c.getValue();
                Parcelable result = null;
                UUID[] pa400bUuids = CcPa400bProfile.serviceUuids;
                androidx.media.a_2.j(data, 0, data.length);
                if (status == 0) {  // status == 0 means success
                    TripCC trip = SettingCodec.decodeTripCC(data);
                    result = trip;
                    if (result != null) {
                        trip.timestamp = now;
                    }
                }
                if (cb != null) {
                	Intent intent = Utils.createIntentWithExtra(status,
                			"ACTION_CC_RD500B_CRMS_FILE_INFO", "status");
                	// The index comes from the second byte, masked unsigned, so a successful value
                	// must have at least two bytes; 0x02 gives index 2.
                	intent.putExtra("index", (status == 0 ? (data[1] & 0xff) : 0));
                	intent.putExtra("tripCC", result);
                	cb.forwardRd500bButtonStatus(intent);
                }
                break;
            }
        }
    }

    /** Sets the value to be written to the characteristic. */
    @Override
    public void onValueChanged(BluetoothGattCharacteristic c,
                               Object value) {
        // Variants 0 to 3 copy only byte arrays into the characteristic; any other value type
        // leaves it unchanged.
        switch (this.variant) {
            case 3: CcGattService.writeValueAlt(owner, c, value); break;
            case 1: CcGattService.writeValueAlt(owner, c, value); break;
            case 0: CcGattService.writeValueAlt(owner, c, value); break;
            case 2: CcGattService.writeValueAlt(owner, c, value); break;
            // Variant 10 writes byte arrays as given, and encodes a ComputerSetting with the
            // owner's logger and a false flag.
            case 10: {
                CcGattService o = this.owner;
                if (value instanceof byte[]) {
                    byte[] raw = (byte[]) value;
                    c.setValue(raw);
                    androidx.media.a_2.j(raw, 0, raw.length);
                } else if (value instanceof ComputerSetting) {
                    ComputerSetting setting = (ComputerSetting) value;
                    byte[] encoded = SettingCodec
                            .encodeComputerSetting(o.logger, setting, false);
                    // Short encodings are zero-padded to 21 bytes: 15 encoded bytes become those
                    // 15 followed by 6 zeros; longer ones are kept whole.
                    if (encoded.length < 21) {
                        byte[] padded = new byte[21];
                        System.arraycopy(encoded, 0,
                                padded, 0, encoded.length);
                        encoded = padded;
                    }
                    c.setValue(encoded);
                    androidx.media.a_2.j(encoded, 0, encoded.length);
                }
                break;
            }
            // The default branch encodes only Sensor values; byte arrays and other types leave the
            // characteristic unchanged.
            default: {
                if (value instanceof Sensor) {
                    byte[] encoded = SettingCodec
                            .encodeSensor((Sensor) value);
                    c.setValue(encoded);
                }
                break;
            }
        }
    }
}
