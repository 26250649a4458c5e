/*
 * Builds a byte image for a segment display in buffer. Bytes 0 to 9 hold a DIGIT_TABLE pattern for
 * each digit position, bytes 10 to 12 a 2-bit value per digit, bytes from 13 a 2-bit value per
 * icon, byte 23 single level bits, and bytes from 24 further 2-bit slots that only change while
 * enabled is set. The number writers split a value into decimal digits from the lowest up. For
 * each digit, encodeDigit blanks leading zeros or places a minus sign, and the writer sets that
 * digit's 2-bit value, with icon 39 marking a leading 1.
 */
package app.cycling.core;

import java.util.Arrays;

public final class SegmentDisplayWriter {
    public static final byte[] DIGIT_TABLE = {63, 6, 91, 79, 102, 109, 125, 39, 127, 111};
    public static final byte[] PATTERN_A = {80, 123, 95, 94, 110};
    public static final byte[] PATTERN_B = {115, 119, 62, 109, 121};
    public static final byte[] PATTERN_C = {113, 28, 48, 48, 0};
    public byte[] buffer;
    public byte[] scratchBuffer;
    public byte[] extraBuffer;
    public byte[] spareBuffer;
    public byte statusFlags;
    public boolean enabled;
    public int segmentIndex;
    public int digitIndex;

    // Segment pattern for one digit; a leading zero is blanked, or shown as a minus sign (64) for negative values.
    public static byte encodeDigit(int position, int digit, int remaining, int mode, boolean padZero, boolean negative) {
        byte[] table = DIGIT_TABLE;
        if (padZero || digit > 0) {
            return table[digit];
        }
        // A zero is blanked only when no higher digits remain and position is above mode, so
        // positions 0 to mode always show 0: with mode 2 the value 5 shows as 005 in the lowest
        // three places. Callers clear their negative flag once 64 comes back, so only one minus
        // sign is drawn.
        if (remaining == 0 && position > mode) {
            return negative ? (byte) 64 : 0;
        }
        return table[digit];
    }

    public final void resetAll() {
        Arrays.fill(buffer, (byte) 0);
        // 85 sets every 2-bit slot of bytes 10 and 11 to 1, and 5 sets the two slots of byte 12,
        // so all ten digit values become 1 while patterns and icons are zeroed.
        buffer[10] = 85;
        buffer[11] = 85;
        buffer[12] = 5;
        // Every 2-bit slot of scratchBuffer becomes 1 in the same way.
        Arrays.fill(scratchBuffer, (byte) 85);
        statusFlags = 0;
    }

    public final void setDigitBits(int digitNo, int value) {
        // Four digits share a byte, two bits each, starting at byte 10: digit 5 lands in byte 11
        // at bits 2 and 3. value is shifted without masking, so it must be 0 to 3 or it changes
        // the next digit's bits.
        int byteIdx = digitNo / 4;
        int shift = (digitNo % 4) * 2;
        buffer[byteIdx + 10] = (byte) ((value << shift) | (buffer[byteIdx + 10] & (byte) (~(3 << shift))));
    }

    public final void setIconBits(int iconNo, int value) {
        int byteIdx = iconNo / 4;
        // Same packing from byte 13, so icon 39 sits in byte 22 at bits 6 and 7.
        int shift = (iconNo % 4) * 2;
        buffer[byteIdx + 13] = (byte) ((value << shift) | (buffer[byteIdx + 13] & (byte) (~(3 << shift))));
    }

    public final void clearSegment(int segNo) {
        if (enabled) {
            // Slots start at byte 24, so buffer needs at least 25 bytes for segments 0 to 3.
            int byteIdx = segNo / 4;
            byte mask = (byte) (~(3 << ((segNo % 4) * 2)));
            buffer[byteIdx + 24] = (byte) (mask & buffer[byteIdx + 24]);
        }
    }

    public final void writeTwoDigits(int num, int value) {
        int input = num;
        boolean negative = false;
        if (num < 0) {
            negative = true;
            input = -num;
        }
        int remaining = input;
        // Fills positions 6 and 5 from the lowest digit up. Icon 39 lights only when exactly 1 is
        // left above them: 150 shows 50 with icon 39 on, while 250 shows 50 with it off.
        int i3 = 6;
        int idx = 6;
        int remaining2 = remaining;
        for (int i = 0; i < 2; i++) {
            int digit = remaining2 % 10;
            remaining2 /= 10;
            byte encoded = encodeDigit(i, digit, remaining2, 0, false, negative);
            if (encoded == 64) {
                negative = false;
            }
            buffer[i3] = encoded;
            setDigitBits(idx, value);
            idx--;
            i3--;
        }
        setIconBits(39, remaining2 == 1 ? value : 0);
    }

    public final void writeNumber(boolean negative, int num, int mode, int value) {
        int input = num;
        boolean isNegative = false;
        if (num < 0) {
            isNegative = true;
            input = -num;
        }
        int remaining = input;
        // Fills positions 9 down to 5, so 123456 shows 23456 with icon 39 on. The negative
        // parameter is passed as padZero, so when true every zero is drawn; the sign comes from
        // num. A mode other than 0 to 2 leaves icons 37 and 38 unchanged.
        int i3 = 9;
        int idx = 9;
        int remaining2 = remaining;
        for (int i = 0; i < 5; i++) {
            int digit = remaining2 % 10;
            remaining2 /= 10;
            byte encoded = encodeDigit(i, digit, remaining2, mode, negative, isNegative);
            if (encoded == 64) {
                isNegative = false;
            }
            buffer[i3] = encoded;
            setDigitBits(idx, value);
            idx--;
            i3--;
        }
        setIconBits(39, remaining2 == 1 ? value : 0);
        if (mode == 0) {
            setIconBits(37, 0);
            setIconBits(38, 0);
        } else if (mode == 1) {
            setIconBits(37, 0);
            setIconBits(38, value);
        } else if (mode == 2) {
            setIconBits(37, value);
            setIconBits(38, 0);
        }
    }

    public final void writeThreeDigits(int num, int value) {
        int input = num;
        boolean negative = false;
        if (num < 0) {
            negative = true;
            input = -num;
        }
        int remaining = input;
        // Fills positions 9 to 7 and sets no overflow icon; higher digits are dropped, so 1234
        // shows 234.
        int i3 = 9;
        int idx = 9;
        int remaining2 = remaining;
        for (int i = 0; i < 3; i++) {
            int digit = remaining2 % 10;
            remaining2 /= 10;
            byte encoded = encodeDigit(i, digit, remaining2, 0, false, negative);
            if (encoded == 64) {
                negative = false;
            }
            buffer[i3] = encoded;
            setDigitBits(idx, value);
            idx--;
            i3--;
        }
    }

    public final void setLevelBits(int obj, int value) {
        // One bit per obj in byte 23, at bit obj+2: value must be 0 or 1, and obj must be at most
        // 5 to stay inside the byte.
        int shift = obj + 2;
        buffer[23] = (byte) ((value << shift) | (buffer[23] & (byte) (~(1 << shift))));
    }

    public final void setModeBits(int value) {
        // Same as setIconBits(12, value): only the low two bits of byte 16 change, so value must
        // be 0 to 3.
        buffer[16] = (byte) (value | (buffer[16] & 252));
    }

    public final void setDefaultMode() {
        // Same as setIconBits(8, 1).
        buffer[15] = (byte) ((buffer[15] & 252) | 1);
    }

    public final void writeValue(boolean invoked, int num, int style, int color) {
        int input;
        int position;
        int digitCount;
        boolean negative;
        int index;
        // style picks the width: 0 fills positions 2 to 0 and blanks 3 and 4, 1 fills 3 to 0 and
        // blanks 4, and any other value fills 4 to 0. style is also encodeDigit's mode, so style 1
        // shows 7 as 07, and style 5 shows it as 00007.
        if (style == 0) {
            buffer[4] = 0;
            buffer[3] = 0;
            setDigitBits(4, color);
            setDigitBits(3, color);
            digitCount = 3;
            position = 2;
            index = 2;
        } else if (style == 1) {
            buffer[4] = 0;
            setDigitBits(4, color);
            digitCount = 4;
            position = 3;
            index = 3;
        } else {
            digitCount = 5;
            position = 4;
            index = 4;
        }
        if (num < 0) {
            negative = true;
            input = -num;
        } else {
            negative = false;
            input = num;
        }
        int remaining = input;
        int remaining2 = remaining;
        for (int i = 0; i < digitCount; i++) {
            int digit = remaining2 % 10;
            remaining2 /= 10;
            byte encoded = encodeDigit(i, digit, remaining2, style, invoked, negative);
            if (encoded == 64) {
                negative = false;
            }
            buffer[index] = encoded;
            setDigitBits(position, color);
            position--;
            index--;
        }
    }

    public final void clearAllSegments() {
        // Turns off icons 0, 15, 16 and 22 to 39 and, if enabled, segment slot 0; every other icon
        // keeps its value.
        setIconBits(0, 0);
        setIconBits(15, 0);
        setIconBits(16, 0);
        setIconBits(22, 0);
        setIconBits(23, 0);
        setIconBits(24, 0);
        setIconBits(25, 0);
        setIconBits(26, 0);
        setIconBits(27, 0);
        setIconBits(28, 0);
        setIconBits(29, 0);
        setIconBits(30, 0);
        setIconBits(31, 0);
        setIconBits(32, 0);
        setIconBits(33, 0);
        setIconBits(34, 0);
        setIconBits(35, 0);
        setIconBits(36, 0);
        setIconBits(37, 0);
        setIconBits(38, 0);
        setIconBits(39, 0);
        clearSegment(0);
    }

    public final void clearSecondaryIcons() {
        // Turns off icons 1 to 5 and 17 to 21 and, if enabled, segment slot 1.
        setIconBits(1, 0);
        setIconBits(2, 0);
        setIconBits(3, 0);
        setIconBits(4, 0);
        setIconBits(5, 0);
        setIconBits(17, 0);
        setIconBits(18, 0);
        setIconBits(19, 0);
        setIconBits(20, 0);
        setIconBits(21, 0);
        clearSegment(1);
    }

    public final void clearLowerRegion() {
        // Blanks the patterns of positions 0 to 4 but, unlike clearHeader, keeps their 2-bit
        // values.
        Arrays.fill(buffer, 0, 5, (byte) 0);
    }

    public final void clearHeader() {
        Arrays.fill(buffer, 5, 10, (byte) 0);
        // 84 sets the slots of digits 5, 6 and 7 to 1 while & 3 keeps digit 4; in byte 12, 5 sets
        // digits 8 and 9 to 1, and & 0xF0 keeps the upper half.
        buffer[11] = (byte) (((buffer[11]) & 3) | 84);
        buffer[12] = (byte) (((buffer[12]) & 0xF0) | 5);
    }
}
