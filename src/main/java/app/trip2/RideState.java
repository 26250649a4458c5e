/*
 * Process-wide holder, INSTANCE, for live ride data: sensor addresses, readings, recording state,
 * position, laps and gears. Laps and gears are each guarded by their own list's monitor. Every
 * addition goes through addLap or addGear, which re-broadcast the whole list with file=false. The
 * position array is likewise locked for copying. preferences and context must be set before
 * isBluetoothAvailable or any broadcast runs. computeFlags combines the connected address,
 * typeCode, flags and mode into the bit set defined below.
 */
package app.trip2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import app.ble.SensorStore;
import app.ble.SensorStore2;
import app.broadcast.AndroidCompatHelper;
import app.cycling.callback.DispatchReceiver;
import ble.protocol.TypeFlags;
import app.sensor.DeviceInfo;

import com.fenmeno.cycling.type.Gear;
import com.fenmeno.cycling.type.Lap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class RideState {
    public static final RideState INSTANCE = new RideState();

    public static boolean bluetoothChecked = false;
    /**
     * Bits returned by computeFlags; only FLAG_SELECTED can be set without the others.
     */
    public static final int FLAG_SELECTED;
    public static final int FLAG_NOT_ACTIVE;
    public static final int FLAG_RUNNING;
    public static final int FLAG_SPECIAL;

    public SharedPreferences preferences;
    public Context context;
    public String address;
    public String connectedAddress;
    public String selectedAddress;
    public String deviceName;
    /** Software revision of the connected computer (ACTION_CC_SOFTWARE_REVISION), or null. */
    public String label;
    public int gearIndex;
    public int cadence;
    public int power;
    public int mode;
    public int flags;
    public int pairCode;
    public int typeCode;
    /** Receive and send codes of the transfer link, logged before a firmware transfer. */
    public int receiveCode;
    public int sendCode;
    public int lapIndex;
    /** The trip pager's page, kept by its page listener and restored by TripDetailView.refresh. */
    public int pageIndex;
    public int level;
    /** The last CCCS response code, and the services being connected. */
    public byte responseCode;
    public int connectingServices;
    /** Trips stored on the selected computer; an import clears it. */
    public int count;
    public RecordState state;
    public boolean started;
    public boolean stopped;
    public boolean paused;
    public boolean splitEnabled;
    public boolean autoPauseEnabled;
    public Uri uri;
    public final double[] position = new double[3];
    /**
     * Holds Lap objects; lock it when iterating from another thread, as addLap does while it
     * appends and broadcasts.
     */
    public final ArrayList laps = new ArrayList<>();
    public final ArrayList gears = new ArrayList<>();
    public final ArrayList pendingItems = new ArrayList<>();
    public final DispatchReceiver callback = new DispatchReceiver(this, 5);

    static {
        FLAG_SELECTED = 0x1;
        FLAG_NOT_ACTIVE = 0x2;
        FLAG_RUNNING = 0x4;
        FLAG_SPECIAL = 0x8;
    }

    public static void addLap(RideState instance0, Lap lap) {
        synchronized (instance0.laps) {
            instance0.laps.add(lap);
            // Runs inside the lock, so no other addLap can interleave between the append, the
            // reset and the broadcast.
            instance0.clearLapPaces();
            instance0.broadcastLaps();
        }
    }

    public static void addGear(RideState state, Gear gear) {
        synchronized (state.gears) {
            state.gears.add(gear);
            state.broadcastGears();
        }
    }

    public static String formatPercent(int level) {
        Locale locale = Locale.US;
        return level + "%";
    }

    /**
     * With no selected address, returns true if any device from SensorStore.loadDevices(true) has
     * switch bit 0x20 set, and false for an empty list. With a selected address, only that
     * device's switches are checked.
     */
    public final boolean isSensorAvailable() {
        String selectedAddress = this.selectedAddress;
        if (selectedAddress == null) {
            Iterator iterator = SensorStore.loadDevices(true).iterator();

            // Advances until a device has bit 0x20 or the iterator runs out. For example, devices
            // with switches 0x00 and 0x21 return true on the second device.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
            } while ((((DeviceInfo) iterator.next()).switches & 0x20) == 0);
        } else if ((SensorStore2.INSTANCE.getSwitches(selectedAddress) & 0x20) == 0) {
            return false;
        }

        return true;
    }

    public final boolean isBluetoothAvailable() {
        return this.preferences.getBoolean("bluetooth_availability", true);
    }

    /**
     * addr must be non-null, because equals is called on it. Example: addr matches
     * connectedAddress, typeCode is known, flags bit 8 is clear and mode is 2, which gives 1 | 2 |
     * 4 | 8 = 15. With mode 7 and flags bit 8 set, the result is 1.
     */
    public final int computeFlags(String addr) {
        int flags = 0;

        if (addr.equals(this.connectedAddress)) {
            flags |= FLAG_SELECTED;
        }

        // flags != 0 here means the address matched, so only the connected device gets the extra
        // bits.
        if (TypeFlags.isKnownType(this.typeCode) && flags != 0) {
            flags |= (this.flags & 8) != 0 ? 0 : FLAG_NOT_ACTIVE;
            flags |= mode == 7 ? 0 : FLAG_RUNNING;
            flags |= mode == 2 ? FLAG_SPECIAL : 0;
        }

        return flags;
    }

    /**
     * The lock keeps the three coordinates consistent with one another; output needs at least
     * three slots.
     */
    public final void copyPosition(double[] output) {
        synchronized (this.position) {
            double[] position = this.position;
            output[0] = position[0];
            output[1] = position[1];
            output[2] = position[2];
        }
    }

    public final Pair getPair() {
        // pairCode is boxed into the Integer half of the pair; the address may be null.
        return Pair.create(this.selectedAddress, this.pairCode);
    }

    public final void clearLapPaces() {
        if (this.splitEnabled) {
            for (Lap lap : (ArrayList<Lap>) this.laps) {
                // With split enabled, both positions' coordA is reset to NaN on every lap each
                // time a lap is added.
                lap.startPosition.coordA = Float.NaN;
                lap.endPosition.coordA = Float.NaN;
            }
        }
    }

    public final void broadcastGears() {
        Intent intent = new Intent("ACTION_PACKET_GEARS");
        // The live list itself is put into the intent, not a copy; file=false sets these apart
        // from lists read from a file.
        intent.putParcelableArrayListExtra("gears", this.gears);
        intent.putExtra("file", false);
        AndroidCompatHelper.getLocalBroadcaster(this.context).sendBroadcast(intent);
    }

    public final void broadcastLaps() {
        Intent intent = new Intent("ACTION_PACKET_LAPS");
        intent.putParcelableArrayListExtra("laps", this.laps);
        intent.putExtra("file", false);
        AndroidCompatHelper.getLocalBroadcaster(this.context).sendBroadcast(intent);
    }
}
