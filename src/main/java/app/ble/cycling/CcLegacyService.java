/*
 * Acts as the GattController that CcDeviceProfile.createController returns for CC-GPS and CC-ESP32
 * devices. Three five-row tables map group and slot indexes to GattCallbackDispatcher instances;
 * the int tags 0 to 26 each appear exactly once. Static helpers build RW-status, feature and
 * response-status intents. connect records the profile and resets index; the other lifecycle
 * methods do nothing or return constants.
 */
package app.ble.cycling;

import app.ble.BleProfile;
import app.ble.GattController;
import app.ble.NotifyCallback;
import app.ble.ReadCallback;
import app.ble.WriteCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.SystemClock;

import app.broadcast.ServiceCallbacks;
import app.intent.Utils;

import com.fenmeno.cycling.service.LoggerService;

/**
 * Gatt controller for the CC-GPS and CC-ESP32 models.
 */
public final class CcLegacyService implements GattController {

    /**
     * Row lengths match CcDeviceProfile.readUuids (0, 0, 3, 1, 0); keep the two in step when
     * adding a UUID.
     */
    public final ReadCallback[][] readers = {
        {},
        {},
        {new GattCallbackDispatcher(this, 10),
                new GattCallbackDispatcher(this, 19),
        		new GattCallbackDispatcher(this, 20)},
	    {new GattCallbackDispatcher(this, 21)},
	    {}
    };

    /**
     * Row lengths match CcDeviceProfile.writeUuids (1, 1, 1, 6, 0).
     */
    public final WriteCallback[][] notifiers = {
        {new GattCallbackDispatcher(this, 22)},
        {new GattCallbackDispatcher(this, 23)},
        {new GattCallbackDispatcher(this, 24)},
        {
        	new GattCallbackDispatcher(this, 25),
        	new GattCallbackDispatcher(this, 26),
        	new GattCallbackDispatcher(this, 0),
        	new GattCallbackDispatcher(this, 1),
        	new GattCallbackDispatcher(this, 2),
        	new GattCallbackDispatcher(this, 3)},
        {}
    };

    /**
     * Row lengths match CcDeviceProfile.notifyUuids (0, 0, 2, 11, 1).
     */
    public final NotifyCallback[][] writers = {
        {},
        {},
        {new GattCallbackDispatcher(this, 4),
        new GattCallbackDispatcher(this, 5)},
        {
        	new GattCallbackDispatcher(this, 6),
        	new GattCallbackDispatcher(this, 7),
        	new GattCallbackDispatcher(this, 8),
        	new GattCallbackDispatcher(this, 9),
        	new GattCallbackDispatcher(this, 11),
        	new GattCallbackDispatcher(this, 12),
        	new GattCallbackDispatcher(this, 13),
        	new GattCallbackDispatcher(this, 14),
        	new GattCallbackDispatcher(this, 15),
        	new GattCallbackDispatcher(this, 16),
        	new GattCallbackDispatcher(this, 17)},
        {new GattCallbackDispatcher(this, 18)}
    };

    public final LoggerService service;
    /**
     * Holds the CcDeviceProfile that created this controller; it is separate from profile, which
     * connect sets.
     */
    public final CcDeviceProfile logger;
    public BleProfile profile;
    /**
     * Set to 0 by connect whatever index is passed; not read in this class.
     */
    public int index;

    public CcLegacyService(CcDeviceProfile profile, LoggerService service) {
        this.logger = profile;
        this.service = service;
    }

    public static void notifyRwStatus(CcLegacyService owner, BluetoothGatt gatt,
            BluetoothGattCharacteristic c, int status, ServiceCallbacks cb) {
        if (cb != null) {
            Intent intent = Utils.createIntentWithExtra(status,
                    "ACTION_BLE_CHARACTERISTIC_RW_STATUS", "status");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("uuid", c.getUuid());
            cb.forwardRd500bButtonStatus(intent);
        }
    }

    public static void writeValue(CcLegacyService owner,
            BluetoothGattCharacteristic c, Object value) {
        if (value instanceof byte[]) {
            c.setValue((byte[]) value);
        }
    }

    /**
     * On success, reads an unsigned little-endian 16-bit value at offset 0, so bytes 0x0A 0x00
     * give 10; otherwise feature is 0.
     */
    public static void broadcastFeature(CcLegacyService owner,
            BluetoothGattCharacteristic c, int status, ServiceCallbacks cb) {
        int feature = 0;
        if (status == 0) {  // status == 0 means success
            feature = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        }
        if (cb != null) {
            Intent intent = new Intent("ACTION_CC_RD500B_CCCS_FEATURE");
            intent.putExtra("status", status);
            intent.putExtra("feature", feature);
            cb.forwardRd500bButtonStatus(intent);
        }
    }

    /** Builds the status broadcast for a response of up to three bytes: response, status, flags. */
    public static Intent createResponseStatusIntent(byte[] data, int count) {
        // Time since boot, which does not jump when the wall clock changes.
        long time = SystemClock.elapsedRealtime();
        // Each missing byte defaults to 0, so an empty array gives response 0 and status 0.
        int response = data.length >= 1 ? data[0] & 0xff : 0;
        int status = data.length >= 2 ? data[1] & 0xff : 0;
        int flagSet = data.length >= 3 ? data[2] & 0xff : 0;
        // Only a two-byte value gets flag 2, plus flag 8 when status is 6: {0x01, 0x06} gives
        // flagSet 0|2|8 = 10, while {1, 0, 4} keeps 4.
        if (data.length == 2) {
            flagSet = flagSet | 2 | (status == 6 ? 8 : 0);
        }
        Intent intent = new Intent("ACTION_CC_CCCS_RESPONSE_STATUS");
        intent.putExtra("response", response);
        intent.putExtra("status", status);
        intent.putExtra("flagSet", flagSet);
        intent.putExtra("count", count);
        intent.putExtra("time", time);
        return intent;
    }

    @Override
    public final NotifyCallback getNotifyCallback(int groupIndex, int index) {
        return writers[groupIndex][index];
    }

    @Override
    public final void connect(BleProfile profile, String address, int index, boolean value) {
        // Sets index to 0 and ignores the index, address and value arguments.
        this.profile = profile;
        this.index = 0;
    }

    @Override
    public final void disconnect2(int index) { }

    @Override
    public final WriteCallback getWriteCallback(int groupIndex, int index) {
        return notifiers[groupIndex][index];
    }

    @Override
    public final ReadCallback getReadCallback(int groupIndex, int index) {
        return readers[groupIndex][index];
    }

    @Override
    public final int getState() { return 0; }

    @Override
    public final void close(int index) { }

    @Override
    public final BleProfile getProfile() { return this.profile; }

    @Override
    public final void setState(int index) { }
}
