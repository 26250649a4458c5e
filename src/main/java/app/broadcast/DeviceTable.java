/*
 * Holds the live readings and flag words of a fixed set of sensor devices, indexed by a small
 * device-type number, along with references to other sensor and display state. The type numbers
 * map to short device names in deviceNameFor, and getDevice, refreshDevice and setDeviceFlag map
 * those names back to the same indices. aggregate merges the per-device readings into one, taking
 * each value from the first device that supplies it, and then caps the result. Device reads and
 * resets hold the devices array's monitor, and combinedFlags holds the deviceFlags array's
 * monitor.
 */
package app.broadcast;

import app.cache.ActionDispatcher;
import app.crash.FileBrowserDialog;
import app.gear.GearMap;
import app.sensor.Header;
import app.sensor.SensorReading;
import app.trip.LinearFitter;
import app.trip.RenderState;
import app.trip.RingBuffer;
import app.trip.Sample;
import app.trip.TrackSummary;

public final class DeviceTable {
    /**
     * One reading per device type, at the index given by deviceNameFor (0 to 10), so the array
     * needs at least 11 entries; aggregate also reads indices 7, 8 and 9 directly.
     */
    public SensorReading[] devices;
    public TrackSummary network;
    public LinearFitter transport;
    public FileBrowserDialog clockA;
    public FileBrowserDialog clockB;
    public GearMap ticker;
    public HeartRateState handler;
    /**
     * Per-device flag words at the same indices as devices; combinedFlags ORs them together.
     */
    public int[] deviceFlags;
    public RenderState store;
    public DeviceContentView config;
    public RingBuffer scanner;
    public RingBuffer scannerB;
    public Header state;
    public Sample primaryLink;
    public Sample secondaryLink;
    public androidx.emoji2.text.c_2 textCompat;
    public FloatTriple triple;
    public AltitudeHolder altitude;

    /**
     * Returns null for any number outside 0 to 10. These names must match the strings tested in
     * getDevice, refreshDevice and setDeviceFlag, which map each name back to the same index.
     */
    public static String deviceNameFor(int deviceType) {
        if (deviceType == 0) {
            return "CC";
        }
        if (deviceType == 1) {
            return "STB-1000";
        }
        if (deviceType == 10) {
            return "DI2";
        }
        if (deviceType == 6) {
            return "HR";
        }
        if (deviceType == 4) {
            return "SPD";
        }
        if (deviceType == 5) {
            return "CDC";
        }
        if (deviceType == 7) {
            return "POW";
        }
        if (deviceType == 8) {
            return "POW_L";
        }
        if (deviceType == 9) {
            return "POW_R";
        }
        if (deviceType == 2) {
            return "ISC";
        }
        if (deviceType == 3) {
            return "CMD";
        }
        return null;
    }

    /**
     * Devices are scanned in index order, and a field is copied only while the combined value is
     * still negative. The first device with a non-negative value therefore wins, and later devices
     * are skipped for that field. A negative device value is copied but keeps the search going.
     */
    public final SensorReading aggregate(boolean hasOverlappingCC, boolean deviceHasExtendedAntIds, boolean isSol, TripCounters gearPosition, ActionDispatcher actionDispatcher) {
        SensorReading reading = new SensorReading();
        synchronized (this.devices) {
            for (SensorReading reading2 : this.devices) {
                if (reading.speed < 0.0f) {
                    reading.speed = reading2.speed;
                    // Both totals always come from the same device as speed.
                    reading.primaryTotal = reading2.primaryTotal;
                    reading.secondaryTotal = reading2.secondaryTotal;
                    // gearPosition records the sensorId of the device that supplied each of speed,
                    // cadence, heart rate, power and gear; the source of the power balance is not
                    // recorded.
                    if (gearPosition != null) {
                        gearPosition.speedBattery = reading2.sensorId;
                    }
                }
                // The totals are copied into the result before they are cleared on the device in
                // the same pass, so the combined reading keeps them while the device's stored
                // totals restart from 0.
                if (hasOverlappingCC) {
                    reading2.primaryTotal = 0L;
                }
                if (deviceHasExtendedAntIds) {
                    reading2.secondaryTotal = 0L;
                }
                if (reading.cadence < 0) {
                    reading.cadence = reading2.cadence;
                    if (gearPosition != null) {
                        gearPosition.cadenceBattery = reading2.sensorId;
                    }
                }
                if (reading.heartRate < 0) {
                    reading.heartRate = reading2.heartRate;
                    if (gearPosition != null) {
                        gearPosition.heartRateBattery = reading2.sensorId;
                    }
                }
                if (reading.power < 0) {
                    reading.power = reading2.power;
                    if (gearPosition != null) {
                        gearPosition.fourthBattery = reading2.sensorId;
                    }
                }
                if (reading.powerBalance < 0) {
                    reading.powerBalance = reading2.powerBalance;
                }
                if (reading.gear < 0) {
                    reading.gear = reading2.gear;
                    if (gearPosition != null) {
                        gearPosition.fifthBattery = reading2.sensorId;
                    }
                }
            }
            // The three power devices (7 for the main one, 8 and 9) are also reported separately
            // through actionDispatcher, whose fields must hold IntTriple objects; devices 8 and 9
            // report -1 in place of a balance.
            if (actionDispatcher != null) {
                SensorReading reading3 = this.devices[7];
                IntTriple intTriple = (IntTriple) actionDispatcher.first;
                intTriple.first = reading3.power;
                intTriple.second = reading3.sensorId;
                intTriple.third = reading3.powerBalance;
                SensorReading reading4 = this.devices[8];
                IntTriple intTriple2 = (IntTriple) actionDispatcher.second;
                intTriple2.first = reading4.power;
                intTriple2.second = reading4.sensorId;
                intTriple2.third = -1;
                SensorReading reading5 = this.devices[9];
                IntTriple intTriple3 = (IntTriple) actionDispatcher.third;
                intTriple3.first = reading5.power;
                intTriple3.second = reading5.sensorId;
                intTriple3.third = -1;
            }
        }
        // Capping happens after the lock is released and sets only an upper bound, so negative
        // values pass through. For example, cadence 250 becomes 199 when isSol is false and stays
        // 250 when it is true.
        reading.speed = Math.min(reading.speed, 29.416666f);
        reading.cadence = Math.min(reading.cadence, isSol ? 299 : 199);
        reading.heartRate = Math.min(reading.heartRate, isSol ? 255 : 199);
        reading.power = Math.min(reading.power, 9999);
        // The separately reported power values get the same 9999 cap as the combined one.
        if (actionDispatcher != null) {
            IntTriple intTriple4 = (IntTriple) actionDispatcher.first;
            intTriple4.first = Math.min(((IntTriple) actionDispatcher.first).first, 9999);
            IntTriple intTriple5 = (IntTriple) actionDispatcher.second;
            intTriple5.first = Math.min(((IntTriple) actionDispatcher.second).first, 9999);
            IntTriple intTriple6 = (IntTriple) actionDispatcher.third;
            intTriple6.first = Math.min(((IntTriple) actionDispatcher.third).first, 9999);
        }
        return reading;
    }

    /**
     * Returns the live object held in the array, or null for an unknown or null name.
     */
    public final SensorReading getDevice(String str) {
        SensorReading reading;
        synchronized (this.devices) {
            if ("CC".equals(str)) {
                reading = this.devices[0];
            } else if ("STB-1000".equals(str)) {
                reading = this.devices[1];
            } else if ("DI2".equals(str)) {
                reading = this.devices[10];
            } else if ("SPD".equals(str)) {
                reading = this.devices[4];
            } else if ("CDC".equals(str)) {
                reading = this.devices[5];
            } else if ("HR".equals(str)) {
                reading = this.devices[6];
            } else if ("POW".equals(str)) {
                reading = this.devices[7];
            } else if ("POW_L".equals(str)) {
                reading = this.devices[8];
            } else if ("POW_R".equals(str)) {
                reading = this.devices[9];
            } else if ("ISC".equals(str)) {
                reading = this.devices[2];
            } else if ("CMD".equals(str)) {
                reading = this.devices[3];
            } else {
                reading = null;
            }
        }
        return reading;
    }

    /**
     * Returns 0 when no flag is set; for example, flags 4 and 1024 give 1028.
     */
    public final int combinedFlags() {
        int result = 0;
        synchronized (this.deviceFlags) {
            for (int i : this.deviceFlags) {
                result |= i;
            }
        }
        return result;
    }

    /**
     * Resets the named device's reading while holding the devices lock; unknown names do nothing.
     */
    public final void refreshDevice(String str) {
        synchronized (this.devices) {
            if ("CC".equals(str)) {
                this.devices[0].reset();
            } else if ("STB-1000".equals(str)) {
                this.devices[1].reset();
            } else if ("DI2".equals(str)) {
                this.devices[10].reset();
            } else if ("SPD".equals(str)) {
                this.devices[4].reset();
            } else if ("CDC".equals(str)) {
                this.devices[5].reset();
            } else if ("HR".equals(str)) {
                this.devices[6].reset();
            } else if ("POW".equals(str)) {
                this.devices[7].reset();
            } else if ("POW_L".equals(str)) {
                this.devices[8].reset();
            } else if ("POW_R".equals(str)) {
                this.devices[9].reset();
            } else if ("ISC".equals(str)) {
                this.devices[2].reset();
            } else if ("CMD".equals(str)) {
                this.devices[3].reset();
            }
        }
    }

    /**
     * CC and STB-1000 are always set to 0, whatever flag is passed. DI2 is reduced to 1024 or 0,
     * other known names store flag as given, and unknown names change nothing. deviceName must be
     * non-null because equals is called on it.
     */
    public final void setDeviceFlag(int flag, String deviceName) {
        if (deviceName.equals("CC")) {
            this.deviceFlags[0] = 0;
            return;
        }
        if (deviceName.equals("STB-1000")) {
            this.deviceFlags[1] = 0;
            return;
        }
        if (deviceName.equals("DI2")) {
            this.deviceFlags[10] = flag != 0 ? 1024 : 0;
            return;
        }
        if (deviceName.equals("HR")) {
            this.deviceFlags[6] = flag;
            return;
        }
        if (deviceName.equals("SPD")) {
            this.deviceFlags[4] = flag;
            return;
        }
        if (deviceName.equals("CDC")) {
            this.deviceFlags[5] = flag;
            return;
        }
        if (deviceName.equals("POW")) {
            this.deviceFlags[7] = flag;
            return;
        }
        if (deviceName.equals("POW_L")) {
            this.deviceFlags[8] = flag;
            return;
        }
        if (deviceName.equals("POW_R")) {
            this.deviceFlags[9] = flag;
            return;
        }
        if (deviceName.equals("ISC")) {
            this.deviceFlags[2] = flag;
        } else if (deviceName.equals("CMD")) {
            this.deviceFlags[3] = flag;
        }
    }
}
