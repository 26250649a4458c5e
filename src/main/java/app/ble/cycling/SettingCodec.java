/*
 * Converts between the byte payloads exchanged with a cycling device and the app's
 * computer-setting, sensor, trip and screen objects, using static decode and encode methods. Each
 * layout starts with a flag word, a flag byte or a count that decides which optional blocks
 * follow, and multi-byte numbers are stored low byte first. Decoders move an index forward and
 * check the remaining length before reading. The computer-setting and screen decoders return
 * whatever was filled in when data runs short, while the sensor and trip decoders return null. The
 * computer-setting encoder also reads the phone's clock, 12/24-hour setting, daylight saving state
 * and date order through the given Context, and sensor settings blocks pass through the shared
 * nibble helpers in both directions.
 */
package app.ble.cycling;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import app.sensor.SensorBlock;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Sensor;
import com.fenmeno.cycling.type.TripCC;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public abstract class SettingCodec {
    /**
     * Zero, used as the "bit not set" value in every flag test below.
     */
    public final static int NONE = 0;

    static {
        // Kilometres per mile; constructed but not kept
        new BigDecimal("1.609344");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static ComputerSetting decodeComputerSetting(byte[] value, DeviceModel model) {
        // Fills a new ComputerSetting by walking the payload in a fixed block order, where each
        // block is present only if its apiFlags bit is set. When the data is too short for a
        // block, the result keeps the fields read so far and the rest stay at their defaults.
        int index = 0;
        ComputerSetting result = new ComputerSetting();

        // Fewer than 2 bytes means there is no flag word, so an empty setting is returned.
        if (value.length < 2) {
            return result;
        }

        // Layout when every flag is set:
        // [0~1] api flag
        // [2] mode
        // [3~5] date
        // [6~8] time
        // [9] option 0
        // [10] option 1
        // [11~16] distance km
        // [17~22] distance mile
        // [23~26] trip
        // [27~28] height
        // [29] weight
        // [30] option 2
        // [31~32] target
        result.apiFlags = (0xFF & value[index++]) + ((0xFF & value[index++]) << 8);
        // The flag word alone is accepted. The mode byte is then left at its default.
        if (value.length < 3) {
            return result;
        }
        result.mode = value[index++];

        // The presence bits are tested on the 16-bit little-endian flag word. For example, bytes
        // 0x40 0x01 give 0x0140, which sets hasDate (0x40) and hasOption0 (0x100) and nothing
        // else.
        boolean hasDate = (result.apiFlags & 0x40) != NONE;
        boolean hasTime = (result.apiFlags & 0x80) != NONE;
        boolean hasOption0 = (result.apiFlags & 0x100) != NONE;
        boolean hasOption1 = (result.apiFlags & 0x200) != NONE;
        boolean hasOption2 = (result.apiFlags & 0x400) != NONE;
        boolean hasKilometer = (result.apiFlags & 0x800) != NONE;
        boolean hasMile = (result.apiFlags & 0x1000) != NONE;
        // Trip data needs two conditions: the 0x0008 flag bit and mode bit 0x08.
        boolean hasTrip = ((result.apiFlags & 0x0008) != NONE) && ((result.mode & 0x08) != NONE);
        boolean hasHeight = (result.apiFlags & 0x2000) != NONE;
        boolean hasWeight = (result.apiFlags & 0x4000) != NONE;
        boolean hasTarget = (result.apiFlags & 0x8000) != NONE;

        // Single-byte fields keep Java's signed byte, so values of 0x80 and above read as negative
        // numbers.
        if (hasDate) {
            if (value.length < index + 3) {
                return result;
            }
            result.year = value[index++];
            result.month = value[index++];
            result.day = value[index++];
        }

        if (hasTime) {
            if (value.length < index + 3) {
                return result;
            }
            result.hour = value[index++];
            result.minute = value[index++];
            result.second = value[index++];
        }

        if (hasOption0) {
            if (value.length < index + 1) {
                return result;
            }
            result.option0 = value[index++];
        }

        if (hasOption1) {
            if (value.length < index + 1) {
                return result;
            }
            result.option1 = value[index++];
        }

        // The odometer values are 48-bit unsigned integers built from six bytes, lowest first. The
        // long casts keep the shifts by 32 and 40 from wrapping around as int shifts would.
        if (hasKilometer) {
            if (value.length < index + 6) {
                return result;
            }
            result.kilometer = (long) (0xFF & value[index++]) + ((long) (0xFF & value[index++]) << 8) + ((long) (0xFF & value[index++]) << 16) + ((long) (0xFF & value[index++]) << 24) + ((long) (0xFF & value[index++]) << 32) + ((long) (0xFF & value[index++]) << 40);
            String.format("----------> read km %02x%02x%02x%02x%02x%02x", 0xFF & value[index - 1], 0xFF & value[index - 2], 0xFF & value[index - 3], 0xFF & value[index - 4], 0xFF & value[index - 5], 0xFF & value[index - 6]);
        }

        if (hasMile) {
            if (value.length < index + 6) {
                return result;
            }
            result.mile = (long) (0xFF & value[index++]) + ((long) (0xFF & value[index++]) << 8) + ((long) (0xFF & value[index++]) << 16) + ((long) (0xFF & value[index++]) << 24) + ((long) (0xFF & value[index++]) << 32) + ((long) (0xFF & value[index++]) << 40);
            String.format("----------> read mile %02x%02x%02x%02x%02x%02x", 0xFF & value[index - 1], 0xFF & value[index - 2], 0xFF & value[index - 3], 0xFF & value[index - 4], 0xFF & value[index - 5], 0xFF & value[index - 6]);
        }

        // Derive one distance unit from the other, depending on the model
        if (model == DeviceModel.RD500B_PA500B) {
            // For this model the mile value read from the payload is replaced by one computed from
            // kilometres with truncation. For example, kilometer 1609 gives 16090000 / 16090 =
            // 1000. This runs even when no kilometre block was present, and then it yields 0.
            result.mile = result.kilometer * 10000 / 16090;
        } else if (model == DeviceModel.PA400B) {
            // Adding 804672, half of 1609344, before dividing rounds to the nearest whole number.
            // For example, kilometer 161 gives 161804672 / 1609344 = 100.
            result.mile = (result.kilometer * 1000000 + 804672) / 1609344;
        } else if (model == DeviceModel.SC100B) {
            // Mode bit 0x01 is the flag the encoder also uses to swap the two distance fields.
            final boolean useDayInMile = (result.mode & 0x01) != NONE;
            if (useDayInMile) {
                // Rounds to the nearest whole kilometre. For example, mile 100 gives (160934400 +
                // 500000) / 1000000 = 161.
                result.kilometer = (result.mile * 1609344 + 500_000) / 1000_000;
            }
        }

        // Trip, height, weight, option 2 and target come after the distances, the same order
        // encodeComputerSetting writes them in.
        if (hasTrip) {
            if (value.length < index + 4) {
                return result;
            }
            result.trip0 = value[index++];
            result.trip1 = value[index++];
            result.trip2 = value[index++];
            result.trip3 = value[index++];
        }

        if (hasHeight) {
            if (value.length < index + 2) {
                return result;
            }
            // Height and target are unsigned 16-bit values, low byte first, so they fall in the
            // range 0 to 65535.
            result.height = (value[index++] & 0xFF) + ((value[index++] & 0xFF) << 8);
        }

        if (hasWeight) {
            if (value.length < index + 1) {
                return result;
            }
            result.weight = value[index++];
        }

        if (hasOption2) {
            if (value.length < index + 1) {
                return result;
            }
            result.option2 = value[index++];
        }

        if (hasTarget) {
            if (value.length < index + 2) {
                return result;
            }
            result.target = (value[index++] & 0xFF) + ((value[index++] & 0xFF) << 8);
        }

        return result;
    }

    /**
     * Builds the payload in two passes. The first sums the sizes of the blocks chosen by apiFlags,
     * and the second writes them in the same order decodeComputerSetting reads them. Date, time
     * and mode bits come from the phone at call time, not from the setting, and the setting's own
     * date and time are used only when parsing the formatted clock fails. With writeKilometer set,
     * the distance fields are recomputed from setting.kilometer before they are written.
     */
    public static byte[] encodeComputerSetting(Context context, ComputerSetting setting, boolean writeKilometer) {
        final boolean hasDate = (setting.apiFlags & 0x40) != NONE;
        final boolean hasTime = (setting.apiFlags & 0x80) != NONE;
        final boolean hasOption0 = (setting.apiFlags & 0x100) != NONE;
        final boolean hasOption1 = (setting.apiFlags & 0x200) != NONE;
        final boolean hasOption2 = (setting.apiFlags & 0x400) != NONE;
        final boolean hasKilometer = (setting.apiFlags & 0x800) != NONE;
        final boolean hasMile = (setting.apiFlags & 0x1000) != NONE;
        final boolean hasTrip = (setting.apiFlags & 0x0008) != NONE;
        final boolean hasDateOrder = (setting.apiFlags & 0x10) != NONE;
        final boolean hasHeight = (setting.apiFlags & 0x2000) != NONE;
        final boolean hasWeight = (setting.apiFlags & 0x4000) != NONE;
        final boolean hasTarget = (setting.apiFlags & 0x8000) != NONE;
        // Write position into the buffer. After the last block it should equal length.
        int index = 0;

        // Three bytes for the flag word plus the mode byte are always present.
        int length = 3;

        if (hasDate) {
            // year + month + day
            length += 3;
        }

        if (hasTime) {
            // hour + minute + second
            length += 3;
        }

        if (hasOption0) {
            length += 1;
        }

        if (hasOption1) {
            length += 1;
        }

        if (hasOption2) {
            length += 1;
        }

        if (hasKilometer) {
            length += 6;
        }

        if (hasMile) {
            length += 6;
        }


        if (hasTrip) {
            length += 4;
        }

        if (hasHeight) {
            length += 2;
        }

        if (hasWeight) {
            length += 1;
        }

        if (hasTarget) {
            length += 2;
        }

        // The array size must match the blocks written below exactly. A flag counted here but not
        // written, or the other way round, would leave trailing zeros or overrun the array.
        byte[] value = new byte[length];

        // Flag word, low byte first.
        value[index++] = (byte) (setting.apiFlags & 0xFF);
        value[index++] = (byte) ((setting.apiFlags >> 8) & 0xFF);

        //////////////////////////////////////////////////////////////////////////////

        value[index++] = setting.mode;
        // 更改12小時制設置
        final boolean use12Hour = "12".equals(Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24));
        // Bit 0x02 of the mode byte is forced to match the phone's 12/24-hour setting. If the
        // setting is null or anything other than "12", the bit is cleared.
        if (use12Hour) {
            value[index - 1] |= 0x02;
        } else {
            value[index - 1] &= (0xFF - 0x02);
        }
        // Bit 0x04 is set only when the default time zone uses daylight saving and the current
        // moment falls inside it.
        TimeZone timeZone = TimeZone.getDefault();
        boolean observesDaylightTime = timeZone.useDaylightTime();
        boolean isInDaylightTime = timeZone.inDaylightTime(new Date());
        // Both conditions are needed, so a zone without daylight saving always clears the bit.
        if (observesDaylightTime && isInDaylightTime) {
            value[index - 1] |= 0x04;
        } else {
            value[index - 1] &= (0xFF - 0x04);
        }

        // 月日年：01
        // 年月日：00
        // 日月年：10
        if (hasDateOrder) {
            // Bits 0x30 carry the date order as a two-bit value shifted left by 4. For example,
            // day-month-year gives 0x02 << 4 = 0x20.
            int dateOrderX = 0;
            // Clears the old order bits first, so the OR below never mixes the setting's old value
            // with the new one.
            value[index - 1] &= (0xFF - 0x30);
            // Only the first three characters are compared. Any order not matched below stays at
            // 0x00, the year-month-day code.
            char[] dateFormat = DateFormat.getDateFormatOrder(context);
            if (dateFormat[0] == 'y' && dateFormat[1] == 'M' && dateFormat[2] == 'd') {
                // 年月日
                dateOrderX = 0x00;
            } else if (dateFormat[0] == 'M' && dateFormat[1] == 'd' && dateFormat[2] == 'y') {
                // 月日年
                dateOrderX = 0x01;
            } else if (dateFormat[0] == 'd' && dateFormat[1] == 'M' && dateFormat[2] == 'y') {
                // 日月年
                dateOrderX = 0x02;
            }

            value[index - 1] |= (dateOrderX << 4);
        }

        // The clock is read once so that the date and time blocks describe the same instant.
        long currentTime = (hasDate || hasTime) ? System.currentTimeMillis() : 0;
        if (hasDate) {
            MessageFormat messageFormat = new MessageFormat("{0}:{1}:{2}");
            try {
                // The formatted date is split on colons into three strings.
                Object[] objectArray = messageFormat.parse(DateFormat.format("yyyy:MM:dd", currentTime).toString());
                // 年要減掉2000，例如：2022 => 22, 2018 => 18
                int year = Math.max(Integer.parseInt((String) objectArray[0]), 2000);
                // Years before 2000 are clamped to 2000 first, so they are sent as 0.
                value[index++] = (byte) (year - 2000);
                value[index++] = Byte.parseByte((String) objectArray[1]);
                value[index++] = Byte.parseByte((String) objectArray[2]);
            } catch (ParseException parseException) {
                value[index++] = setting.year;
                value[index++] = setting.month;
                value[index++] = setting.day;
            }
        }

        if (hasTime) {
            // TIME
            MessageFormat messageFormat = new MessageFormat("{0}:{1}:{2}");
            try {
                Object[] objectArray = messageFormat.parse(DateFormat.format("kk:mm:ss", currentTime).toString());
                // Copies hour, minute and second in that order from the three parsed strings.
                for (int j = 0; j < 3; j++) {
                    value[index++] = Byte.parseByte((String) objectArray[j]);
                }
            } catch (ParseException parseException) {
                value[index++] = setting.hour;
                value[index++] = setting.minute;
                value[index++] = setting.second;
            }
        }

        if (hasOption0) {
            value[index++] = setting.option0;
        }

        if (hasOption1) {
            value[index++] = setting.option1;
        }

        /////////////////////////////////////////////////////////////

        long newKilometer = setting.kilometer;
        // When writeKilometer is false, both distances are sent exactly as stored.
        long newMile = setting.mile;
        if (writeKilometer) {
            // Converts with truncation. For example, kilometer 16090 gives a mile value of 10000.
            newMile = newKilometer * 10000 / 16090;

            final boolean useDayInMile = (setting.mode & 0x01) != NONE;
            if (useDayInMile) {
                // The converted value, rounded to hundreds, goes into the kilometre field
                newKilometer = (newKilometer * 10000 / 16090 + 50) / 100 * 100;
                // In this mode the fields swap roles. For example, kilometer 16200 gives 162000000
                // / 16090 = 10068, then (10068 + 50) / 100 * 100 = 10100 in the kilometre field,
                // and the original 16200 goes into the mile field.
                newMile = setting.kilometer;
            }
        }
        // Each distance is written as 6 bytes, low byte first. Bits above 48 are dropped.
        if (hasKilometer) {
            // 公里量測
            value[index++] = (byte) (newKilometer & 0xFF);
            value[index++] = (byte) (newKilometer >> 8 & 0xFF);
            value[index++] = (byte) (newKilometer >> 16 & 0xFF);
            value[index++] = (byte) (newKilometer >> 24 & 0xFF);
            value[index++] = (byte) (newKilometer >> 32 & 0xFF);
            value[index++] = (byte) (newKilometer >> 40 & 0xFF);

            String.format("----------> write %s %d 0x%02x%02x%02x%02x%02x%02x", (setting.mode & 0x01) != 0 ? "mile" : "km", newKilometer, 0xFF & value[index - 1], 0xFF & value[index - 2], 0xFF & value[index - 3], 0xFF & value[index - 4], 0xFF & value[index - 5], 0xFF & value[index - 6]);
        }

        if (hasMile) {
            // 英里量測
            value[index++] = (byte) (newMile & 0xFF);
            value[index++] = (byte) (newMile >> 8 & 0xFF);
            value[index++] = (byte) (newMile >> 16 & 0xFF);
            value[index++] = (byte) (newMile >> 24 & 0xFF);
            value[index++] = (byte) (newMile >> 32 & 0xFF);
            value[index++] = (byte) (newMile >> 40 & 0xFF);
        }

        if (hasTrip) {
            value[index++] = setting.trip0;
            value[index++] = setting.trip1;
            value[index++] = setting.trip2;
            value[index++] = setting.trip3;
        }

        if (hasHeight) {
            value[index++] = (byte) (setting.height & 0xff);
            value[index++] = (byte) ((setting.height >> 8) & 0xff);
        }

        if (hasWeight) {
            value[index++] = setting.weight;
        }

        if (hasOption2) {
            value[index++] = setting.option2;
        }

        if (hasTarget) {
            value[index++] = (byte) (setting.target & 0xFF);
            value[index++] = (byte) ((setting.target >> 8) & 0xFF);
        }
        //////////////////////////////////////////////////////////////////////////////

        return value;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    public static byte[] encodeSensor(Sensor sensor) {
        // Sensor type bits decide the layout: 0x01 channel, 0x04 interval, 0x10 battery status and
        // 0x20 settings block.
        final boolean hasChannel = (sensor.type & 0x01) != NONE;
        final boolean hasInterval = (sensor.type & 0x04) != NONE;
        final boolean hasBattery = (sensor.type & 0x10) != NONE;
        final boolean hasSettings = (sensor.type & 0x20) != NONE;
        // An interval value of 1 also adds the two-byte field that the channel flag adds.
        final boolean hasTwoInterval = hasInterval && sensor.interval == 0x01;
        // address (6) + type (1) + reserved (1)
        int length = 8;

        // Lengths add up as follows: the 8-byte header, 1 byte for the interval, 2 bytes for the
        // battery word, 1 byte for the status, then the 4 identity bytes. With settings, 8 more
        // bytes are reserved for writeNibbleFields, which gives 12 in total.
        if (hasInterval) {
            length += 1;
        }

        if (hasChannel || hasTwoInterval) {
            length += 2;
        }

        if (hasBattery) {
            length += 1;
        }

        if (hasSettings) {
            length += 12;
        } else {
            length += 4;
        }

        // The array starts zeroed, so reserved and unwritten bytes go out as 0x00.
        byte[] value = new byte[length];
        int index = 0;

        // Address bytes are stored in reverse order
        MessageFormat messageFormat = new MessageFormat("{5}:{4}:{3}:{2}:{1}:{0}");
        // sensor.name must be six colon-separated two-character hex pairs. The reversed
        // placeholders put the last pair in objectArray[0], so the address is written last pair
        // first.
        try {
            // A name that does not match the pattern throws ParseException and is replaced by six
            // zero bytes.
            Object[] objectArray = messageFormat.parse(sensor.name);
            for (Object object : objectArray) {
                String name = (String) object;
                byte[] nameBytes = new byte[2];
                for (int i = 0; i < 2; i++) {
                    char c = name.charAt(i);
                    // Only digits and uppercase A–F are converted; 'A' - 55 gives 10. Any other
                    // character leaves that nibble at 0, so "1A" becomes 0x1A but "1a" becomes
                    // 0x10.
                    if (c >= '0' && c <= '9') {
                        nameBytes[i] = (byte) (c - 48);
                    } else if (c >= 'A' && c <= 'F') {
                        nameBytes[i] = (byte) (c - 55);
                    }
                }
                // High nibble from the first character, low nibble from the second.
                value[index++] = (byte) ((nameBytes[0] << 4) | nameBytes[1]);
            }
        } catch (ParseException e) {
            for (int j = 0; j < 6; j++) {
                value[index++] = 0x00;
            }
        }

        // The type byte, followed by one byte that is always zero.
        value[index++] = (byte) sensor.type;
        // Keeps the header at 8 bytes, the same length that decodeSensor checks for.
        value[index++] = 0x00;
        if (hasInterval) {
            value[index++] = (byte) sensor.interval;
        }
        if (hasChannel || hasTwoInterval) {
            value[index++] = (byte) (sensor.battery & 0xFF);
            value[index++] = (byte) ((sensor.battery >> 8) & 0xFF);
        }
        if (hasBattery) {

            value[index++] = (byte) sensor.status;
        }

        // The four identity bytes are always written, whatever the flags are.
        value[index++] = sensor.identity.quadByteA;
        value[index++] = sensor.identity.quadByteB;
        value[index++] = sensor.identity.quadByteC;
        value[index++] = sensor.identity.quadByteD;

        // The nibble block starts right after the identity bytes.
        if (hasSettings) {
            writeNibbleFields(index, sensor.settings, value);
        }

        return value;
    }

    /**
     * Returns null when the payload is too short for the header or for any block its type byte
     * announces, or when the first byte is 0xFF. Otherwise it reads the same blocks, in the same
     * order, that encodeSensor writes.
     */
    public static Sensor decodeSensor(byte[] value) {
        // A leading 0xFF marks an empty sensor slot.
        if (value.length < 8 || value[0] == (byte) 0xFF) {
            return null;
        }

        Sensor sensor = new Sensor();

        // Address bytes are stored in reverse order
        String name = String.format("%02X:%02X:%02X:%02X:%02X:%02X", value[6], value[5], value[4], value[3], value[2], value[1]);
        // Prints the address from bytes 6 down to 1 as uppercase hex pairs, the same format
        // encodeSensor parses.
        sensor.name = name;

        // The type is read from byte 7, and optional fields start at byte 8.
        int index = 7;
        int type = (0xFF & value[index++]);
        sensor.type = type;
        // 1   Channel
        // 4   Interval
        // 16  Battery
        // 32  Settings

        final boolean hasChannel = (type & 0x01) != NONE;
        final boolean hasInterval = (type & 0x04) != NONE;
        final boolean hasBattery = (type & 0x10) != NONE;
        final boolean hasSettings = (type & 0x20) != NONE;

        if (hasInterval) {
            if ((value.length < index + 1)) {
                return null;
            }
        }

        // The interval is assigned inside the expression. Because of short-circuit evaluation, it
        // is read and the index advanced only when hasInterval is true, and the length check above
        // guarantees that byte exists.
        final boolean hasTwoInterval = hasInterval && (sensor.interval = 0xFF & value[index++]) == 1;

        if (hasChannel || hasTwoInterval) {
            if ((value.length < index + 2)) {
                return null;
            }

            // Unsigned 16-bit value, low byte first. For example, bytes 0x10 0x27 give 10000.
            final int battery_ = (0xFF & value[index++]) + ((0xFF & value[index++]) << 8);
            sensor.battery = battery_;
        }

        if (hasBattery) {
            if ((value.length < index + 1)) {
                return null;
            }

            final int status_ = (0xFF & value[index++]);
            sensor.status = status_;
        }

        // The four identity bytes are required. Without them the whole sensor is rejected.
        if (value.length < index + 4) {
            return null;
        }

        sensor.identity.quadByteA = value[index++];
        sensor.identity.quadByteB = value[index++];
        sensor.identity.quadByteC = value[index++];
        sensor.identity.quadByteD = value[index++];

        // readNibbleFields stops silently if the data is short, so the sensor is still returned
        // with a partial settings block.
        if (hasSettings) {
            readNibbleFields(index, sensor.settings, value);
        }


        return sensor;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // TripCC
    public static TripCC decodeTripCC(byte[] value) {
        // 0xFF in the second byte marks an empty record
        if (value.length < 2 || value[1] == (byte) 0xFF) {
            // Returns null for a short or empty record. Otherwise it checks the full length once
            // against the flags and then reads without further checks.
            return null;
        }

        boolean useAltitude = false;
        boolean useHeartRate = false;
        boolean usePace = false;
        boolean useCalorie = false;

        TripCC tripCC = new TripCC();
        // The flag byte is a signed Java byte here. Only its low bits are tested, and the masked
        // value is stored in tripCC.flags.
        int flag = value[0];
        // Fields start after the flag byte and the marker byte
        int index = 2;

        // Bit 0x01 is not tested here.
        useAltitude = (flag & 0x02) != NONE;
        useHeartRate = (flag & 0x04) != NONE;
        usePace = (flag & 0x08) != NONE;
        useCalorie = (flag & 0x10) != NONE;
        final boolean useBattery = (flag & 0x20) != NONE;

        // The 13 fixed bytes are 3 option bytes, two 24-bit counters and two 16-bit counters. For
        // example, flag 0x06 (altitude and heart rate) needs 2 + 13 + 1 + 3 = 19 bytes.
        int required = index + 13;
        if (useAltitude) {
            required += 1;
        }
        if (useHeartRate) {
            required += 3;
        }
        if (usePace) {
            required += 2;
        }
        if (useCalorie) {
            required += 2;
        }
        if (useBattery) {
            required += 4;
        }
        // Because the length is checked once in advance, the reads below cannot run past the end
        // of the array.
        if (value.length < required) {
            return null;
        }

        // Field order is: altitude, heart rate, options, counters, pace, calorie, battery.
        tripCC.flags = 0xff & flag;
        if (useAltitude) {
            tripCC.altitude = 0xff & value[index++];
        }
        if (useHeartRate) {
            tripCC.heartRate0 = value[index++];
            tripCC.heartRate1 = value[index++];
            tripCC.heartRate2 = value[index++];
        }

        tripCC.option0 = value[index++];
        tripCC.option1 = value[index++];
        tripCC.option2 = value[index++];

        // Counters are unsigned and little-endian. The first two are 24-bit, so bytes 0x01 0x00
        // 0x01 give 65537.
        tripCC.counter0 = ((0xFF & value[index++])) + ((0xFF & value[index++]) << 8) + ((0xFF & value[index++]) << 16);
        tripCC.counter1 = ((0xFF & value[index++])) + ((0xFF & value[index++]) << 8) + ((0xFF & value[index++]) << 16);
        tripCC.counter2 = ((0xFF & value[index++])) + ((0xFF & value[index++]) << 8);
        tripCC.counter3 = ((0xFF & value[index++])) + ((0xFF & value[index++]) << 8);
        if (usePace) {
            tripCC.pace0 = 0xFF & value[index++];
            tripCC.pace1 = 0xFF & value[index++];
        }
        if (useCalorie) {
            tripCC.calorie0 = 0xFF & value[index++];
            tripCC.calorie1 = 0xFF & value[index++];
        }

        if (useBattery) {
            // Two unsigned 16-bit battery values, low byte first.
            tripCC.battery0 = ((0xFF & value[index++])) + ((0xFF & value[index++]) << 8);
            tripCC.battery1 = ((0xFF & value[index++])) + ((0xFF & value[index++]) << 8);
        }

        return tripCC;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Screen Setting
    ///////////////////////////////////////////////////////////////////////////////////////

    public static LapScreenSetting decodeLapScreen(byte[] value) {
        // The first byte is the number of lap screens that follow, and each screen takes 9 bytes.
        LapScreenSetting setting = new LapScreenSetting();
        int index = 0;

        // An empty payload returns the default setting.
        if (value.length < 1) {
            return setting;
        }

        // The mode byte is signed, so a value of 0x80 or above is negative and no screens are
        // read.
        setting.mode = value[index++];

        for (int i = 0; i < setting.mode; i++) {
            // Stops at the capacity of lapScreens or when fewer than 9 bytes remain, and lowers
            // mode to the number of screens actually read. This keeps encodeLapScreen consistent
            // with what was decoded.
            if (i >= setting.lapScreens.length || value.length < index + 9) {
                setting.mode = (byte) i;
                break;
            }
            // The high bit is the enabled flag, and the low 7 bits go to configByteA.
            int id = value[index++];
            setting.lapScreens[i].enabled = (id & 0x80) != NONE;
            setting.lapScreens[i].configByteA = (byte) (id & 0x7F);
            setting.lapScreens[i].configByteB = value[index++];
            setting.lapScreens[i].configByteC = value[index++];

            // The device value 9 is kept as 3
            if (setting.lapScreens[i].configByteC == 9) {
                // A device value of 3 also stays 3, so both 3 and 9 come back from the device as
                // 3.
                setting.lapScreens[i].configByteC = 0x3;
            }

            for (int j = 0; j < 6; j++) {
                setting.lapScreens[i].configData[j] = value[index++];
            }
        }

        return setting;
    }

    /**
     * Writes the mode byte as a count, then 9 bytes per screen. mode must not be larger than
     * lapScreens.length, or indexing the array throws an exception.
     */
    public static byte[] encodeLapScreen(LapScreenSetting setting) {
        int length = 1;
        // For example, mode 2 gives 1 + 2 × 9 = 19 bytes.
        for (int i = 0; i < setting.mode; i++) {
            // header + column + auto + 6 values
            length += 9;
        }

        byte[] value = new byte[length];
        int index = 0;

        // The count and the number of blocks come from the same mode value, so they always agree.
        value[index++] = setting.mode;

        for (int i = 0; i < setting.mode; i++) {
            value[index++] = (byte) ((setting.lapScreens[i].enabled ? 0x80 : 0x0) | setting.lapScreens[i].configByteA);
            value[index++] = setting.lapScreens[i].configByteB;
            // Reverses the mapping in decodeLapScreen: 3 is written as 9 and any other value is
            // written unchanged.
            value[index++] = (byte) (setting.lapScreens[i].configByteC == 3 ? 0x9 : setting.lapScreens[i].configByteC);

            for (int j = 0; j < 6; j++) {
                value[index++] = setting.lapScreens[i].configData[j];
            }
        }

        return value;
    }

    /**
     * Same pattern as decodeLapScreen, but with room for 8 items and 10 bytes per item.
     */
    public static ScreenSetting decodeScreen(byte[] value) {
        // The capacity of 8 limits how many items the loop below can fill.
        ScreenSetting category = new ScreenSetting(8);
        int index = 0;

        if (value.length < 1) {
            return category;
        }

        // A count of 0x80 or above is negative as a byte, so the loop does not run.
        category.count = value[index++];

        for (int i = 0; i < category.count; i++) {
            // Stops at item capacity or when fewer than 10 bytes remain, and trims count to the
            // number of items decoded.
            if (i >= category.items.length || value.length < index + 10) {
                category.count = (byte) i;
                break;
            }
            // High bit is the enabled flag, and the low 7 bits go to channelByteA.
            int id = value[index++];
            category.items[i].enabledFlag = (id & 0x80) != NONE;
            category.items[i].channelByteA = (byte) (id & 0x7F);
            category.items[i].channelByteB = value[index++];

            for (int j = 0; j < 8; j++) {
                category.items[i].channelData[j] = value[index++];
            }
        }

        return category;
    }

    /**
     * Writes a count byte, then 10 bytes per item: the flag byte, channelByteB and 8 data bytes.
     * count must not be larger than items.length.
     */
    public static byte[] encodeScreen(ScreenSetting setting) {
        int length = 1;
        // For example, a count of 3 gives 1 + 3 × 10 = 31 bytes.
        for (int i = 0; i < setting.count; i++) {
            length += 10;
        }

        byte[] value = new byte[length];
        int index = 0;

        value[index++] = setting.count;

        for (int i = 0; i < setting.count; i++) {
            // If channelByteA has its high bit set, that bit merges with the enabled flag.
            value[index++] = (byte) ((setting.items[i].enabledFlag ? 0x80 : 0x0) | setting.items[i].channelByteA);
            value[index++] = setting.items[i].channelByteB;

            for (int j = 0; j < 8; j++) {
                value[index++] = setting.items[i].channelData[j];
            }
        }

        return value;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Utility
    ///////////////////////////////////////////////////////////////////////////////////////
    public static void readNibbleFields(int index, SensorBlock block, byte[] value) {
        // Returns without changes if index is out of range. Fields after a missing block keep
        // their previous values.
        if (index < 0 || value.length < index + 1) {
            return;
        }
        // The first byte is stored as blockByteA, and its bits act as presence flags: 0x01 adds
        // one byte, 0x02 adds six bytes of packed nibbles.
        int checksum = value[index++];
        block.blockByteA = ((byte) checksum);
        // If both flag bits are set, the single byte comes before the six packed bytes.
        if ((checksum & 0x01) != NONE) {
            if (value.length < index + 1) {
                return;
            }
            block.blockByteB = value[index++];
        }
        // The packed block is six bytes: two for the tripleByteA values, then two for B, then two
        // for C. Each byte holds values for two triples.
        if ((checksum & 0x02) != NONE) {
            if (value.length < index + 6) {
                return;
            }
            // Low nibble comes first: byte 0x21 gives triples[0].tripleByteA = 1 and triples[1].tripleByteA =
            // 2. Masking with 0xF after the shift drops the sign extension of negative bytes.
            block.triples[0].tripleByteA = ((byte) (value[index] & 0xF));
            // Without the 0xF mask, the sign-extended shift of a negative byte would give a value
            // outside 0 to 15.
            block.triples[1].tripleByteA = ((byte) ((value[index] >> 4) & 0xF));
            block.triples[2].tripleByteA = ((byte) (value[index + 1] & 0xF));
            block.triples[3].tripleByteA = ((byte) ((value[index + 1] >> 4) & 0xF));
            block.triples[0].tripleByteB = ((byte) (value[index + 2] & 0xF));
            block.triples[1].tripleByteB = ((byte) ((value[index + 2] >> 4) & 0xF));
            block.triples[2].tripleByteB = ((byte) (value[index + 3] & 0xF));
            block.triples[3].tripleByteB = ((byte) ((value[index + 3] >> 4) & 0xF));
            block.triples[0].tripleByteC = ((byte) (value[index + 4] & 0xF));
            block.triples[1].tripleByteC = ((byte) ((value[index + 4] >> 4) & 0xF));
            block.triples[2].tripleByteC = ((byte) (value[index + 5] & 0xF));
            block.triples[3].tripleByteC = ((byte) ((value[index + 5] >> 4) & 0xF));
        }
    }

    /**
     * Inverse of readNibbleFields, with no bounds checks. The caller must leave room for 1 to 8
     * bytes, depending on the flag bits in blockByteA. encodeSensor reserves 8 bytes.
     */
    public static void writeNibbleFields(int index, SensorBlock pair, byte[] buffer) {
        // The flag byte written here is what readNibbleFields later uses to decide which blocks
        // follow.
        byte nibbles = pair.blockByteA;
        buffer[index++] = nibbles;

        // The order matches readNibbleFields: the single byte first, then the packed block.
        if ((nibbles & 0x01) != NONE) {
            buffer[index++] = pair.blockByteB;
        }

        // Values are masked to 4 bits, so anything above 15 loses its high bits. For example, 18
        // is written as 2.
        if ((nibbles & 0x02) != NONE) {
            // Two 4-bit values per byte, low nibble first
            buffer[index++] = (byte) ((pair.triples[0].tripleByteA & 0xF) | ((pair.triples[1].tripleByteA & 0xF) << 4));
            // Triples 2 and 3 share the second byte of each pair.
            buffer[index++] = (byte) ((pair.triples[2].tripleByteA & 0xF) | ((pair.triples[3].tripleByteA & 0xF) << 4));
            buffer[index++] = (byte) ((pair.triples[0].tripleByteB & 0xF) | ((pair.triples[1].tripleByteB & 0xF) << 4));
            buffer[index++] = (byte) ((pair.triples[2].tripleByteB & 0xF) | ((pair.triples[3].tripleByteB & 0xF) << 4));
            buffer[index++] = (byte) ((pair.triples[0].tripleByteC & 0xF) | ((pair.triples[1].tripleByteC & 0xF) << 4));
            buffer[index++] = (byte) ((pair.triples[2].tripleByteC & 0xF) | ((pair.triples[3].tripleByteC & 0xF) << 4));
        }
    }

    /**
     * Writes value as four bytes, low byte first, and returns the index just past them. For
     * example, 0x12345678 at index 4 writes 78 56 34 12 and returns 8.
     */
    public static int writeInt32(byte[] buffer, int index, int value) {
        buffer[index++] = (byte) (value & 0xff);
        buffer[index++] = (byte) ((value >> 8) & 0xff);
        buffer[index++] = (byte) ((value >> 16) & 0xff);
        buffer[index++] = (byte) ((value >> 24) & 0xff);
        return index;
    }


}
