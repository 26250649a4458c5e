package standin.device;

import android.bluetooth.BluetoothGatt;

import ble.protocol.ProprietaryUuids;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * A Bluetooth LE sensor's stand-in (see {@link StandInDevice}): heart rate (180D), speed and
 * cadence (1816), power (1818 with its control point 2A66) or a Di2 unit (18EF, which only
 * answers the app's reads and takes its writes), each with a battery (180F) that a read answers with
 * its level at that moment; one of the maker's own also carries its protocol service (4001). Once the
 * app has subscribed it notifies a measurement every second, with values that change over time; a
 * power meter answers the zero-offset calibration (0x0C on 2A66) with its result.
 */
public final class Sensor extends StandInDevice {

    public enum Kind {
        HEART_RATE("HRM", 0x180d), SPEED_CADENCE("CSC", 0x1816), POWER("PWR", 0x1818), DI2("DI2", 0x18ef);

        final String advertisedName;
        final int service;

        Kind(String advertisedName, int service) {
            this.advertisedName = advertisedName;
            this.service = service;
        }
    }

    public static final UUID HEART_RATE_MEASUREMENT = uuid16(0x2a37);
    public static final UUID CSC_MEASUREMENT = uuid16(0x2a5b);
    public static final UUID POWER_MEASUREMENT = uuid16(0x2a63);
    public static final UUID POWER_CONTROL_POINT = uuid16(0x2a66);

    public final Kind kind;
    public volatile int battery = 90;
    /** Seconds of measurements sent so far. */
    public volatile int seconds;
    /** The zero offset a calibration finds. */
    public volatile int zeroOffset = 512;
    public volatile int calibrations;
    private long wheelRevolutions;
    private int crankRevolutions;
    /** The link on which the app subscribed to the measurement: the sensor notifies only there. */
    private volatile BluetoothGatt subscribedLink;
    private final Timer clock = new Timer("stand-in sensor", true);

    private Sensor(Kind kind, String address, boolean maker) {
        super(address, kind.advertisedName);
        this.kind = kind;
        if (kind == Kind.HEART_RATE) {
            service(uuid16(0x180d), HEART_RATE_MEASUREMENT);
        } else if (kind == Kind.SPEED_CADENCE) {
            service(uuid16(0x1816), CSC_MEASUREMENT, uuid16(0x2a5c));
            hold(uuid16(0x2a5c), new byte[] {3, 0}); // wheel and crank revolutions
        } else if (kind == Kind.DI2) {
            service(ProprietaryUuids.service18ef, ProprietaryUuids.characteristic2ac0, ProprietaryUuids.characteristic2ac1,
                    ProprietaryUuids.characteristic2ac2, ProprietaryUuids.characteristic2ac3);
        } else {
            service(uuid16(0x1818), POWER_MEASUREMENT, uuid16(0x2a65), uuid16(0x2a5d), POWER_CONTROL_POINT);
            hold(uuid16(0x2a65), new byte[] {0, 0, 0, 0});
            hold(uuid16(0x2a5d), new byte[] {6}); // on the crank
        }
        if (maker) {
            service(UUID.fromString("00004001-ca7e-4e00-8000-00805f9b34fb"));
        }
        service(uuid16(0x180f), uuid16(0x2a19));
        clock.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                radio.execute(Sensor.this::measure);
            }
        }, 1000, 1000);
    }

    /** A sensor of the kind near the phone, advertising its service. */
    public static Sensor near(Kind kind, String address) {
        return near(kind, address, false);
    }

    /** A sensor of the kind near the phone, of the maker's own (with its protocol service) or not. */
    public static Sensor near(Kind kind, String address, boolean maker) {
        Sensor sensor = new Sensor(kind, address, maker);
        if (kind == Kind.DI2) {
            // its 128-bit service, least significant byte first, and its appearance: cycling (0x0480)
            ByteBuffer element = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                    .putLong(ProprietaryUuids.service18ef.getLeastSignificantBits()).putLong(ProprietaryUuids.service18ef.getMostSignificantBits())
                    .put(new byte[] {3, 0x19, (byte) 0x80, 0x04});
            sensor.advertise(element.array());
            return sensor;
        }
        sensor.advertise(new byte[] {3, 0x03, (byte) kind.service, (byte) (kind.service >> 8)});
        return sensor;
    }

    /** One second's measurement, as the profile's characteristic carries it. */
    void measure() {
        if (gatt == null || gatt != subscribedLink) {
            return;
        }
        int second = ++seconds;
        if (kind == Kind.HEART_RATE) {
            notify(HEART_RATE_MEASUREMENT, new byte[] {0, (byte) (120 + second % 10)});
        } else if (kind == Kind.SPEED_CADENCE) {
            // about 30 km/h on a 2.1 m wheel, and a cadence of 60 or 120
            wheelRevolutions += 4;
            crankRevolutions += 1 + second % 2;
            int time = second * 1024;
            notify(CSC_MEASUREMENT, new byte[] {3, (byte) wheelRevolutions, (byte) (wheelRevolutions >> 8), (byte) (wheelRevolutions >> 16),
                    (byte) (wheelRevolutions >> 24), (byte) time, (byte) (time >> 8), (byte) crankRevolutions, (byte) (crankRevolutions >> 8),
                    (byte) time, (byte) (time >> 8)});
        } else {
            int watts = 200 + second % 20;
            notify(POWER_MEASUREMENT, new byte[] {0, 0, (byte) watts, (byte) (watts >> 8)});
        }
    }

    /** A sensor measures once the app has subscribed to its measurement, at once and then every second (the app takes a
     * speed sensor as connected once both its subscription and first measurement came, and drops it 10 s after one alone). */
    @Override
    void subscribed(UUID uuid) {
        if (uuid.equals(HEART_RATE_MEASUREMENT) || uuid.equals(CSC_MEASUREMENT) || uuid.equals(POWER_MEASUREMENT)) {
            subscribedLink = gatt;
            measure();
        }
    }

    @Override
    byte[] onRead(UUID uuid) {
        return uuid.equals(uuid16(0x2a19)) ? new byte[] {(byte) battery} : null;
    }

    @Override
    void onWrite(UUID uuid, byte[] value) {
        if (POWER_CONTROL_POINT.equals(uuid) && value.length > 0 && value[0] == 0x0C) {
            calibrations++;
            // response code, the request, success, then the offset found
            notify(POWER_CONTROL_POINT, new byte[] {0x20, 0x0C, 0x01, (byte) zeroOffset, (byte) (zeroOffset >> 8)});
        }
    }
}
