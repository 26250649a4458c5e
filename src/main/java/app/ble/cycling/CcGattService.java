/*
 * Builds tables of read, write and notify callbacks for CC devices, and returns entries by group
 * and slot index. The mode fixed at construction decides the layout. Mode 1 fills seven groups
 * with GattCharacteristicHandler and SettingReadHandler instances. Any other mode fills four
 * groups, mostly with CcCharacteristicHandler instances. Handlers get this object as owner and
 * call the static helpers here, which send intents with status, address, UUID and value to
 * ServiceCallbacks. connect stores the profile; the other lifecycle methods do nothing.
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

import app.broadcast.ServiceCallbacks;
import app.intent.Utils;

import com.fenmeno.cycling.service.LoggerService;

/**
 * Gatt controller for CC devices. Mode 1 uses its own handler tables,
 * any other mode uses the CC-PA400B tables.
 */
public final class CcGattService implements GattController {

    /**
     * Indexed [group][slot]; a group with no callbacks is an empty row, so every index into it
     * throws.
     */
    public final ReadCallback[][] readHandlers;
    /**
     * Returned by getWriteCallback.
     */
    public final WriteCallback[][] notifyHandlers;
    /**
     * Returned by getNotifyCallback.
     */
    public final NotifyCallback[][] responseHandlers;

	/**
	 * Null until connect stores the profile.
	 */
	public BleProfile profile;
    public final LoggerService logger;
    public final int mode;

    /**
     * In both branches logger is assigned after the tables are built, so each handler receives a
     * reference to this object before logger is set.
     */
    public CcGattService(final LoggerService logger, int mode) {
    	this.mode = mode;
        switch (mode) {
            // Mode 1 puts read callbacks in groups 4 and 5, write callbacks in groups 0 to 3, and
            // notify callbacks in groups 2 to 6; GattCharacteristicHandler variants 0 to 29 each
            // appear exactly once.
            case 1: {
            	readHandlers = new ReadCallback[][]{
                	new ReadCallback[0], new ReadCallback[0],
                	new ReadCallback[0], new ReadCallback[0],
                	{
                        new GattCharacteristicHandler(this, 10)
                	},
                	{
                        new GattCharacteristicHandler(this, 21)
                	},
                	new ReadCallback[0]
            	};
            	notifyHandlers = new WriteCallback[][]{
                    {
                        new GattCharacteristicHandler(this, 26),
                    },
                	{
                        new GattCharacteristicHandler(this, 27),
                	},
                	{
                        new GattCharacteristicHandler(this, 28),
                        new GattCharacteristicHandler(this, 29),
                        new SettingReadHandler(this, 0),
                        new SettingReadHandler(this, 1),
                        new SettingReadHandler(this, 2),
                        new GattCharacteristicHandler(this, 0),
                        new GattCharacteristicHandler(this, 1)
                    },
                	{
                        new GattCharacteristicHandler(this, 2),
                        new GattCharacteristicHandler(this, 3)
                	},
                	new WriteCallback[0],
                	new WriteCallback[0],
                	new WriteCallback[0]
            	};
            	responseHandlers = new NotifyCallback[][]{
                	new NotifyCallback[0], new NotifyCallback[0],
                	{
                        new GattCharacteristicHandler(this, 4),
                        new GattCharacteristicHandler(this, 5),
                        new GattCharacteristicHandler(this, 6),
                        new GattCharacteristicHandler(this, 7),
                        new GattCharacteristicHandler(this, 8),
                        new GattCharacteristicHandler(this, 9),
                        new GattCharacteristicHandler(this, 11)
                	},
                	{
                        new GattCharacteristicHandler(this, 12),
                        new GattCharacteristicHandler(this, 13)
                	},
                	{
                        new GattCharacteristicHandler(this, 14),
                        new GattCharacteristicHandler(this, 15),
                        new GattCharacteristicHandler(this, 16),
                        new GattCharacteristicHandler(this, 17),
                        new GattCharacteristicHandler(this, 18),
                        new GattCharacteristicHandler(this, 19)
                    },
                	{
                        new GattCharacteristicHandler(this, 20),
                        new GattCharacteristicHandler(this, 22),
                        new GattCharacteristicHandler(this, 23)
                	},
                	{
                        new GattCharacteristicHandler(this, 24),
                        new GattCharacteristicHandler(this, 25)
                	}
            	};
                this.logger = logger;
                break;
            }
            // The default layout has no read callbacks. Write group 0 holds variants 4 to 7, group
            // 1 holds 8 and 9, and group 3 holds one other callback. Notify group 0 holds 10, 11,
            // 0 and 1; group 1 holds 2 and 3.
            default: {
            	readHandlers = new ReadCallback[][]{
                	new ReadCallback[0], new ReadCallback[0],
                	new ReadCallback[0], new ReadCallback[0]
            	};
            	notifyHandlers = new WriteCallback[][]{
                	{
                        new CcCharacteristicHandler(this, 4),
                        new CcCharacteristicHandler(this, 5),
                        new CcCharacteristicHandler(this, 6),
                        new CcCharacteristicHandler(this, 7)
                	},
                	{
                        new CcCharacteristicHandler(this, 8),
                        new CcCharacteristicHandler(this, 9)
                	},
                	new WriteCallback[0],
                	{new androidx.emoji2.text.c_2(5)}
            	};
            	responseHandlers = new NotifyCallback[][]{
                	{
                        new CcCharacteristicHandler(this, 10),
                        new CcCharacteristicHandler(this, 11),
                        new CcCharacteristicHandler(this, 0),
                        new CcCharacteristicHandler(this, 1)
                	},
                	{
                        new CcCharacteristicHandler(this, 2),
                        new CcCharacteristicHandler(this, 3)
                	},
                	new NotifyCallback[0],
                	new NotifyCallback[0]
            	};
                this.logger = logger;
                break;
            }
        }
    }

    /**
     * No bounds check: an index outside the row throws ArrayIndexOutOfBoundsException.
     */
    @Override public final NotifyCallback getNotifyCallback(int groupIndex, int index) {
        return responseHandlers[groupIndex][index];
    }

    @Override
    public final void connect(BleProfile profile, String address, int index, boolean value) {
        switch (this.mode) {
            default: {
        		this.profile = profile;
                break;
            }
        }
    }

    @Override
    public final void disconnect2(int index) {
        // Does nothing in every mode.
        switch (this.mode) {
            case 0:
                break;
            case 1:
                break;
            default: { break; }
        }
    }

    @Override public final WriteCallback getWriteCallback(int groupIndex, int index) {
        return notifyHandlers[groupIndex][index];
    }

    @Override public final ReadCallback getReadCallback(int groupIndex, int index) {
        return readHandlers[groupIndex][index];
    }

    /**
     * Always 0; setState ignores its argument, so the value never changes.
     */
    @Override public final int getState() { return 0; }

    @Override public final void close(int index) {
        // Does nothing in every mode.
        switch (this.mode) {
            case 0:
                break;
            case 1:
                break;
            default: { break; }
        }
    }

    private final void onTimeout(int index) {}

    private final void onDone(int index) {}

    private final void onReset(int index) {}

    private final void onSkip(int index) {}

    private final void onRetry(int index) {}

    private final void onLinkChanged(int index) {}

    @Override public final BleProfile getProfile() { return this.profile; }

    @Override public final void setState(int index) {}

    /**
     * Only a byte[] is copied into the characteristic; any other type, null included, leaves it
     * unchanged. writeValueAlt behaves the same.
     */
    public static void writeValue(CcGattService owner,
            			BluetoothGattCharacteristic c, Object value) {
        if (value instanceof byte[]) {
            c.setValue((byte[]) value);
        }
    }

    public static void writeValueAlt(CcGattService owner,
			BluetoothGattCharacteristic c, Object value) {
        if (value instanceof byte[]) {
            c.setValue((byte[]) value);
        }
	}

    /**
     * When cb is null nothing is done, not even dereferencing gatt. Otherwise gatt must be
     * non-null, because the intent takes the device address, the UUID and the raw value.
     */
    public static void broadcastReadResult(CcGattService owner, final BluetoothGatt gatt,
            BluetoothGattCharacteristic c, int status, ServiceCallbacks cb) {
        if (cb != null) {
        	Intent intent = Utils.createIntentWithExtra(status,
        			"ACTION_BLE_CHARACTERISTIC_READ", "status");
        	intent.putExtra("address", gatt.getDevice().getAddress());
        	intent.putExtra("uuid", c.getUuid());
        	intent.putExtra("value", c.getValue());
        	cb.forwardRd500bButtonStatus(intent);
        }

    }

    /**
     * Same body as broadcastReadResult, sending the same action and extras.
     */
    public static void broadcastReadResultAlt(CcGattService owner,
				BluetoothGatt gatt, BluetoothGattCharacteristic c, int status, ServiceCallbacks cb) {
        if (cb != null) {
            Intent intent = Utils.createIntentWithExtra(status,
                    "ACTION_BLE_CHARACTERISTIC_READ", "status");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("uuid", c.getUuid());
            intent.putExtra("value", c.getValue());
            cb.forwardRd500bButtonStatus(intent);
        }
	}

    /**
     * Like broadcastReadResult but without the value. CcCharacteristicHandler.onDescriptorWrite
     * uses it for every variant.
     */
    public static void notifyRwStatus(CcGattService owner, final BluetoothGatt gatt,
            			BluetoothGattCharacteristic c, int status, ServiceCallbacks cb) {
        if (cb != null) {
            Intent intent = Utils.createIntentWithExtra(status,
                    "ACTION_BLE_CHARACTERISTIC_RW_STATUS", "status");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("uuid", c.getUuid());
            cb.forwardRd500bButtonStatus(intent);
        }
    }

	/**
	 * Same body as notifyRwStatus.
	 */
	public static void broadcastRwStatus(CcGattService owner, final BluetoothGatt gatt,
			BluetoothGattCharacteristic c, int status, ServiceCallbacks cb) {
		if (cb != null) {
			Intent intent = Utils.createIntentWithExtra(status,
					"ACTION_BLE_CHARACTERISTIC_RW_STATUS", "status");
			intent.putExtra("address", gatt.getDevice().getAddress());
			intent.putExtra("uuid", c.getUuid());
			cb.forwardRd500bButtonStatus(intent);
		}
	}
}
