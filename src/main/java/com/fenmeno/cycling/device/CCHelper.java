/*
 * Converts between the setting, sensor, trip and command objects and the compact little-endian
 * byte layouts exchanged with a cycling computer. Each parse method walks a byte array with a
 * moving offset and reads an optional field only when a header flag bit enables it. Each encode
 * method first adds up a size from the same flags, allocates exactly that many bytes, then writes
 * the fields in a fixed order. The computer, screen, lap-screen, external-display and sensor-block
 * settings are parsed and encoded in matching order, so a field added on one side must go in the
 * same place on the other. splitComputerSettings uses fitFlagsToLimit to break one computer
 * setting into parts whose encoded size stays within 20 bytes, and unit helpers convert odometer
 * values between kilometres and miles.
 */
package com.fenmeno.cycling.device;

import app.ble.cycling.DeviceModel;
import app.sensor.ByteTriple;
import app.sensor.SensorBlock;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.constant.DivisionTable;
import com.fenmeno.cycling.type.CDTSCommand;
import com.fenmeno.cycling.type.CDTSResponse;
import com.fenmeno.cycling.type.CDTSTripInformation;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TripCC;
import com.fenmeno.cycling.type.Waypoints;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated, and no
 * method keeps state between calls.
 */
public class CCHelper {
    private static final String TAG = CCHelper.class.getSimpleName();
    /**
     * Kilometres in one statute mile as an exact decimal, the same factor that the rounded
     * conversions below use as 1609344 / 1000000.
     */
    private static final BigDecimal KM_PER_MILE = new BigDecimal("1.609344");

    private CCHelper() {
    }

    /**
     * Turns the first two characters of s into one byte, high nibble first, for example "3F" gives
     * (3 << 4) + 15 = 0x3F. Only digits and the uppercase letters A-F are decoded; any other
     * character leaves its nibble at 0. s needs at least two characters. Because the sum is cast
     * to byte, "FF" comes back as -1.
     */
    private static byte parseHexByte(final String s) {
        final byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            final int c = s.charAt(i);
            if ('0' <= c && c <= '9') {
                b[i] = (byte) (c - '0');
            } else if ('A' <= c && c <= 'F') {
                b[i] = (byte) (c - 'A' + 10);
            }
        }
        // For "A0" the sum is 160, which the cast stores as the signed byte -96 while keeping the
        // same bit pattern.
        final byte value = (byte) ((b[0] << 4) + b[1]);
        return value;
    }

    /**
     * Tests the masks from LEVEL_5 down to LEVEL_1, so when several mask bits are set in flag the
     * highest level wins. When none of them is set, the starting value LEVEL_1 is returned.
     */
    public static int getDisplayMode(final int flag) {
        int result = DivisionTable.GpsLevels.LEVEL_1;
        if (0 != (DeviceKeys.ComputerId.LEVEL_5_MASK & flag)) {
            result = DivisionTable.GpsLevels.LEVEL_5;
        } else if (0 != (DeviceKeys.ComputerId.LEVEL_4_MASK & flag)) {
            result = DivisionTable.GpsLevels.LEVEL_4;
        } else if (0 != (DeviceKeys.ComputerId.LEVEL_3_MASK & flag)) {
            result = DivisionTable.GpsLevels.LEVEL_3;
        } else if (0 != (DeviceKeys.ComputerId.LEVEL_2_MASK & flag)) {
            result = DivisionTable.GpsLevels.LEVEL_2;
        } else if (0 != (DeviceKeys.ComputerId.LEVEL_1_MASK & flag)) {
            result = DivisionTable.GpsLevels.LEVEL_1;
        }
        return result;
    }

    /**
     * Writes v as four little-endian bytes starting at pos and returns the next free index, so
     * callers can chain writes by reassigning offset. For example, 0x12345678 is written as 78 56
     * 34 12. buffer needs room for pos + 4 bytes.
     */
    private static int writeIntLittleEndian(final byte[] buffer, final int pos, final int v) {
        int i = pos;
        buffer[i++] = (byte) ((v >> 0) & 0xff);
        buffer[i++] = (byte) ((v >> 8) & 0xff);
        buffer[i++] = (byte) ((v >> 16) & 0xff);
        buffer[i++] = (byte) ((v >> 24) & 0xff);
        return i;
    }

    public static long kmToMiles(final long km) {
        // The divisor is computed in integer math as 10000 * 1609 / 1000 = 16090, so the result is
        // km * 10000 / 16090, truncated toward zero. For example, 100 gives 1000000 / 16090 = 62.
        // Inputs large enough that km * 10000 overflows a long give meaningless results.
        final long result = km * 10000 / (10000 * 1609 / 1000);
        return result;
    }

    /**
     * Reads a little-endian 16-bit flag word and a mode byte, then the optional fields those flags
     * enable. The order is date, time, 0x0100, 0x0200, km odometer, mile odometer, the
     * model-specific unit correction, 0x0008, 0x2000, 0x4000, 0x0400 and 0x8000. Each field is
     * read only if all of its bytes fit. A field that does not fit is skipped without moving
     * offset, and its result fields keep their defaults. Input shorter than two bytes returns an
     * empty setting.
     */
    static ComputerSetting parseComputerSetting(final byte[] setting, DeviceModel patchType) {
        final ComputerSetting result = new ComputerSetting();
        if (2 <= setting.length) {
            // Low byte first: the bytes 0xC0 0x08 give apiFlags 0x08C0.
            result.apiFlags = (setting[0] & 0xff) + ((setting[1] & 0xff) << 8);
            if (3 <= setting.length) {
                result.mode = setting[2];
                final boolean hasDate = (0 != (result.apiFlags & 0x0040));
                final boolean hasTime = (0 != (result.apiFlags & 0x0080));
                final boolean hasValue0100 = (0 != (result.apiFlags & 0x0100));
                final boolean hasValue0200 = (0 != (result.apiFlags & 0x0200));
                final boolean hasValue0400 = (0 != (result.apiFlags & 0x0400));
                final boolean hasOdometerKm = (0 != (result.apiFlags & 0x0800));
                final boolean hasOdometerMile = (0 != (result.apiFlags & 0x1000));
                // This field is present only when the flag bit 0x0008 and bit 0x08 of the mode
                // byte are both set. With only one of them set, the four trip bytes are not read
                // and offset does not move past them.
                final boolean hasValue0008 = (0 != (result.apiFlags & 0x0008))
                        && (0 != (result.mode & 0x08));
                final boolean hasValue2000 = (0 != (result.apiFlags & 0x2000));
                final boolean hasValue4000 = (0 != (result.apiFlags & 0x4000));
                final boolean hasValue8000 = (0 != (result.apiFlags & 0x8000));
                // Offset 3 skips the two flag bytes and the mode byte.
                int offset = 3;
                if (hasDate && offset + 3 <= setting.length) {
                    result.year = setting[offset++];
                    result.month = setting[offset++];
                    result.day = setting[offset++];
                }
                if (hasTime && offset + 3 <= setting.length) {
                    result.hour = setting[offset++];
                    result.minute = setting[offset++];
                    result.second = setting[offset++];
                }
                if (hasValue0100 && offset + 1 <= setting.length) {
                    result.option0 = setting[offset++];
                }
                if (hasValue0200 && offset + 1 <= setting.length) {
                    result.option1 = setting[offset++];
                }
                // Reads the odometer as a six-byte unsigned little-endian value. The pieces are
                // longs so that the 32- and 40-bit shifts do not overflow an int. For example, the
                // bytes 10 27 00 00 00 00 give 0x2710 = 10000.
                if (hasOdometerKm && offset + 6 <= setting.length) {
                    String tmp = String.format("----------> read km %02x%02x%02x%02x%02x%02x",
                            setting[offset + 5] & 0xff,
                            setting[offset + 4] & 0xff,
                            setting[offset + 3] & 0xff,
                            setting[offset + 2] & 0xff,
                            setting[offset + 1] & 0xff,
                            setting[offset + 0] & 0xff);
                    long b0, b1, b2, b3, b4, b5;
                    b0 = setting[offset++] & 0xff;
                    b1 = setting[offset++] & 0xff;
                    b2 = setting[offset++] & 0xff;
                    b3 = setting[offset++] & 0xff;
                    b4 = setting[offset++] & 0xff;
                    b5 = setting[offset++] & 0xff;
                    result.kilometer = (long) (b0 + (b1 << 8) + (b2 << 16) + (b3 << 24) + (b4 << 32) + (b5 << 40));
                }
                // Mile odometer with the same six-byte layout as the km value, placed directly
                // after it when both flags are set.
                if (hasOdometerMile && offset + 6 <= setting.length) {
                    String tmp = String.format("----------> read mile %02x%02x%02x%02x%02x%02x",
                            setting[offset + 5] & 0xff,
                            setting[offset + 4] & 0xff,
                            setting[offset + 3] & 0xff,
                            setting[offset + 2] & 0xff,
                            setting[offset + 1] & 0xff,
                            setting[offset + 0] & 0xff);
                    long b0, b1, b2, b3, b4, b5;
                    b0 = setting[offset++] & 0xff;
                    b1 = setting[offset++] & 0xff;
                    b2 = setting[offset++] & 0xff;
                    b3 = setting[offset++] & 0xff;
                    b4 = setting[offset++] & 0xff;
                    b5 = setting[offset++] & 0xff;
                    result.mile = (long) (b0 + (b1 << 8) + (b2 << 16) + (b3 << 24) + (b4 << 32) + (b5 << 40));
                }
                new StringBuilder(">>>>>>>>>>>>>>> ").append(result.kilometer).append(" ").append(result.mile);
                // Recomputes one odometer from the other depending on the model. RD500B_PA500B
                // derives mile from kilometer with the truncating kmToMiles, and PA400B uses the
                // rounded conversion. SC100B overwrites kilometer from mile, rounded, but only
                // when mode bit 0x01 is set. Other models keep both values as read. This step
                // reads no bytes, so it does not shift the fields that follow.
                if (patchType == DeviceModel.RD500B_PA500B) {
                    result.mile = kmToMiles(result.kilometer);
                    new StringBuilder("true mile ").append(result.mile);
                } else if (patchType == DeviceModel.PA400B) {
                    result.mile = kmToMilesRounded(result.kilometer);
                    new StringBuilder("true mile ").append(result.mile);
                } else if (patchType == DeviceModel.SC100B) {
                    if (0 != (result.mode & 0x01)) {
                        result.kilometer = milesToKmRounded(result.mile);
                    }
                }
                if (hasValue0008 && offset + 4 <= setting.length) {
                    result.trip0 = setting[offset++];
                    result.trip1 = setting[offset++];
                    result.trip2 = setting[offset++];
                    result.trip3 = setting[offset++];
                }
                if (hasValue2000 && offset + 2 <= setting.length) {
                    // Java evaluates the left operand first, so the first offset++ supplies the
                    // low byte and the second the high byte, giving a little-endian 16-bit value.
                    result.height = (setting[offset++] & 0xff) + ((setting[offset++] & 0xff) << 8);
                }
                if (hasValue4000 && offset + 1 <= setting.length) {
                    result.weight = setting[offset++];
                }
                // The 0x0400 byte comes after the 0x4000 byte on the wire, not in bit order.
                // encodeComputerSetting writes it in the same place, and the two must stay in
                // step.
                if (hasValue0400 && offset + 1 <= setting.length) {
                    result.option2 = setting[offset++];
                }
                if (hasValue8000 && offset + 2 <= setting.length) {
                    // 16-bit little-endian value, the last field in the layout.
                    result.target = (setting[offset++] & 0xff) + ((setting[offset++] & 0xff) << 8);
                }
            }
        }
        return result;
    }

    /**
     * Fills the given block in place, starting at offset, and returns the same object. The flag
     * byte blockByteA comes first. blockByteB follows only when bit 0x01 is set, and the six
     * packed nibble bytes follow only when bit 0x02 is set. When the array runs out, reading stops
     * and the fields not reached keep their current values, so an offset at or past the end
     * returns the block unchanged.
     */
    private static SensorBlock readSensorDataAt(
            final SensorBlock result, final byte[] sensorData, int offset) {
        if (offset >= sensorData.length) {
            return result;
        }
        result.blockByteA = sensorData[offset++];
        if (0 != (result.blockByteA & 0x01)) {
            if (offset >= sensorData.length) {
                return result;
            }
            // The flag byte was already stored, so a truncated second byte leaves only blockByteB
            // unset.
            result.blockByteB = sensorData[offset++];
        }
        // Six bytes pack twelve 4-bit values, low nibble first. Bytes 0-1 hold "first" for slots
        // 0-3, bytes 2-3 hold "second" and bytes 4-5 hold "third". For example, 0x5A gives slot 0
        // the value 0xA and slot 1 the value 0x5. result.triples must have at least four non-null
        // entries. With fewer than six bytes left, the slots are untouched.
        if (0 != (result.blockByteA & 0x02) && offset + 6 <= sensorData.length) {
            ByteTriple[] slots;
            slots = result.triples;
            slots[0].tripleByteA = (byte) (sensorData[offset] & 0xf);
            slots[1].tripleByteA = (byte) ((sensorData[offset] >> 4) & 0xf);
            offset++;
            slots[2].tripleByteA = (byte) (sensorData[offset] & 0xf);
            slots[3].tripleByteA = (byte) ((sensorData[offset] >> 4) & 0xf);
            offset++;
            slots[0].tripleByteB = (byte) (sensorData[offset] & 0xf);
            slots[1].tripleByteB = (byte) ((sensorData[offset] >> 4) & 0xf);
            offset++;
            slots[2].tripleByteB = (byte) (sensorData[offset] & 0xf);
            slots[3].tripleByteB = (byte) ((sensorData[offset] >> 4) & 0xf);
            offset++;
            slots[0].tripleByteC = (byte) (sensorData[offset] & 0xf);
            slots[1].tripleByteC = (byte) ((sensorData[offset] >> 4) & 0xf);
            offset++;
            slots[2].tripleByteC = (byte) (sensorData[offset] & 0xf);
            slots[3].tripleByteC = (byte) ((sensorData[offset] >> 4) & 0xf);
        }
        return result;
    }

    /**
     * Returns null when the array has fewer than 8 bytes, when byte 0 is 0xFF (read as -1), or
     * when any field required by the flags runs past the end. The name is bytes 6 down to 1 as
     * colon-separated uppercase hex, so bytes 1..6 = 11 22 33 44 55 66 give "66:55:44:33:22:11".
     * Byte 0 itself is not part of the name.
     */
    static Sensor parseSensor(final byte[] sensor) {
        final Sensor result;
        // ==========================================
        // read sensor address
        // ==========================================
        if (sensor.length < 8 || sensor[0] == -1) {
            result = null;
        } else {
            result = new Sensor();
            result.name = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                    sensor[6], sensor[5], sensor[4],
                    sensor[3], sensor[2], sensor[1]);
            // ==========================================
            // read sensor flags
            // ==========================================
            result.type = sensor[7] & 0xff;
            final boolean hasSensorData
                    = (0 != (result.type & 0x01));
            final boolean hasDeviceType
                    = (0 != (result.type & 0x04));
            final boolean isDi2Sensor
                    = (0 != (result.type & 0x10));
            final boolean isDi2DataEnabled
                    = (0 != (result.type & 0x20));
            // sensor type
            boolean isWheelSensor = false;
            // ==========================================
            // read device type
            // ==========================================
            int offset = 8;
            // When the flag promises a byte that is missing, the whole sensor is rejected rather
            // than partly filled.
            if (hasDeviceType) {
                if (sensor.length < offset + 1) {
                    return null;
                }
                result.interval = (sensor[offset++] & 0xff);
                // An interval byte of exactly 1 marks a wheel sensor.
                isWheelSensor = (result.interval == 1);
            }
            // ==========================================
            // read sensor id
            // ==========================================
            if (hasSensorData || isWheelSensor) {
                if (sensor.length < offset + 2) {
                    return null;
                }
                // 16-bit little-endian value, low byte first by Java's left-to-right evaluation.
                result.battery = (sensor[offset++] & 0xff) + ((sensor[offset++] & 0xff) << 8);
            }
            if (isDi2Sensor) {
                if (sensor.length < offset + 1) {
                    return null;
                }
                result.status = (sensor[offset++] & 0xff);
            }
            // ==========================================
            // read status
            // ==========================================
            if (sensor.length < offset + 4) {
                return null;
            }
            result.identity.quadByteA = sensor[offset++];
            result.identity.quadByteB = sensor[offset++];
            result.identity.quadByteC = sensor[offset++];
            result.identity.quadByteD = sensor[offset++];

            // The sensor block is decoded into result.settings in place. If it is truncated,
            // readSensorDataAt just stops, and the sensor is still returned rather than null.
            if (isDi2DataEnabled) {
                readSensorDataAt(result.settings, sensor, offset);
            }
        }
        return result;
    }

    static byte[] toComputerSettingBytes(Context context, ComputerSetting setting, boolean useMileDisplay) {
        // Thin package-level entry that forwards to encodeComputerSetting with the same arguments.
        return CCHelper.encodeComputerSetting(context, setting, useMileDisplay);
    }

    /**
     * The output length depends only on the command type. op 0 and 9 give 7 bytes, op 1 and 2 give
     * 4, op 3 gives 5, op 4 gives 8, op 5 and 6 give 4, op 7 and 8 give 3, and any other op gives
     * just the op byte. The write section below must add exactly the bytes counted here, in the
     * same per-op grouping, or it would overrun or leave trailing zeros.
     */
    static byte[] encodeCommand(final CDTSCommand command) {
        final byte op = command.commandType;
        int len = 1;
        if (op == 0 || op == 9) {
            len += 6;
        }
        if (op == 1 || op == 2 ||
                op == 3 || op == 8
                ) {
            len += 2;
            if (op == 1) {
                len += 1;

            }
        }
        if (op == 2 || op == 4) {
            len += 1;
        }
        if (op == 3 || op == 5
                || op == 6) {
            len += 2;
            if (op == 5) {
                len += 1;
            } else if (op == 6) {
                len += 1;
            }
        }
        if (op == 7) {
            len += 2;
        }
        if (op == 4) {
            len += 4;
            len += 2;
        }
        // Byte 0 is always the op code, and the remaining bytes are filled in the order that the
        // size was counted.
        final byte[] data = new byte[len];
        data[0] = op;
        int offset = 1;
        // Ops 0 and 9 need command.payload to hold at least six bytes.
        if (op == 0 || op == 9) {
            for (int i = 0; i < 6; i++) {
                data[offset++] = command.payload[i];
            }
        }
        if (op == 1 || op == 2
                || op == 3 || op == 8) {
            // param1 goes out as 16 bits, low byte first, and any higher bits are dropped. For op
            // 1 it is followed by param2, and for op 2 by param3 from the next block.
            data[offset++] = (byte) ((command.param1 >> 0) & 0xff);
            data[offset++] = (byte) ((command.param1 >> 8) & 0xff);
            if (op == 1) {
                data[offset++] = command.param2;
            }
        }
        if (op == 2 || op == 4) {
            data[offset++] = command.param3;
        }
        // For op 3 the 16-bit param4 follows param1, giving the 5-byte layout op, param1 (2),
        // param4 (2).
        if (op == 3 || op == 5 || op == 6) {
            data[offset++] = (byte) ((command.param4 >> 0) & 0xff);
            data[offset++] = (byte) ((command.param4 >> 8) & 0xff);
            if (op == 5) {
                data[offset++] = command.param6;
            } else if (op == 6) {
                data[offset++] = command.param7;
            }
        }
        if (op == 7) {
            data[offset++] = (byte) ((command.param8 >> 0) & 0xff);
            data[offset++] = (byte) ((command.param8 >> 8) & 0xff);
        }
        // op 4 is laid out as op, param3, then param9 as four little-endian bytes and param10 as
        // two, for 1 + 1 + 4 + 2 = 8 bytes.
        if (op == 4) {
            data[offset++] = (byte) ((command.param9 >> 0) & 0xff);
            data[offset++] = (byte) ((command.param9 >> 8) & 0xff);
            data[offset++] = (byte) ((command.param9 >> 16) & 0xff);
            data[offset++] = (byte) ((command.param9 >> 24) & 0xff);
            data[offset++] = (byte) ((command.param10 >> 0) & 0xff);
            data[offset++] = (byte) ((command.param10 >> 8) & 0xff);
        }
        return data;
    }

    /**
     * Encodes shortSetting as two little-endian bytes followed by the fields whose bits are set.
     * The bit-0x0002 byte (byteSetting2) and the bit-0x0008 byte (byteSetting4) also select which
     * int pair follows them: kind 1, 2 or 3 adds 8, 4 or 8 bytes after 0x0002, and 4, 8 or 8 bytes
     * after 0x0008. Any other value writes the selector byte alone. For example, shortSetting
     * 0x0003 with byteSetting2 = 2 gives 2 + 1 + 1 + 4 = 8 bytes.
     */
    static byte[] encodeComputerSetting2(final ComputerSetting2 setting) {
        final boolean hasValue0001 = (0 != (setting.shortSetting & 0x0001));
        final boolean hasMode0002 = (0 != (setting.shortSetting & 0x0002));
        final boolean hasValue0004 = (0 != (setting.shortSetting & 0x0004));
        final boolean hasMode0008 = (0 != (setting.shortSetting & 0x0008));
        final boolean hasValue0010 = (0 != (setting.shortSetting & 0x0010));
        final boolean hasValue0020 = (0 != (setting.shortSetting & 0x0020));
        final boolean hasValue0040 = (0 != (setting.shortSetting & 0x0040));
        final boolean hasValue0080 = (0 != (setting.shortSetting & 0x0080));
        final boolean hasValue0100 = (0 != (setting.shortSetting & 0x0100));
        final boolean hasValue0200 = (0 != (setting.shortSetting & 0x0200));
        final boolean hasValue0400 = (0 != (setting.shortSetting & 0x0400));
        final boolean hasValue0800 = (0 != (setting.shortSetting & 0x0800));
        final boolean hasValue1000 = (0 != (setting.shortSetting & 0x1000));
        final boolean hasBlock2000 = (0 != (setting.shortSetting & 0x2000));
        // A kind flag is true only when its parent bit is set, so a stale selector value has no
        // effect when that bit is clear.
        final boolean isMode0002Kind1 = (hasMode0002 && (setting.byteSetting2 == 1));
        final boolean isMode0002Kind2 = (hasMode0002 && (setting.byteSetting2 == 2));
        final boolean isMode0002Kind3 = (hasMode0002 && (setting.byteSetting2 == 3));
        final boolean isMode0008Kind1 = (hasMode0008 && (setting.byteSetting4 == 1));
        final boolean isMode0008Kind2 = (hasMode0008 && (setting.byteSetting4 == 2));
        final boolean isMode0008Kind3 = (hasMode0008 && (setting.byteSetting4 == 3));
        // Two bytes for shortSetting itself; every branch below must add exactly what the matching
        // write branch produces.
        int size = 2;
        if (hasValue0001) {
            size++;
        }
        if (hasMode0002) {
            size++;
        }
        if (hasValue0004) {
            size++;
        }
        if (hasMode0008) {
            size++;
        }
        if (hasValue0010) {
            size += 4;
            size += 4;
        }
        if (hasValue0020) {
            size++;
        }
        if (hasValue0040) {
            size++;
        }
        if (hasValue0080) {
            size++;
        }
        if (hasValue0100) {
            size++;
        }
        if (hasValue0200) {
            size++;
        }
        // 49 bytes are one byte (byteSetting10) plus three groups of four ints at four bytes each.
        if (hasValue0400) {
            size += 49;
        }
        if (hasValue0800) {
            size++;
        }
        if (hasValue1000) {
            size++;
        }
        // Sixteen bytes for the four ints of settingsGroupC.
        if (hasBlock2000) {
            size += 16;
        }
        if (isMode0002Kind1) {
            size += 8;
        }
        if (isMode0002Kind2) {
            size += 4;
        }
        if (isMode0002Kind3) {
            size += 8;
        }
        if (isMode0008Kind1) {
            size += 4;
        }
        if (isMode0008Kind2) {
            size += 8;
        }
        if (isMode0008Kind3) {
            size += 8;
        }
        final byte[] result = new byte[size];
        int offset = 0;
        // shortSetting goes out low byte first, and bits above 15 are not encoded.
        result[offset++] = (byte) ((setting.shortSetting >> 0) & 0xff);
        result[offset++] = (byte) ((setting.shortSetting >> 8) & 0xff);
        if (hasValue0001) {
            result[offset++] = setting.byteSetting1;
        }
        if (hasMode0002) {
            result[offset++] = setting.byteSetting2;
            if (isMode0002Kind1) {
                result[offset++] = (byte) ((setting.intSetting1 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting1 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting1 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting1 >> 24) & 0xff);
                result[offset++] = (byte) ((setting.intSetting2 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting2 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting2 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting2 >> 24) & 0xff);
            }
            if (isMode0002Kind2) {
                result[offset++] = (byte) ((setting.intSetting3 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting3 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting3 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting3 >> 24) & 0xff);
            }
            if (isMode0002Kind3) {
                result[offset++] = (byte) ((setting.intSetting4 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting4 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting4 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting4 >> 24) & 0xff);
                result[offset++] = (byte) ((setting.intSetting5 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting5 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting5 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting5 >> 24) & 0xff);
            }
        }
        if (hasValue0004) {
            result[offset++] = setting.byteSetting3;
        }
        if (hasMode0008) {
            result[offset++] = setting.byteSetting4;
            if (isMode0008Kind1) {
                result[offset++] = (byte) ((setting.intSetting6 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting6 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting6 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting6 >> 24) & 0xff);
            }
            if (isMode0008Kind2) {
                result[offset++] = (byte) ((setting.intSetting7 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting7 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting7 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting7 >> 24) & 0xff);
                result[offset++] = (byte) ((setting.intSetting8 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting8 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting8 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting8 >> 24) & 0xff);
            }
            if (isMode0008Kind3) {
                result[offset++] = (byte) ((setting.intSetting9 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting9 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting9 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting9 >> 24) & 0xff);
                result[offset++] = (byte) ((setting.intSetting10 >> 0) & 0xff);
                result[offset++] = (byte) ((setting.intSetting10 >> 8) & 0xff);
                result[offset++] = (byte) ((setting.intSetting10 >> 16) & 0xff);
                result[offset++] = (byte) ((setting.intSetting10 >> 24) & 0xff);
            }
        }
        if (hasValue0010) {
            result[offset++] = (byte) ((setting.intSetting11 >> 0) & 0xff);
            result[offset++] = (byte) ((setting.intSetting11 >> 8) & 0xff);
            result[offset++] = (byte) ((setting.intSetting11 >> 16) & 0xff);
            result[offset++] = (byte) ((setting.intSetting11 >> 24) & 0xff);
            result[offset++] = (byte) ((setting.intSetting12 >> 0) & 0xff);
            result[offset++] = (byte) ((setting.intSetting12 >> 8) & 0xff);
            result[offset++] = (byte) ((setting.intSetting12 >> 16) & 0xff);
            result[offset++] = (byte) ((setting.intSetting12 >> 24) & 0xff);
        }
        if (hasValue0020) {
            result[offset++] = setting.byteSetting5;
        }
        if (hasValue0040) {
            result[offset++] = setting.byteSetting6;
        }
        if (hasValue0080) {
            result[offset++] = setting.byteSetting7;
        }
        if (hasValue0100) {
            result[offset++] = setting.byteSetting8;
        }
        if (hasValue0200) {
            result[offset++] = setting.byteSetting9;
        }
        // Each writeIntLittleEndian call returns the advanced index, so offset must be reassigned
        // every time or the next group would overwrite this one.
        if (hasValue0400) {
            result[offset++] = setting.byteSetting10;
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupX.left);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupX.top);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupX.right);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupX.bottom);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupY.left);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupY.top);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupY.right);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupY.bottom);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupZ.left);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupZ.top);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupZ.right);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupZ.bottom);
        }
        if (hasValue0800) {
            result[offset++] = setting.byteSetting11;
        }
        if (hasValue1000) {
            result[offset++] = setting.byteSetting12;
        }
        if (hasBlock2000) {
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupC.left);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupC.top);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupC.right);
            offset = writeIntLittleEndian(result, offset, setting.settingsGroupC.bottom);
        }
        return result;
    }

    /**
     * Writes features and options as two little-endian 16-bit words, then optional values enabled
     * by the feature bits. Options bits 6-7 choose the 4-byte value behind feature 0x10: 1 for
     * countdown distance, 2 for countdown time, 3 for countdown altitude. Bits 8-9 choose the one
     * behind 0x20: 1 for auto-lap distance, 2 for auto-lap time. Options bit 0x0001 selects the
     * Imperial rather than the Metric variant of distance and altitude. For example, options
     * 0x0141 gives timeInfo (0x141 >> 6) & 3 = 1 and dateInfo (0x141 >> 8) & 3 = 1, both Imperial.
     */
    static byte[] encodeExternalDisplaySetting(final ExternalDisplaySetting setting) {
        final boolean hasValue01
                = (0 != (setting.features & 0x0001));
        final boolean hasValue02
                = (0 != (setting.features & 0x0002));
        final boolean hasValue04
                = (0 != (setting.features & 0x0004));
        final boolean hasValue08
                = (0 != (setting.features & 0x0008));
        final boolean hasValue10
                = (0 != (setting.features & 0x0010));
        final boolean hasValue20
                = (0 != (setting.features & 0x0020));
        final boolean hasAdjustTimeDate
                = (0 != (setting.options & 0x0001));
        // A selector of 0 adds and writes nothing even when its feature bit is set, which keeps
        // the size count and the writes equal.
        final int timeInfo
                = (setting.options >> 6) & 0x0003;
        final int dateInfo
                = (setting.options >> 8) & 0x0003;
        int size = 2;
        // The second pair of bytes holds the options word, which is always present.
        size += 2;
        if (hasValue01) {
            size += 1;
        }
        if (hasValue02) {
            size += 1;
            size += 1;
        }
        if (hasValue04) {
            size += 1;
            size += 1;
        }
        if (hasValue08) {
            size += 1;
            size += 1;
        }
        if (hasValue10) {
            if (timeInfo == 1) {
                size += 4;
            } else if (timeInfo == 2) {
                size += 4;
            } else if (timeInfo == 3) {
                size += 4;
            }
        }
        if (hasValue20) {
            if (dateInfo == 1) {
                size += 4;
            } else if (dateInfo == 2) {
                size += 4;
            }
        }
        final byte[] result = new byte[size];
        int offset = 0;
        result[offset++] = (byte) ((setting.features >> 0) & 0xff);
        result[offset++] = (byte) ((setting.features >> 8) & 0xff);
        result[offset++] = (byte) ((setting.options >> 0) & 0xff);
        result[offset++] = (byte) ((setting.options >> 8) & 0xff);
        if (hasValue01) {
            // The casts keep only the low 8 bits of each value, matching the single-byte reads in
            // parseExternalDisplaySetting.
            result[offset++] = (byte) setting.value01;
        }
        if (hasValue02) {
            result[offset++] = (byte) setting.value02First;
            result[offset++] = (byte) setting.value02Second;
        }
        if (hasValue04) {
            result[offset++] = (byte) setting.value04First;
            result[offset++] = (byte) setting.value04Second;
        }
        if (hasValue08) {
            result[offset++] = (byte) setting.value08First;
            result[offset++] = (byte) setting.value08Second;
        }
        if (hasValue10) {
            if (timeInfo == 1) {
                // The name time is reused for each 4-byte value written here, whether it is a
                // distance, a time or an altitude.
                final int time = (hasAdjustTimeDate) ? setting.countdownDistanceImperial : setting.countdownDistanceMetric;
                result[offset++] = (byte) ((time >> 0) & 0xff);
                result[offset++] = (byte) ((time >> 8) & 0xff);
                result[offset++] = (byte) ((time >> 16) & 0xff);
                result[offset++] = (byte) ((time >> 24) & 0xff);
            } else if (timeInfo == 2) {
                final int time = setting.countdownTime;
                result[offset++] = (byte) ((time >> 0) & 0xff);
                result[offset++] = (byte) ((time >> 8) & 0xff);
                result[offset++] = (byte) ((time >> 16) & 0xff);
                result[offset++] = (byte) ((time >> 24) & 0xff);
            } else if (timeInfo == 3) {
                final int time = (hasAdjustTimeDate) ? setting.countdownAltitudeImperial : setting.countdownAltitudeMetric;
                result[offset++] = (byte) ((time >> 0) & 0xff);
                result[offset++] = (byte) ((time >> 8) & 0xff);
                result[offset++] = (byte) ((time >> 16) & 0xff);
                result[offset++] = (byte) ((time >> 24) & 0xff);
            }
        }
        if (hasValue20) {
            if (dateInfo == 1) {
                // Same Imperial/Metric choice as the 0x10 value, controlled by the same options
                // bit 0x0001.
                final int date = (hasAdjustTimeDate) ? setting.autoLapDistanceImperial : setting.autoLapDistanceMetric;
                result[offset++] = (byte) ((date >> 0) & 0xff);
                result[offset++] = (byte) ((date >> 8) & 0xff);
                result[offset++] = (byte) ((date >> 16) & 0xff);
                result[offset++] = (byte) ((date >> 24) & 0xff);
            } else if (dateInfo == 2) {
                final int date = setting.autoLapTime;
                result[offset++] = (byte) ((date >> 0) & 0xff);
                result[offset++] = (byte) ((date >> 8) & 0xff);
                result[offset++] = (byte) ((date >> 16) & 0xff);
                result[offset++] = (byte) ((date >> 24) & 0xff);
            }
        }
        return result;
    }

    /**
     * Layout is a count byte plus 9 bytes per screen: flag/index, kind, mode and six items. count
     * must not exceed lapScreens.length, and each screen needs at least six items.
     */
    public static byte[] encodeLapScreenSetting(final LapScreenSetting setting) {
        // One count byte plus nine bytes per screen, so mode 3 gives 28 bytes.
        int size = 1;
        for (int i = 0; i < setting.mode; i++) {
            size += 9;
        }
        final byte[] result = new byte[size];
        int offset = 0;
        result[offset++] = setting.mode;
        for (int i = 0; i < setting.mode; i++) {
            // The enabled flag becomes bit 0x80 of the first byte, and configByteA supplies the
            // low bits. parseLapScreenSetting splits the byte again with 0x80 and 0x7f.
            result[offset++]
                    = (byte)(
                    (((setting.lapScreens[i].enabled) ? 0x80 : 0x00))
                            | setting.lapScreens[i].configByteA);
            result[offset++] = setting.lapScreens[i].configByteB;
            // A configByteC of 3 goes on the wire as 9, and parseLapScreenSetting maps 9 back to
            // 3. Every other value passes through unchanged.
            result[offset++]
                    = (byte) ((setting.lapScreens[i].configByteC == 3) ? 9: setting.lapScreens[i].configByteC);
            for (int j = 0; j < 6; j++) {
                result[offset++] = setting.lapScreens[i].configData[j];
            }
        }
        return result;
    }

    /**
     * Layout is a count byte plus ten bytes per item: flag bit 0x80 ORed with channelByteA, then
     * channelByteB, then eight channelData bytes. count must not exceed items.length, and each
     * item needs at least eight data bytes. For example, count 2 gives 21 bytes.
     */
    public static byte[] encodeScreenSetting(final ScreenSetting setting) {
        int size = 1;
        for (int i = 0; i < setting.count; i++) {
            size += 10;
        }
        final byte[] result = new byte[size];
        int offset = 0;
        result[offset++] = setting.count;
        for (int i = 0; i < setting.count; i++) {
            result[offset++]
                    = (byte)(
                    (((setting.items[i].enabledFlag) ? 0x80 : 0x00))
                            | setting.items[i].channelByteA);
            result[offset++]
                    = setting.items[i].channelByteB;
            for (int j = 0; j < 8; j++) {
                result[offset++] = setting.items[i].channelData[j];
            }
        }
        return result;
    }

    /**
     * Writes a sensor block into an array the caller has already sized and returns that same
     * array. The size is 1 byte, plus 1 when bit 0x01 of blockByteA is set, plus 6 when bit 0x02
     * is set. The layout mirrors readSensorDataAt, and data.triples needs at least four entries
     * when bit 0x02 is set.
     */
    private static byte[] writeSensorData(
            final byte[] result, int offset, final SensorBlock data) {
        result[offset++] = data.blockByteA;
        if (0 != (data.blockByteA & 0x01)) {
            result[offset++] = data.blockByteB;
        }
        if (0 != (data.blockByteA & 0x02)) {
            final ByteTriple[] slots = data.triples;
            // Two 4-bit values share a byte, with the even slot in the low nibble. tripleByteA 0xA
            // in slot 0 and 0x5 in slot 1 give 0x5A, and bits above the nibble are masked off.
            result[offset++]
                    = (byte) (((slots[0].tripleByteA & 0x0f))
                    | ((slots[1].tripleByteA & 0x0f) << 4));
            result[offset++]
                    = (byte) (((slots[2].tripleByteA & 0x0f))
                    | ((slots[3].tripleByteA & 0x0f) << 4));
            result[offset++]
                    = (byte) (((slots[0].tripleByteB & 0x0f))
                    | ((slots[1].tripleByteB & 0x0f) << 4));
            result[offset++]
                    = (byte) (((slots[2].tripleByteB & 0x0f))
                    | ((slots[3].tripleByteB & 0x0f) << 4));
            result[offset++]
                    = (byte) (((slots[0].tripleByteC & 0x0f))
                    | ((slots[1].tripleByteC & 0x0f) << 4));
            result[offset++]
                    = (byte) (((slots[2].tripleByteC & 0x0f))
                    | ((slots[3].tripleByteC & 0x0f) << 4));
        }
        return result;
    }

    /**
     * Sizes the array from the same two flag bits that writeSensorData tests. For example,
     * blockByteA 0x03 gives 1 + 1 + 6 = 8 bytes, and 0x00 gives just the flag byte.
     */
    public static byte[] encodeSensorData(final SensorBlock data) {
        // Allocate resultant bytes
        int size = 1;
        if (0 != (data.blockByteA & 0x01)) {
            size += 1;
        }
        if (0 != (data.blockByteA & 0x02)) {
            size += 6;
        }
        final byte[] result = new byte[size];
        // writeSensorData fills result in place, so its return value is not needed here.
        writeSensorData(result, 0, data);
        return result;
    }

    /**
     * Lays out six address bytes, the type byte, a zero byte, then optional interval, battery and
     * status fields chosen by the type bits, then four identity bytes and an optional sensor
     * block. An interval of 1 counts as a wheel sensor and adds the two battery bytes even when
     * type bit 0x01 is clear.
     */
    static byte[] encodeSensor(final Sensor sensor) {
        // ==========================================
        // parse sensor flags
        // ==========================================
        final boolean hasSensorData
                = (0 != (sensor.type & 0x01));
        final boolean hasDeviceType
                = (0 != (sensor.type & 0x04));
        final boolean isDi2Sensor
                = (0 != (sensor.type & 0x10));
        final boolean isDi2DataEnabled
                = (0 != (sensor.type & 0x20));
        // sensor type
        boolean isWheelSensor = false;
        // ==========================================
        // Calculate resultant bytes
        // ==========================================
        int size = 6 + 1 + 1;
        if (hasDeviceType) {
            size += 1;
            isWheelSensor = (sensor.interval == 1);
        }
        if (hasSensorData || isWheelSensor) {
            size += 2;
        }
        if (isDi2Sensor) {
            size += 1;
        }
        size += 4;
        if (isDi2DataEnabled) {
            // Eight bytes is room for the largest sensor block: its flag byte, second byte and six
            // packed bytes.
            size += 6 + 2;
        }
        // ==========================================
        // Allocate resultant bytes
        // ==========================================
        final byte[] result = new byte[size];
        // ==========================================
        // write sensor address
        // ==========================================
        final MessageFormat addressFormat
                = new MessageFormat("{5}:{4}:{3}:{2}:{1}:{0}");
        try {
            final Object[] address = addressFormat.parse(sensor.name);
            for (int i = 0; i < 6; i++) {
                result[i] = parseHexByte((String) address[i]);
            }
        } catch (final ParseException e) {
            // A name that does not match the pattern gives an all-zero address, and the rest of
            // the record is still encoded.
            for (int i = 0; i < 6; i++) {
                result[i] = (byte) 0;
            }
        }
        int offset = 6;
        // ==========================================
        // write sensor flags
        // ==========================================
        result[offset++] = (byte) sensor.type;
        // This byte is always written as zero.
        result[offset++] = (byte) 0;
        // ==========================================
        // write device type
        // ==========================================
        if (hasDeviceType) {
            result[offset++] = (byte) sensor.interval;
        }
        // ==========================================
        // write sensor id
        // ==========================================
        if (hasSensorData || isWheelSensor) {
            result[offset++] = (byte) ((sensor.battery >> 0) & 0xff);
            result[offset++] = (byte) ((sensor.battery >> 8) & 0xff);
        }
        if (isDi2Sensor) {
            result[offset++] = (byte) sensor.status;
        }
        // ==========================================
        // write status
        // ==========================================
        result[offset++] = (byte) sensor.identity.quadByteA;
        result[offset++] = (byte) sensor.identity.quadByteB;
        result[offset++] = (byte) sensor.identity.quadByteC;
        result[offset++] = (byte) sensor.identity.quadByteD;

        if (isDi2DataEnabled) {
            // writeSensorData fills result in place from offset; unused reserved bytes stay zero.
            writeSensorData(result, offset, sensor.settings);
        }
        return result;
    }

    /**
     * Writes the count byte as given, then latitude and longitude of every entry as four
     * little-endian bytes each. The number of entries comes from the array length, not from count,
     * and the two are not compared. For example, three waypoints give 1 + 24 = 25 bytes.
     */
    static byte[] encodeWaypoints(final Waypoints waypoints) {
        // Calculate resultant bytes
        final int size = 1 + 8 * waypoints.waypoints.length;
        // Allocate resultant bytes
        final byte[] result = new byte[size];
        // Store to bytes
        int offset = 0;
        result[offset++] = waypoints.count;
        for (int i = 0; i < waypoints.waypoints.length; i++) {
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].latitude >> 0) & 0xff);
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].latitude >> 8) & 0xff);
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].latitude >> 16) & 0xff);
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].latitude >> 24) & 0xff);
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].longitude >> 0) & 0xff);
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].longitude >> 8) & 0xff);
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].longitude >> 16) & 0xff);
            result[offset++]
                    = (byte) ((waypoints.waypoints[i].longitude >> 24) & 0xff);
        }
        return result;
    }

    /**
     * Breaks one computer setting into parts whose flag sets are disjoint and together equal
     * original.apiFlags, each sized by fitFlagsToLimit. Each part starts from original.clone() and
     * only apiFlags is replaced, so encodeComputerSetting writes just that part's fields. For
     * example, apiFlags 0x18C0 needs 21 bytes, so the first part drops 0x1000 and becomes 0x08C0
     * (15 bytes), and the second is 0x1000 alone. apiFlags 0 returns an empty array.
     */
    public static ComputerSetting[] splitComputerSettings(final ComputerSetting original) {
        final List<ComputerSetting> resultList = new ArrayList<ComputerSetting>();
        // Bit flags already taken into a split setting
        int processedFlags = 0;
        int sendFlags = original.apiFlags;
        // Add split setting instance
        while (sendFlags != 0) {
            // Fit to allowed size
            final int flags = CCHelper.fitFlagsToLimit(sendFlags);
            final byte otherFlags = original.mode;
            // Store setting to resultList
            final ComputerSetting tmpSetting = (ComputerSetting) original.clone();
            tmpSetting.apiFlags = flags;
            resultList.add(tmpSetting);
            // Bit process
            processedFlags |= flags;
            // processedFlags only ever holds bits taken from original.apiFlags, so the XOR leaves
            // exactly the bits not yet sent, and the loop ends once every bit has been placed.
            sendFlags = original.apiFlags ^ processedFlags;
        }
        // Copy list to result array
        final ComputerSetting[] result = new ComputerSetting[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * Adds up the encoded size of a computer setting with the same per-flag byte counts as
     * encodeComputerSetting: 3 for flags and mode, 3 each for date and time, 6 for each odometer,
     * 4 for 0x0008, and so on. It then clears the highest set flag bit until the total is at most
     * 20. Bits with no field of their own add nothing, so they stay in the first part.
     */
    private static int fitFlagsToLimit(final int originalFlags) {
        int flags = originalFlags;
        // unitFlags only moves downward and is not reset, so each pass continues the scan from the
        // last bit removed and clears the next highest remaining bit.
        int unitFlags = 0x8000;
        while (unitFlags != 0) {
            int size = 3;
            // Assigning 6 here, rather than adding, still equals the base 3 plus the 3 date bytes.
            if (0 != (flags & 0x0040)) {
                size = 6;
            }
            if (0 != (flags & 0x0080)) {
                size += 3;
            }
            if (0 != (flags & 0x0100)) {
                size += 1;
            }
            if (0 != (flags & 0x0200)) {
                size += 1;
            }
            if (0 != (flags & 0x0400)) {
                size += 1;
            }
            if (0 != (flags & 0x0800)) {
                size += 6;
            }
            if (0 != (flags & 0x1000)) {
                size += 6;
            }
            if (0 != (flags & 0x0008)) {
                size += 4;
            }
            if (0 != (flags & 0x2000)) {
                size += 2;
            }
            if (0 != (flags & 0x4000)) {
                size += 1;
            }
            if (0 != (flags & 0x8000)) {
                size += 2;
            }
            if (size <= 20) {
                return flags;
            }
            // Payload too large: drop the highest remaining flag
            for (; unitFlags != 0; unitFlags >>= 1) {
                if (0 != (flags & unitFlags)) {
                    flags ^= unitFlags;
                    break;
                }
            }
        }
        return 0;
    }

    public static long milesToKm(final long miles) {
        // The inverse of kmToMiles with the same truncated factor of 1.609: 62 miles give 16090 *
        // 62 / 10000 = 99 km. A round trip through both methods can therefore lose a unit.
        final long result = 16090L * miles / 10000L;
        return result;
    }

    /**
     * Returns null when byte 1 is 0xFF (read as -1); otherwise byte 1 is skipped and decoding
     * starts at offset 2. After the optional 0x02 and 0x04 fields comes a fixed 13-byte block:
     * three bytes, two 24-bit values and two 16-bit values. Then the 0x08, 0x10 and 0x20 fields
     * follow. No length checks are made, so with every flag set the array needs 2 + 1 + 3 + 13 + 2
     * + 2 + 4 = 27 bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static TripCC parseTripCC(final byte[] info) {
        TripCC result = null;
        if (info[1] != -1) {
            final byte flags = info[0];
            final boolean hasValue02
                    = (0 != (flags & 0x02));
            final boolean hasValue04
                    = (0 != (flags & 0x04));
            final boolean hasValue08
                    = (0 != (flags & 0x08));
            final boolean hasValue10
                    = (0 != (flags & 0x10));
            final boolean hasValue20
                    = (0 != (flags & 0x20));
            result = new TripCC();
            // flags is stored masked as 0..255, while the optional-field tests above use the
            // signed byte directly.
            result.flags = (flags & 0xff);
            int offset = 2;
            if (hasValue02) {
                result.value02 = (info[offset++] & 0xff);
            }
            if (hasValue04) {
                result.value04First = info[offset++];
                result.value04Second = info[offset++];
                result.value04Third = info[offset++];
            }
            result.baseFirst = info[offset++];
            result.baseSecond = info[offset++];
            result.baseThird = info[offset++];
            // A 24-bit little-endian unsigned value: the bytes 40 42 0F give 0x0F4240 = 1000000.
            result.baseValueFirst = (info[offset++] & 0xff)
                    + ((info[offset++] & 0xff) << 8) + ((info[offset++] & 0xff) << 16);
            result.baseValueSecond = (info[offset++] & 0xff)
                    + ((info[offset++] & 0xff) << 8) + ((info[offset++] & 0xff) << 16);
            result.baseShortFirst
                    = ((info[offset++] & 0xff))
                    + ((info[offset++] & 0xff) << 8);
            result.baseShortSecond
                    = ((info[offset++] & 0xff))
                    + ((info[offset++] & 0xff) << 8);
            if (hasValue08) {
                result.value08First
                        = ((info[offset++] & 0xff));
                result.value08Second
                        = ((info[offset++] & 0xff));
            }
            if (hasValue10) {
                result.value10First
                        = ((info[offset++] & 0xff));
                result.value10Second
                        = ((info[offset++] & 0xff));
            }
            if (hasValue20) {
                result.value20First
                        = (info[offset++] & 0xff)
                        + ((info[offset++] & 0xff) << 8);
                result.value20Second
                        = (info[offset++] & 0xff)
                        + ((info[offset++] & 0xff) << 8);
            }
        }
        return result;
    }

    /**
     * Builds the computer-setting payload in the same field order that parseComputerSetting reads.
     * Several values come from the device rather than from setting: mode bits 0x02 (12-hour
     * clock), 0x04 (daylight time in effect now) and, when flag 0x0010 is set, bits 0x30 (date
     * order). Date and time come from the current clock. The odometer values may be converted when
     * useMileDisplay is true. The size is 3 plus each flagged field; 0x0010 adds nothing because
     * it only changes bits in the mode byte.
     */
    static byte[] encodeComputerSetting(Context context, ComputerSetting setting, boolean useMileDisplay) {
        final boolean hasSetDate
                = (0 != (setting.apiFlags & 0x0040));
        final boolean hasSetTime
                = (0 != (setting.apiFlags & 0x0080));
        final boolean hasSetValue0100
                = (0 != (setting.apiFlags & 0x0100));
        final boolean hasSetValue0200
                = (0 != (setting.apiFlags & 0x0200));
        final boolean hasSetValue0400
                = (0 != (setting.apiFlags & 0x0400));
        final boolean hasSetOdometerKm
                = (0 != (setting.apiFlags & 0x0800));
        final boolean hasSetOdometerMile
                = (0 != (setting.apiFlags & 0x1000));
        final boolean hasSetValue0008
                = (0 != (setting.apiFlags & 0x0008));
        final boolean hasSetDateOrder
                = (0 != (setting.apiFlags & 0x0010));
        if (hasSetValue0008) {
            final byte systemFlags = setting.mode;
        }
        final boolean hasSetValue2000
                = (0 != (setting.apiFlags & 0x2000));
        final boolean hasSetValue4000
                = (0 != (setting.apiFlags & 0x4000));
        final boolean hasSetValue8000
                = (0 != (setting.apiFlags & 0x8000));
        int size = 0;
        size += 3;
        if (hasSetDate) {
            size += 3;
        }
        if (hasSetTime) {
            size += 3;
        }
        if (hasSetValue0100) {
            size += 1;
        }
        if (hasSetValue0200) {
            size += 1;
        }
        if (hasSetValue0400) {
            size += 1;
        }
        if (hasSetOdometerKm) {
            size += 6;
        }
        if (hasSetOdometerMile) {
            size += 6;
        }
        if (hasSetValue0008) {
            size += 4;
        }
        if (hasSetValue2000) {
            size += 2;
        }
        if (hasSetValue4000) {
            size += 1;
        }
        if (hasSetValue8000) {
            size += 2;
        }
        final byte[] result = new byte[size];
        int offset = 0;
        result[offset++] = (byte) ((setting.apiFlags >> 0) & 0xff);
        result[offset++] = (byte) ((setting.apiFlags >> 8) & 0xff);
        // Offset stays on the mode byte while the device-dependent bits below are set or cleared;
        // it moves past it only after the date-order bits.
        result[offset] = setting.mode;
        // Android stores the 12/24-hour preference as a string; anything other than "12",
        // including null, clears bit 0x02.
        String value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        if ("12".equals(value)) {
            // set 12 hour time
            result[offset] |= 0x02;
        } else {
            result[offset] &= ~0x02;
        }

        TimeZone tz = TimeZone.getDefault();
        // The bit reflects whether daylight time applies at this moment in the default time zone,
        // not merely whether the zone ever uses it.
        if (tz.useDaylightTime() && tz.inDaylightTime(new Date())) {
            result[offset] |= 0x04;
        } else {
            result[offset] &= ~0x04;
        }

        if (hasSetDateOrder) {
            // Bits 0x30 are cleared first so the old order code cannot mix with the new one. For
            // example, day-month-year gives 2 << 4 = 0x20 ORed into the remaining bits.
            result[offset] &= ~0x30;
            byte f = result[offset];
            char[] order = DateFormat.getDateFormatOrder(context);
            byte res;
            if (order[0] == 'y' && order[1] == 'M' && order[2] == 'd') {
                res = 0;
            } else if (order[0] == 'M' && order[1] == 'd' && order[2] == 'y') {
                res = 1;
            } else if (order[0] == 'd' && order[1] == 'M' && order[2] == 'y') {
                res = 2;
            } else {
                // Any order not listed, such as year-day-month, falls back to code 0, the same
                // code as year-month-day.
                res = 0;
            }
            res <<= 4;
            result[offset] = (byte) (res | f);
        }

        offset++;
        if (hasSetDate || hasSetTime) {
            // The clock is read once so the date and time bytes describe the same instant.
            final long now = System.currentTimeMillis();
            if (hasSetDate) {
                final MessageFormat format = new MessageFormat("{0}:{1}:{2}");
                try {
                    final Object[] tokens
                            = format.parse(DateFormat.format("yyyy:MM:dd", now).toString());
                    // The year goes out as years since 2000, and any earlier year is clamped to 0
                    // by Math.max.
                    result[offset++] = (byte) (Math.max(Integer.parseInt((String) tokens[0]), 2000) - 2000);
                    result[offset++] = Byte.parseByte((String) tokens[1]);
                    result[offset++] = Byte.parseByte((String) tokens[2]);
                } catch (ParseException e) {
                    // The fields from setting are used only when the formatted clock text fails to
                    // parse.
                    result[offset++] = setting.year;
                    result[offset++] = setting.month;
                    result[offset++] = setting.day;
                }
            }
            if (hasSetTime) {
                final MessageFormat format = new MessageFormat("{0}:{1}:{2}");
                try {
                    final Object[] tokens
                            = format.parse(DateFormat.format("kk:mm:ss", now).toString());
                    for (int i = 0; i < 3; i++) {
                        result[offset++] = Byte.parseByte((String) tokens[i]);
                    }
                } catch (ParseException e) {
                    result[offset++] = setting.hour;
                    result[offset++] = setting.minute;
                    result[offset++] = setting.second;
                }
            }
        }
        if (hasSetValue0100) {
            result[offset++] = setting.option0;
        }
        if (hasSetValue0200) {
            result[offset++] = setting.option1;
        }
        new StringBuilder("<<<<<<<<<<<<<<< ").append(setting.kilometer).append(" ").append(setting.mile);
        long kmValue = setting.kilometer;
        long mileValue = setting.mile;
        // With useMileDisplay, the mile field becomes kmToMiles(kilometer). If mode bit 0x01 is
        // also set, the km field carries miles rounded to the nearest hundred and the mile field
        // carries the raw kilometer value. For example, kilometer 100000 gives kmToMiles 62150,
        // then (62150 + 50) / 100 * 100 = 62200 for kmValue, and 100000 for mileValue.
        if (useMileDisplay) {
            mileValue = kmToMiles(setting.kilometer);
            if (0 != (setting.mode & 0x01)) {
                kmValue = 100L * ((kmToMiles(setting.kilometer) + 50L) / 100L);
                mileValue = setting.kilometer;
            }
        }
        if (hasSetOdometerKm) {
            // Six little-endian bytes hold the low 48 bits of kmValue, the same width that
            // parseComputerSetting reads back.
            result[offset++] = (byte) ((kmValue >> 0) & 0xff);
            result[offset++] = (byte) ((kmValue >> 8) & 0xff);
            result[offset++] = (byte) ((kmValue >> 16) & 0xff);
            result[offset++] = (byte) ((kmValue >> 24) & 0xff);
            result[offset++] = (byte) ((kmValue >> 32) & 0xff);
            result[offset++] = (byte) ((kmValue >> 40) & 0xff);
            String tmp = String.format("----------> write %s %d 0x%02x%02x%02x%02x%02x%02x",
                    (0 != (setting.mode & 0x01))
                            ? "mile" : "km",
                    kmValue,
                    result[offset - 1] & 0xff,
                    result[offset - 2] & 0xff,
                    result[offset - 3] & 0xff,
                    result[offset - 4] & 0xff,
                    result[offset - 5] & 0xff,
                    result[offset - 6] & 0xff);
        }
        if (hasSetOdometerMile) {
            // Shifting mileValue in place after each byte gives the same six little-endian bytes
            // as the km branch; mileValue is not read again afterwards.
            result[offset++] = (byte) ((mileValue >> 0) & 0xff);
            mileValue >>= 8;
            result[offset++] = (byte) ((mileValue >> 0) & 0xff);
            mileValue >>= 8;
            result[offset++] = (byte) ((mileValue >> 0) & 0xff);
            mileValue >>= 8;
            result[offset++] = (byte) ((mileValue >> 0) & 0xff);
            mileValue >>= 8;
            result[offset++] = (byte) ((mileValue >> 0) & 0xff);
            mileValue >>= 8;
            result[offset++] = (byte) ((mileValue >> 0) & 0xff);
        }
        // Unlike parseComputerSetting, this does not check mode bit 0x08: the four trip bytes are
        // written whenever flag 0x0008 is set, matching fitFlagsToLimit's size.
        if (hasSetValue0008) {
            result[offset++] = setting.trip0;
            result[offset++] = setting.trip1;
            result[offset++] = setting.trip2;
            result[offset++] = setting.trip3;
        }
        if (hasSetValue2000) {
            result[offset++] = (byte) ((setting.height >> 0) & 0xff);
            result[offset++] = (byte) ((setting.height >> 8) & 0xff);
        }
        if (hasSetValue4000) {
            result[offset++] = setting.weight;
        }
        // The 0x0400 byte goes after the 0x4000 weight byte, the same place where
        // parseComputerSetting reads it.
        if (hasSetValue0400) {
            result[offset++] = setting.option2;
        }
        if (hasSetValue8000) {
            result[offset++] = (byte) ((setting.target >> 0) & 0xff);
            result[offset++] = (byte) ((setting.target >> 8) & 0xff);
        }
        return result;
    }

    public static long kmToMilesRounded(final long km) {
        final long result
                = (1000000L * km + 804672L) / 1609344L;
        return result;
    }

    /**
     * Reads a count byte, then ten-byte items until count is reached or the next item would not
     * fit. result.count is set to the number actually read. count is capped at items.length, and a
     * count byte of 0x80 or more is negative, so no item is read. For example, 26 bytes with count
     * 3 read two items and stop, because a third would need bytes up to index 31.
     */
    public static ScreenSetting parseScreenSetting(final byte[] setting) {
        final ScreenSetting result = new ScreenSetting(DivisionTable.GpsLevels.SCREEN_COUNT);
        if (setting.length < 1) {
            return result;
        }
        int offset = 0;
        final int count = Math.min(setting[offset++], result.items.length);
        int i = 0;
        for (; i < count && offset + 10 <= setting.length; i++) {
            result.items[i].enabledFlag = (0 != (0x80 & setting[offset]));
            // Bit 0x80 of the first byte is split off as the enabled flag, and the low seven bits
            // become channelByteA.
            result.items[i].channelByteA = (byte) (setting[offset++] & 0x7f);
            result.items[i].channelByteB = setting[offset++];
            for (int j = 0; j < 8; j++) {
                result.items[i].channelData[j] = setting[offset++];
            }
        }
        result.count = (byte) i;
        return result;
    }

    public static long milesToKmRounded(final long mile) {
        final long result
                = (1609344 * mile + 500000) / 1000000;
        return result;
    }

    /**
     * Works like parseScreenSetting with nine-byte records: a flag/index byte, configByteB,
     * configByteC and six data bytes. result.mode is set to the number of records actually read.
     * The count byte is capped at lapScreens.length, and a trailing partial record is ignored.
     */
    public static LapScreenSetting parseLapScreenSetting(final byte[] setting) {
        final LapScreenSetting result = new LapScreenSetting();
        if (setting.length < 1) {
            return result;
        }
        int offset = 0;
        final int count = Math.min(setting[offset++], result.lapScreens.length);
        int i = 0;
        for (; i < count && offset + 9 <= setting.length; i++) {
            result.lapScreens[i].enabled = (0 != (0x80 & setting[offset]));
            result.lapScreens[i].configByteA = (byte) (setting[offset++] & 0x7f);
            result.lapScreens[i].configByteB = setting[offset++];
            result.lapScreens[i].configByteC = setting[offset++];
            // The wire value 9 is stored as 3, the inverse of the mapping in
            // encodeLapScreenSetting.
            if (result.lapScreens[i].configByteC == 9) {
                result.lapScreens[i].configByteC = 3;
            }
            for (int j = 0; j < 6; j++) {
                result.lapScreens[i].configData[j] = setting[offset++];
            }
        }
        result.mode = (byte) i;
        return result;
    }

    /**
     * An empty array returns a fresh SensorBlock unchanged.
     */
    public static SensorBlock parseSensorData(final byte[] sensorData) {
        final SensorBlock result = new SensorBlock();
        return readSensorDataAt(result, sensorData, 0);
    }

    static ExternalDisplaySetting parseExternalDisplaySetting(final byte[] setting) {
        final ExternalDisplaySetting result = new ExternalDisplaySetting();
        // With fewer than four bytes, the two header words cannot be read, so every field keeps
        // its default.
        if (setting.length < 4) {
            return result;
        }
        int offset = 0;
        final int displayFlag
                = ((setting[offset++] & 0xff) << 0) + ((setting[offset++] & 0xff) << 8);
        final int timeDateFlag
                = ((setting[offset++] & 0xff) << 0) + ((setting[offset++] & 0xff) << 8);
        final boolean hasValue01
                = (0 != (displayFlag & 0x0001));
        final boolean hasValue02
                = (0 != (displayFlag & 0x0002));
        final boolean hasValue04
                = (0 != (displayFlag & 0x0004));
        final boolean hasValue08
                = (0 != (displayFlag & 0x0008));
        final boolean hasValue10
                = (0 != (displayFlag & 0x0010));
        final boolean hasValue20
                = (0 != (displayFlag & 0x0020));
        final boolean adjustTimeDate
                = (0 != (timeDateFlag & 0x0001));
        // The same selectors as in encodeExternalDisplaySetting: options bits 6-7 pick the
        // countdown kind and bits 8-9 the auto-lap kind, while bit 0x0001 picks the Imperial or
        // Metric field.
        final int timeInfo
                = (timeDateFlag >> 6) & 0x0003;
        final int dateInfo
                = (timeDateFlag >> 8) & 0x0003;
        // Both words are kept as short, so a header with bit 15 set reads back as a negative
        // value.
        result.features = (short) displayFlag;
        result.options = (short) timeDateFlag;
        if (hasValue01 && offset + 1 <= setting.length) {
            result.value01 = (short) (setting[offset++] & 0xff);
        }
        if (hasValue02 && offset + 2 <= setting.length) {
            result.value02First = (short) (setting[offset++] & 0xff);
            result.value02Second = (short) (setting[offset++] & 0xff);
        }
        if (hasValue04 && offset + 2 <= setting.length) {
            result.value04First = (short) (setting[offset++] & 0xff);
            result.value04Second = (short) (setting[offset++] & 0xff);
        }
        if (hasValue08 && offset + 2 <= setting.length) {
            result.value08First = (short) (setting[offset++] & 0xff);
            result.value08Second = (short) (setting[offset++] & 0xff);
        }
        // The four bytes are checked for fit before the selector is tested. With selector 0 they
        // are neither read nor skipped, so offset stays put.
        if (hasValue10 && offset + 4 <= setting.length) {
            if (timeInfo == 1) {
                final int time
                        = ((setting[offset++] & 0xff) << 0)
                        + ((setting[offset++] & 0xff) << 8)
                        + ((setting[offset++] & 0xff) << 16)
                        + ((setting[offset++] & 0xff) << 24);

                if (adjustTimeDate) {
                    result.countdownDistanceImperial = time;
                } else {
                    result.countdownDistanceMetric = time;
                }
            } else if (timeInfo == 2) {
                final int time
                        = ((setting[offset++] & 0xff) << 0)
                        + ((setting[offset++] & 0xff) << 8)
                        + ((setting[offset++] & 0xff) << 16)
                        + ((setting[offset++] & 0xff) << 24);
                result.countdownTime = time;
            } else if (timeInfo == 3) {
                final int time
                        = ((setting[offset++] & 0xff) << 0)
                        + ((setting[offset++] & 0xff) << 8)
                        + ((setting[offset++] & 0xff) << 16)
                        + ((setting[offset++] & 0xff) << 24);
                if (adjustTimeDate) {
                    result.countdownAltitudeImperial = time;
                } else {
                    result.countdownAltitudeMetric = time;
                }
            }
        }
        if (hasValue20 && offset + 4 <= setting.length) {
            if (dateInfo == 1) {
                final int date
                        = ((setting[offset++] & 0xff) << 0)
                        + ((setting[offset++] & 0xff) << 8)
                        + ((setting[offset++] & 0xff) << 16)
                        + ((setting[offset++] & 0xff) << 24);
                if (adjustTimeDate) {
                    result.autoLapDistanceImperial = date;
                } else {
                    result.autoLapDistanceMetric = date;
                }
            } else if (dateInfo == 2) {
                final int date
                        = ((setting[offset++] & 0xff) << 0)
                        + ((setting[offset++] & 0xff) << 8)
                        + ((setting[offset++] & 0xff) << 16)
                        + ((setting[offset++] & 0xff) << 24);
                result.autoLapTime = date;
            }
        }
        return result;
    }

    /**
     * Reads the status, flag and mode bytes unconditionally, so the response must have at least
     * three bytes. The status byte also selects the body. For ops 0/9 and 2/3/8, only the first
     * body byte is checked against the length, so a body cut short after that throws. op 0 needs
     * 17 body bytes, op 9 needs 6, op 2 needs 13, op 3 needs 7 and op 8 needs 4.
     */
    static CDTSResponse parseResponse(final byte[] response) {
        final CDTSResponse result = new CDTSResponse();
        int offset = 0;
        final byte op = result.statusCode = response[offset++];
        result.responseFlags = response[offset++];
        result.responseMode = response[offset++];
        if ((op == 0
                || op == 9)) {
            if (offset >= response.length) {
                return result;
            }
            for (int i = 0; i < 6; i++) {
                result.reservedHeader[i] = response[offset++];
            }
            if (op == 0) {
                result.value1
                        = ((response[offset++] & 0xff) << 0)
                        + ((response[offset++] & 0xff) << 8)
                        + ((response[offset++] & 0xff) << 16)
                        + ((response[offset++] & 0xff) << 24);
                result.value2
                        = ((response[offset++] & 0xff) << 0)
                        + ((response[offset++] & 0xff) << 8)
                        + ((response[offset++] & 0xff) << 16)
                        + ((response[offset++] & 0xff) << 24);
                result.value3
                        = (short) (((response[offset++] & 0xff) << 0)
                        + ((response[offset++] & 0xff) << 8));
                result.flag1 = response[offset++];
            }
        }
        if ((op == 2
                || op == 3)
                || op == 8) {
            if (offset >= response.length) {
                return result;
            }
            // 32-bit little-endian value shared by ops 2, 3 and 8; only op 2 and op 3 have more
            // fields after it.
            result.value4
                    = ((response[offset++] & 0xff) << 0)
                    + ((response[offset++] & 0xff) << 8)
                    + ((response[offset++] & 0xff) << 16)
                    + ((response[offset++] & 0xff) << 24);
            if (op == 2) {
                result.flag2 = response[offset++];
                result.value5
                        = ((response[offset++] & 0xff) << 0)
                        + ((response[offset++] & 0xff) << 8)
                        + ((response[offset++] & 0xff) << 16)
                        + ((response[offset++] & 0xff) << 24);
                result.shortValue1
                        = (short) (((response[offset++] & 0xff) << 0)
                        + ((response[offset++] & 0xff) << 8));
                result.shortValue2
                        = (short) (((response[offset++] & 0xff) << 0)
                        + ((response[offset++] & 0xff) << 8));
            } else if (op == 3) {
                result.shortValue3
                        = (short) (((response[offset++] & 0xff) << 0)
                        + ((response[offset++] & 0xff) << 8));
                result.flag3
                        = response[offset++];
            }
        }
        // Op 10 reads 17 bytes. trailerBytes and extraBytes hold 6 and 11 entries.
        if ((op == 10)
                && offset < response.length) {
            for (int i = 0; i < 6; i++) {
                result.trailerBytes[i] = response[offset++];
            }
            for (int i = 0; i < 11; i++) {
                result.extraBytes[i] = response[offset++];
            }
        }
        return result;
    }

    /**
     * Reads a two-byte little-endian status, a number byte and a data-type byte, then a body
     * chosen by the data type. Type 0 has 8 + 8 bytes, 1 has a 24-bit distance, a 24-bit time and
     * a 32-bit average speed, 2 has a 24-bit max speed, 3 has one short, 4 has two shorts, 5 has
     * 16 bytes, and 6 and 7 have one 32-bit value each. Any other type has just the header.
     * Nothing is bounds-checked, so type 1 needs 4 + 10 = 14 bytes.
     */
    static CDTSTripInformation parseTripInformation(final byte[] setting) {
        final CDTSTripInformation result = new CDTSTripInformation();
        int offset = 0;
        final int total
                = ((setting[offset++] & 0xff) << 0)
                + ((setting[offset++] & 0xff) << 8);
        final byte number
                = setting[offset++];
        final byte dataType
                = setting[offset++];
        // The 16-bit total is stored as short, so values of 0x8000 and above become negative.
        result.tripStatus = (short) total;
        result.tripFlag1 = number;
        result.tripFlag2 = dataType;
        if (dataType == 0) {
            for (int i = 0; i < 8; i++) {
                result.tripHeader[i] = setting[offset++];
            }
            for (int i = 0; i < 8; i++) {
                result.tripData[i] = setting[offset++];
            }
        } else if (dataType == 1) {
            // Three little-endian bytes: 10 27 00 gives 10000.
            result.distance
                    = ((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8)
                    + ((setting[offset++] & 0xff) << 16);
            result.time
                    = ((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8)
                    + ((setting[offset++] & 0xff) << 16);
            result.averageSpeed
                    = ((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8)
                    + ((setting[offset++] & 0xff) << 16)
                    + ((setting[offset++] & 0xff) << 24);
        } else if (dataType == 2) {
            result.maxSpeed
                    = ((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8)
                    + ((setting[offset++] & 0xff) << 16);
        } else if (dataType == 3) {
            result.shortValue1 = (short) (((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8));
        } else if (dataType == 4) {
            result.shortValue2 = (short) (((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8));
            result.shortValue3 = (short) (((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8));
        } else if (dataType == 5) {
            for (int i = 0; i < 16; i++) {
                result.tripExtra[i] = setting[offset++];
            }
        } else if (dataType == 6) {
            result.calories
                    = ((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8)
                    + ((setting[offset++] & 0xff) << 16)
                    + ((setting[offset++] & 0xff) << 24);
        } else if (dataType == 7) {
            result.ascent
                    = ((setting[offset++] & 0xff) << 0)
                    + ((setting[offset++] & 0xff) << 8)
                    + ((setting[offset++] & 0xff) << 16)
                    + ((setting[offset++] & 0xff) << 24);
        }
        return result;
    }
}
