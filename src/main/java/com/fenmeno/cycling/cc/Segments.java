/*
 * Builds a 24-byte display frame: digit codes in two rows of five cells, two-bit mode fields per
 * cell, two-bit icon fields and a flag byte. The write methods split a value into decimal digits
 * from the right cell leftward and set each cell's code and mode field. getBufferIfChanged then
 * returns the frame unless it equals lastBuffer. The constructor calls reset to set the starting
 * bytes before any write.
 */
package com.fenmeno.cycling.cc;

import java.util.Arrays;

public class Segments {
    public enum Type {
        RD500B,
        PA500B
    }


    private static final String TAG = Segments.class.getSimpleName();
    /**
     * Indexed by a decimal digit 0 to 9 in encodeDigit.
     */
    static final byte digitCodes[] = {
        63, 6, 91, 79, 102, 109, 125, 39, 127, 111
    };
    static final byte digitsTableA[] = {
        80, 123, 95, 94, 110
    };
    static final byte digitsTableB[] = {
        115, 119, 62, 109, 121
    };
    static final byte digitsTableC[] = {
        113, 28, 48, 48, 0
    };
    byte state;
    /**
     * Offsets into buffer: the rows start at cells 0 and 5, the mode fields at byte 10, the icon
     * fields at 13 and the flag byte at 23.
     */
    public int firstRowOffset;
    public int secondRowOffset;
    public int digitModeOffset;
    public int iconOffset;
    public int flagOffset;
    private int extraIconOffset;
    public int digitsLength;
    public int bufferLength;
    public int firstBlockLength;
    public int secondBlockLength;
    public Type type;
    public byte buffer[];
    public byte lastBuffer[];
    public byte firstBlock[];
    public byte secondBlock[];
    public boolean hasExtraIcons;

    public Segments()
    {
        firstRowOffset = 0;
        secondRowOffset = 5;
        digitModeOffset = 10;
        iconOffset = 13;
        flagOffset = 23;
        extraIconOffset = 24;
        digitsLength = 10;
        bufferLength = 24;
        firstBlockLength = 11;
        secondBlockLength = 15;
        type = Type.RD500B;
        // The arrays are sized once from these lengths, so changing a length field later does not
        // resize them.
        buffer = new byte[bufferLength];
        lastBuffer = new byte[bufferLength];
        firstBlock = new byte[firstBlockLength];
        secondBlock = new byte[secondBlockLength];
        hasExtraIcons = false;
        reset();
    }

    // Seven-segment code of a digit; leading zeros are blanked, and the first blank shows the minus sign of a negative value.
    private static byte encodeDigit(int position, int digit, int remaining, int minPosition, boolean showZero, boolean negative)
    {
        byte result;
        // A nonzero digit or showZero gives the plain code. A zero becomes blank only when no
        // higher digits remain and its position is past minPosition. Example,
        // writeThreeDigits(-5): index 0 gives the code for 5, index 1 gives 64, and index 2 gives
        // 0 because negative was cleared.
        if(digit > 0 || showZero)
            result = digitCodes[digit];
        else
        if(remaining == 0 && position > minPosition)
            result = negative ? (byte)64 : 0;
        else
            result = digitCodes[digit];
        return result;
    }

    /**
     * Always writes 0 into the two-bit field at index in the extra icon bytes, four fields per
     * byte. It does nothing unless hasExtraIcons is set.
     */
    private void setBitPair(int index)
    {
        if(hasExtraIcons)
        {
            int byteIndex = index / 4;
            int shift = (index % 4) * 2;
            buffer[extraIconOffset + byteIndex] = (byte)(0 << shift | (byte)~(3 << shift) & buffer[extraIconOffset + byteIndex]);
        }
    }

    /**
     * 85 sets every two-bit field of a byte to 1, and 5 sets the first two fields of the third
     * byte, so all ten digit cells start in mode 1. lastBuffer filled with 85 differs from the new
     * frame, so the next getBufferIfChanged(false) returns it.
     */
    public final void reset()
    {
        Arrays.fill(buffer, (byte)0);
        buffer[digitModeOffset + 0] = 85;
        buffer[digitModeOffset + 1] = 85;
        buffer[digitModeOffset + 2] = 5;
        Arrays.fill(lastBuffer, (byte)85);
        state = 0;
    }

    /**
     * Same as writeMainValue with leading zeros blanked and mode 1.
     */
    final void writeValue(int value, int format)
    {
        writeMainValue(value, format, false, 1);
    }

    final void writeLongNumber(int value, int format, boolean showZero, int mode)
    {
        int start = firstRowOffset + 4;
        int digits = 5;
        int attrStart = 4;
        int attrIndex = digits;
        int position;
        // Format 0 blanks cells 4 and 3 and writes three digits into cells 2 to 0. Format 1 blanks
        // cell 4 and writes four. Any other format writes five into cells 4 to 0. format is also
        // minPosition in encodeDigit, so format 1 keeps at least two digits, for example 7 shows
        // as 07.
        if(format == 0)
        {
            buffer[start] = 0;
            int cleared = start - 1;
            buffer[cleared] = 0;
            int next = cleared - 1;
            setPageBits(4, mode);
            attrIndex = 3;
            setPageBits(3, mode);
            attrStart = 2;
            digits = attrIndex;
            attrIndex = attrStart;
            position = next;
        } else
        if(format == 1)
        {
            buffer[start] = 0;
            int next = start - 1;
            setPageBits(4, mode);
            digits = 4;
            attrIndex = 3;
            position = next;
        } else
        {
            attrIndex = attrStart;
            position = start;
        }
        boolean negative = false;
        if(value < 0)
        {
            int absolute = -value;
            negative = true;
            value = absolute;
        }
        int index = 0;
        // Digits are taken least significant first and written right to left, and digits past the
        // count are dropped, so 123456 in five cells shows 23456.
        while(index < digits)
        {
            int digit = value % 10;
            value /= 10;
            byte code = encodeDigit(index, digit, value, format, showZero, negative);
            // Only the first blank above the digits can become the minus sign, and clearing
            // negative keeps later blanks empty.
            if(code == 64)
                negative = false;
            buffer[position] = code;
            setPageBits(attrIndex, mode);
            index++;
            position--;
            attrIndex--;
        }
    }

    final byte[] getBufferFor(int index)
    {
        return index != 0 ? secondBlock : firstBlock;
    }

    /**
     * force returns buffer even when unchanged, and null means the frame equals lastBuffer. The
     * array returned is buffer itself, so later writes change what the caller holds.
     */
    final byte[] getBufferIfChanged(boolean force)
    {
        return ((force) || (!Arrays.equals(buffer, lastBuffer))) ? buffer : null;
    }

    final void clearRange()
    {
        // Zeroes only the first row's digit cells and leaves their mode fields as they were.
        Arrays.fill(buffer, firstRowOffset, secondRowOffset, (byte)0);
    }

    final void setStatus(int value)
    {
        // value is ORed in unmasked, so bits above the low two would also reach the byte.
        buffer[iconOffset + 3] = (byte)((buffer[iconOffset + 3] & -4) | value);
    }

    /**
     * Writes cells 6 and 5 of the second row. The value left after two digits turns on icon field
     * 39 only when it is exactly 1: 150 shows 50 with field 39 on, and 250 shows 50 with it off.
     */
    final void writeTwoDigits(int value, int mode)
    {
        int attrIndex = secondRowOffset + 1;
        int position = attrIndex;
        boolean negative = false;
        if(value < 0)
        {
            int absolute = -value;
            negative = true;
            value = absolute;
        }
        int index = 0;
        while(index < 2)
        {
            int digit = value % 10;
            value /= 10;
            byte code = encodeDigit(index, digit, value, 0, false, negative);
            if(code == 64)
                negative = false;
            buffer[position] = code;
            setPageBits(attrIndex, mode);
            index++;
            position--;
            attrIndex--;
        }

        int leadingOne = mode;
        if(value != 1)
            leadingOne = 0;
        setStatusBits(39, leadingOne);
    }

    /**
     * Writes cells 9 to 5. The remainder after five digits sets field 39 only when it is 1, for
     * example 123456. Format 0 clears fields 37 and 38, format 1 sets 38, format 2 sets 37, and
     * other formats leave both.
     */
    final void writeMainValue(int value, int format, boolean showZero, int mode)
    {
        int attrIndex = secondRowOffset + 4;
        int position = attrIndex;
        boolean negative = false;
        if(value < 0)
        {
            int absolute = -value;
            negative = true;
            value = absolute;
        }
        int index = 0;
        while(index < 5)
        {
            int digit = value % 10;
            value /= 10;
            byte code = encodeDigit(index, digit, value, format, showZero, negative);
            if(code == 64)
                negative = false;
            buffer[position] = code;
            setPageBits(attrIndex, mode);
            index++;
            position--;
            attrIndex--;
        }

        int leadingOne = mode;
        if(value != 1)
            leadingOne = 0;
        setStatusBits(39, leadingOne);
        if(format == 0)
        {
            setStatusBits(37, 0);
            setStatusBits(38, 0);
        } else
        if(format == 1)
        {
            setStatusBits(37, 0);
            setStatusBits(38, mode);
        } else
        if(format == 2)
        {
            setStatusBits(37, mode);
            setStatusBits(38, 0);
        }
    }

    final void clearDisplay()
    {
        // Clears cells 5 to 9. The two masked writes keep field 4 and fields 10 and 11 and set the
        // mode fields of cells 5 to 9 back to 1.
        Arrays.fill(buffer, secondRowOffset, firstRowOffset + digitsLength, (byte)0);
        buffer[digitModeOffset + 1] = (byte)((buffer[digitModeOffset + 1] & 3) | 0x54);
        buffer[digitModeOffset + 2] = (byte)((buffer[digitModeOffset + 2] & 240) | 5);
    }

    /**
     * Writes cells 9, 8 and 7 only, drops digits above 999, and leaves field 39 and the format
     * fields alone.
     */
    final void writeThreeDigits(int value, int mode)
    {
        int attrIndex = secondRowOffset + 4;
        int position = attrIndex;
        boolean negative = false;
        if(value < 0)
        {
            int absolute = -value;
            negative = true;
            value = absolute;
        }
        int index = 0;
        while(index < 3)
        {
            int digit = value % 10;
            value /= 10;
            byte code = encodeDigit(index, digit, value, 0, false, negative);
            if(code == 64)
                negative = false;
            buffer[position] = code;
            setPageBits(attrIndex, mode);
            index++;
            position--;
            attrIndex--;
        }

    }

    final void setIndicator()
    {
        // Equivalent to setStatusBits(8, 1).
        buffer[iconOffset + 2] = (byte)((buffer[iconOffset + 2] & -4) | 1);
    }

    /**
     * Field n lives in byte iconOffset + n/4 at bit 2*(n%4), so field 39 is byte 22, bits 6 and 7.
     * mode is not masked, so values above 3 spill into the next field.
     */
    final void setStatusBits(int index, int mode)
    {
        int byteIndex = index / 4;
        int shift = (index % 4) * 2;
        buffer[iconOffset + byteIndex] = (byte)(mode << shift | (byte)~(3 << shift) & buffer[iconOffset + byteIndex]);
    }

    final void clearStatusIcons()
    {
        // Clears icon fields 1 to 5 and 17 to 21 and extra pair 1.
        setStatusBits(1, 0);
        setStatusBits(2, 0);
        setStatusBits(3, 0);
        setStatusBits(4, 0);
        setStatusBits(5, 0);
        setStatusBits(17, 0);
        setStatusBits(18, 0);
        setStatusBits(19, 0);
        setStatusBits(20, 0);
        setStatusBits(21, 0);
        setBitPair(1);
    }

    final void setFlagBit(int bit, int value)
    {
        // Sets bit bit+2 of the flag byte and never touches bits 0 and 1. With value 0 or 1 only
        // that bit changes.
        buffer[flagOffset] = (byte)((byte)~(1 << bit + 2) & buffer[flagOffset] | value << bit + 2);
    }

    final void clearAll()
    {
        // Clears icon fields 0, 15, 16 and 22 to 39 and extra pair 0.
        setStatusBits(0, 0);
        setStatusBits(15, 0);
        setStatusBits(16, 0);
        setStatusBits(22, 0);
        setStatusBits(23, 0);
        setStatusBits(24, 0);
        setStatusBits(25, 0);
        setStatusBits(26, 0);
        setStatusBits(27, 0);
        setStatusBits(28, 0);
        setStatusBits(29, 0);
        setStatusBits(30, 0);
        setStatusBits(31, 0);
        setStatusBits(32, 0);
        setStatusBits(33, 0);
        setStatusBits(34, 0);
        setStatusBits(35, 0);
        setStatusBits(36, 0);
        setStatusBits(37, 0);
        setStatusBits(38, 0);
        setStatusBits(39, 0);
        setBitPair(0);
    }

    final void setPageBits(int index, int mode)
    {
        // Same packing as setStatusBits but starting at digitModeOffset. Field n matches digit
        // cell n, so fields 0 to 4 go with the first row and 5 to 9 with the second.
        int byteIndex = index / 4;
        int shift = (index % 4) * 2;
        buffer[digitModeOffset + byteIndex] = (byte)(mode << shift | (byte)~(3 << shift) & buffer[digitModeOffset + byteIndex]);
    }

    final void clearFlag()
    {
        // Also zeroes bits 0 and 1, which setFlagBit never touches.
        buffer[flagOffset] = 0;
    }

}
