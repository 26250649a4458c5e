package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import app.calendar.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The bicycle computer's stand-in (see {@link StandInDevice}). The models differ as the app tells
 * them apart: GPS200 offers 4091 in service 4002, GPS100 and GPS100N offer 4096 too, the older
 * SC-100B and RD500B offer services 4004 and 4005 instead (GattServiceScanner.getSupportedFeatures
 * and detectSensor, CcDeviceProfile.matchesDevice): the SC-100B with 4053 and the firmware loader's
 * 400f (CcSc100bProfile, {@link FirmwareLoader}), the RD500B with 4055, its segment display
 * (CyclingProfile). Its state: software revision, battery level,
 * the settings it answers (the values last written), the sensors it reads and a trip-distance
 * counter. It answers the phone's state on 4053 with a status on 4093 (DeviceSession,
 * CcLegacyService.createResponseStatusIntent) and the sensor list on 4026 after 4029; 4027 adds
 * a sensor, 4028 takes one off.
 * It holds rides and answers the trip commands written to 4032 on 4033 (CdtsTripSync,
 * TripCommandTask, BufferHandler, GattCallbackDispatcher): 0 starts a session (ride count and
 * block size), 1 sends a ride's information on 4034, 2 its file size, 3 one block of its file as
 * 20-byte frames on 4035 with the block's byte sum, 8 erases a ride, 9 ends the session and 10
 * (a GPS model's firmware request) answers its DFU bootloader's address and version, after which
 * it restarts as that bootloader (the link drops, the bootloader advertises the DFU service).
 */
public final class Computer extends StandInDevice {

    public enum Model {
        GPS200("CC-GPS200"), GPS100("CC-GPS100"), GPS100N("CC-GPS100N"), SC100B("CC-SC100B"), RD500B("CC-RD500B");

        public final String advertisedName;

        Model(String advertisedName) {
            this.advertisedName = advertisedName;
        }

        boolean gps() {
            return this == GPS200 || this == GPS100 || this == GPS100N;
        }
    }

    /** A characteristic or service on the computer's base UUID, e.g. base(0x405a). */
    public static UUID base(int id) {
        return UUID.fromString(String.format("0000%04x-ca7e-4e00-8000-00805f9b34fb", id));
    }

    public static final UUID SOFTWARE_REVISION = uuid16(0x2a24);
    public static final UUID BATTERY_LEVEL = uuid16(0x2a19);
    public static final UUID PAIRING = base(0x4094);
    /** Where the app writes the phone's alerts (calls, SMS, mail, app notifications) for the computer to show. */
    public static final UUID ALERT = base(0x405a);
    public static final UUID RESET_TRIP_DISTANCE = base(0x4096);

    public final Model model;
    public volatile String revision = "1.20";
    public volatile int battery = 80;
    /** Metres on the trip-distance counter; reset trip distance sets it to 0. */
    public volatile long tripDistance = 12_345;
    /** The sensors it reads itself, each as the app writes it to 4027 (address, type, ...). */
    public final List<byte[]> sensors = new ArrayList<>();
    private int sensorCursor;
    /** The SC-100B's firmware loader: the images it took. */
    public final FirmwareLoader firmware = new FirmwareLoader(this);
    /** The rides it holds, oldest first; import takes them and erasing marks them. */
    public final List<Ride> rides = new ArrayList<>();
    /** Bytes a block of a ride's file holds (a multiple of 16). */
    static final int BLOCK = 256;
    /** The time the app sent when it asked to pair, or 0. */
    public volatile long pairingTime;
    /** The address its DFU bootloader comes up at: its own with the last byte one higher. */
    public final String bootloader;
    /** The bootloader's version, as the firmware request answers it (11 bytes). */
    public static final String BOOTLOADER_VERSION = "BL 1.0.0000";

    private Computer(Model model, String address) {
        super(address, model.advertisedName);
        this.model = model;
        bootloader = address.substring(0, 15) + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 1) & 0xff);
        service(uuid16(0x180a), SOFTWARE_REVISION);
        service(uuid16(0x180f), BATTERY_LEVEL);
        service(base(0x4003), base(0x4031), base(0x4032), base(0x4033), base(0x4034), base(0x4035));
        List<UUID> settings = new ArrayList<>(List.of(base(0x4021), base(0x4022), base(0x4023), base(0x4025), base(0x4026),
                base(0x4027), base(0x4028), base(0x4029), base(0x402f), base(0x4092), base(0x4093), PAIRING, base(0x4095)));
        if (model == Model.SC100B) {
            settings.add(base(0x4024));
        }
        if (model.gps()) {
            settings.add(base(0x4091));
        }
        if (model == Model.GPS100 || model == Model.GPS100N) {
            settings.add(RESET_TRIP_DISTANCE);
        }
        service(base(0x4002), settings.toArray(new UUID[0]));
        if (model.gps()) {
            service(base(0x4005), base(0x4053));
        } else if (model == Model.SC100B) {
            // CcSc100bProfile: the state, lap, record, status and alert channels, buttons on 405c,
            // and the firmware loader's service 400f (header and command on 40f2, packets on 40f4,
            // answers on 40f5)
            service(base(0x4004), base(0x4041), base(0x4042), base(0x4043), base(0x4045), base(0x4048));
            service(base(0x4005), base(0x4053), base(0x4054), base(0x4057), base(0x4058), base(0x4059), base(0x405a), base(0x405c));
            service(base(0x400f), base(0x40f1), base(0x40f2), base(0x40f3), base(0x40f4), base(0x40f5), base(0x40ff));
        } else {
            // CyclingProfile: the segment display's frames on 4055, buttons on 405c
            service(base(0x4004), base(0x4041), base(0x4042), base(0x4043), base(0x4045), base(0x4048));
            service(base(0x4005), base(0x4054), base(0x4055), base(0x405c));
        }
        hold(SOFTWARE_REVISION, revision.getBytes());
        hold(BATTERY_LEVEL, new byte[] {(byte) battery});
    }

    /** A computer of the model near the phone, advertising service 4002 as a 128-bit UUID. */
    public static Computer near(Model model, String address) {
        Computer computer = new Computer(model, address);
        byte[] element = new byte[18];
        element[0] = 17;
        element[1] = 0x07;
        UUID service = base(0x4002);
        ByteBuffer.wrap(element, 2, 16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        computer.advertise(element);
        return computer;
    }

    /** Sets the battery level that the next read answers. */
    public void setBattery(int level) {
        battery = level;
        hold(BATTERY_LEVEL, new byte[] {(byte) level});
    }

    /** Sets the settings that a read of 4022 answers until the app writes others, as the app writes them (SettingCodec): e.g. {1, 0, 1}, the units flag and miles. */
    public void setSettings(byte[] value) {
        hold(base(0x4022), value);
    }

    /** A ride as the computer keeps it: its summary and its file, which ends in its CRC-16. */
    public static final class Ride {
        /** Start: bytes 2-7 are second, minute, hour, day, month and year - 2000 (TripUtil.decodeDateTime). */
        final byte[] start = new byte[8];
        /** Distance in 10 m, time and moving time in seconds, average and maximum speed in 0.1 km/h. */
        public final int distance, time, movingTime, averageSpeed, maxSpeed;
        public final byte[] file;
        public volatile boolean erased;

        public Ride(int year, int month, int day, int hour, int minute, int distance, int time, int averageSpeed, int maxSpeed, int size) {
            byte[] when = {0, 0, 0, (byte) minute, (byte) hour, (byte) day, (byte) month, (byte) (year - 2000)};
            System.arraycopy(when, 0, start, 0, 8);
            this.distance = distance;
            this.time = time;
            this.movingTime = time * 9 / 10;
            this.averageSpeed = averageSpeed;
            this.maxSpeed = maxSpeed;
            file = new byte[size];
            for (int i = 0; i < size - 2; i++) {
                file[i] = (byte) (i * 7 + distance);
            }
            int crc = Crc16.update(file, size - 2, 0);
            file[size - 2] = (byte) crc;
            file[size - 1] = (byte) (crc >> 8);
        }
    }

    /** Answers a command written to the trip channel (4032) on 4033: the command, flags 0 and mode 0, then its values. */
    void answerTripCommand(byte[] command) {
        ByteBuffer in = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer reply = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        byte op = in.get();
        reply.put(op).put((byte) 0).put((byte) 0);
        synchronized (rides) {
            if (op == 0) {
                rides.removeIf(ride -> ride.erased);
                int used = 0;
                for (Ride ride : rides) used += ride.file.length;
                reply.put(new byte[6]).putInt(used).putInt(1 << 20).putShort((short) rides.size()).put((byte) (BLOCK / 16));
            } else if (op == 1) {
                tripInformation(in.getShort(), rides.get(in.getShort(1)));
            } else if (op == 2) {
                reply.putInt(rides.get(in.getShort()).file.length).put((byte) 0).putInt(0).putShort((short) 0).putShort((short) 0);
            } else if (op == 3) {
                short block = in.getShort(3);
                byte[] file = rides.get(in.getShort()).file;
                int from = block * BLOCK, length = Math.min(BLOCK, file.length - from), sum = 0;
                for (int packet = 0; packet * 16 < length; packet++) {
                    byte[] frame = new byte[20];
                    frame[0] = (byte) block;
                    frame[1] = (byte) (block >> 8);
                    frame[2] = (byte) packet;
                    System.arraycopy(file, from + packet * 16, frame, 4, Math.min(16, length - packet * 16));
                    notify(base(0x4035), frame);
                }
                for (int i = 0; i < length; i++) sum += file[from + i] & 0xff;
                reply.putInt(sum & 0xff).putShort(block).put((byte) 0);
            } else if (op == 8) {
                rides.get(in.getShort()).erased = true;
                reply.putInt(0);
            } else if (op == 9) {
                reply.put(new byte[6]);
            } else if (op == 10 && model.gps()) {
                for (int i = 15; i >= 0; i -= 3) reply.put((byte) Integer.parseInt(bootloader.substring(i, i + 2), 16));
                reply.put(BOOTLOADER_VERSION.getBytes());
            }
        }
        notify(base(0x4033), java.util.Arrays.copyOf(reply.array(), reply.position()));
        if (op == 10 && model.gps()) {
            restartAsBootloader();
        }
    }

    /**
     * The computer restarts as its bootloader, a few seconds of the phone's clock after its answer (as a device
     * takes to restart): its link drops, it takes no other, and the bootloader advertises the DFU service (fe59).
     */
    private void restartAsBootloader() {
        shadowOf(device).setGattConnectionInterceptor(link -> { });
        BluetoothGatt link = gatt;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            shadowOf(link).notifyDisconnection(address);
            new StandInDevice(bootloader, "DfuTarg") {
                @Override void onWrite(UUID uuid, byte[] value) {}
            }.advertise(new byte[] {3, 0x03, 0x59, (byte) 0xfe});
        }, 3000);
    }

    /** The ride's information on 4034, one part a notification: the ride's number, 0, the part, its values. */
    private void tripInformation(short index, Ride ride) {
        for (int part = 0; part <= 7; part++) {
            ByteBuffer info = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            info.putShort(index).put((byte) 0).put((byte) part);
            if (part == 0) info.put(ride.start).put(new byte[8]);
            if (part == 1) info.putShort((short) ride.distance).put((byte) (ride.distance >> 16)).putShort((short) ride.time)
                    .put((byte) (ride.time >> 16)).putInt(ride.movingTime);
            if (part == 2) info.putShort((short) ride.maxSpeed).put((byte) 0);
            if (part == 3) info.putShort((short) ride.averageSpeed);
            if (part == 4) info.putShort((short) ride.maxSpeed).putShort((short) 0);
            if (part == 5) info.put(new byte[16]);
            if (part == 6) info.putInt(ride.distance / 4);
            if (part == 7) info.putInt(ride.file.length);
            notify(base(0x4034), java.util.Arrays.copyOf(info.array(), info.position()));
        }
    }

    @Override
    byte[] onRead(UUID uuid) {
        if (SOFTWARE_REVISION.equals(uuid)) {
            return revision.getBytes();
        }
        if (BATTERY_LEVEL.equals(uuid)) {
            return new byte[] {(byte) battery};
        }
        if (base(0x4026).equals(uuid)) {
            // the sensor list, one entry a read after 4029 started it, each with its index; 0xff ends it
            synchronized (sensors) {
                if (sensorCursor >= sensors.size()) {
                    return new byte[] {(byte) 0xff, 0, 0, 0, 0, 0, 0, 0};
                }
                byte[] entry = sensors.get(sensorCursor);
                byte[] answer = new byte[entry.length + 1];
                answer[0] = (byte) sensorCursor++;
                System.arraycopy(entry, 0, answer, 1, entry.length);
                return answer;
            }
        }
        return null;
    }

    @Override
    void onWrite(UUID uuid, byte[] value) {
        if (base(0x4053).equals(uuid) && value.length > 0) {
            // the phone's state (2: busy), answered on 4093: the command, the computer's state, and
            // flags with 8 when it took the phone as busy and 4 on the SC-100B (its external display)
            notify(base(0x4093), new byte[] {value[0], 0, (byte) ((value[0] == 2 ? 0x08 : 0) | (model == Model.SC100B ? 0x04 : 0))});
        } else if (base(0x4032).equals(uuid) && value.length > 0) {
            // the app registers for the answer once its command is queued, on the main thread (CdtsTripSync.sendTimeSync,
            // then registerReceivers): the answer comes after that step has ended, as a radio's round trip always does
            new Handler(Looper.getMainLooper()).post(() -> radio.execute(() -> answerTripCommand(value)));
        } else if (base(0x4029).equals(uuid)) {
            synchronized (sensors) {
                sensorCursor = 0;
            }
        } else if (base(0x4027).equals(uuid) && value.length >= 6) {
            synchronized (sensors) {
                sensors.removeIf(entry -> java.util.Arrays.equals(entry, 0, 6, value, 0, 6));
                sensors.add(value);
            }
        } else if (base(0x4028).equals(uuid) && value.length >= 6) {
            // a sensor taken off: its address as written, first byte first (the list keeps it last byte first)
            synchronized (sensors) {
                sensors.removeIf(entry -> {
                    for (int i = 0; i < 6; i++) if (entry[5 - i] != value[i]) return false;
                    return true;
                });
            }
        } else if (RESET_TRIP_DISTANCE.equals(uuid) && value.length == 1 && value[0] == 1) {
            tripDistance = 0;
        } else if (PAIRING.equals(uuid) && value.length == 7 && value[0] == 1) {
            long time = 0;
            for (int i = 6; i >= 1; i--) {
                time = time << 8 | (value[i] & 0xff);
            }
            pairingTime = time;
        } else if (model == Model.SC100B) {
            firmware.onWrite(uuid, value);
        }
    }
}
