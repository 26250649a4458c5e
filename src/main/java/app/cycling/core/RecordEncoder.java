package app.cycling.core;

import segment.SegmentMapping;
import app.ui.handler.MultiActionHandler;

import java.nio.ByteBuffer;

/**
 * Encodes field values into packets; a bitmask selects which fields a packet carries.
 *
 * <p>Fields that do not fit one packet are split over several, each passed on through the
 * given {@link PacketCollector} or {@link MultiActionHandler}.</p>
 */
public final class RecordEncoder {
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;
    public byte mode;
    public boolean flagE;
    public boolean flagF;
    
    /**
     * Bytes writeHeaderA writes for each field bit, where entry i belongs to bit 1 << i.
     * fitBitCount trusts these, so a size change in writeHeaderA must be copied here.
     */
    public static final int[] BIT_WIDTHS = {2, 6, 3, 3, 2, 2, 2, 2, 1, 3, 3, 3, 1, 1, 2, 3, 3, 1, 2, 3, 3, 1, 1};
    /**
     * Same role for writeEntryHeader: for example, 6 for bit 17 and 4 for bit 18.
     */
    public int[] widthTableA;
    /**
     * Same role for writeSectionB, including its zero fields.
     */
    public int[] widthTableB;
    
    public byte[] outBytes;
    public ByteBuffer outBuffer;
    public ByteBuffer scratchBuffer;
    public byte[] scratch;
    /**
     * Bytes writeSummary adds for mask bits 0 to 7. Bit 1 carries two 24-bit values, hence 6.
     */
    public static final int[] HEADER_SIZES = {0, 6, 3, 4, 4, 4, 4, 2};
    public static final SegmentMapping[] FLAG_TABLE = {
        new SegmentMapping(0, 0), new SegmentMapping(0, 1), new SegmentMapping(1, 4096),
        new SegmentMapping(1, 64), new SegmentMapping(0, 2), new SegmentMapping(1, 131072),
        new SegmentMapping(0, 8), new SegmentMapping(0, 4), new SegmentMapping(0, 0),
        new SegmentMapping(0, 0), new SegmentMapping(0, 16), new SegmentMapping(1, 16384),
        new SegmentMapping(1, 256), new SegmentMapping(0, 64), new SegmentMapping(1, 8192),
        new SegmentMapping(1, 128), new SegmentMapping(0, 128), new SegmentMapping(1, 32768),
        new SegmentMapping(1, 512), new SegmentMapping(1, 524288), new SegmentMapping(0, 512),
        new SegmentMapping(0, 1024), new SegmentMapping(0, 2048), new SegmentMapping(1, 262144),
        new SegmentMapping(0, 4096), new SegmentMapping(1, 65536), new SegmentMapping(1, 2048),
        new SegmentMapping(2, 16), new SegmentMapping(2, 32), new SegmentMapping(2, 131072),
        new SegmentMapping(2, 64), new SegmentMapping(2, 256), new SegmentMapping(2, 128),
        new SegmentMapping(2, 512), new SegmentMapping(2, 2048), new SegmentMapping(2, 4096),
        new SegmentMapping(2, 16384), new SegmentMapping(2, 8192), new SegmentMapping(2, 32768),
        new SegmentMapping(2, 65536), new SegmentMapping(2, 262144), new SegmentMapping(2, 524288),
        new SegmentMapping(0, 256), new SegmentMapping(2, 1), new SegmentMapping(2, 1048576),
        new SegmentMapping(0, 1048576), new SegmentMapping(0, 0), new SegmentMapping(1, 8388608),
        new SegmentMapping(1, 8388608), new SegmentMapping(1, 8388608), new SegmentMapping(0, 0)
    };
    
    public long hdrLong;
    public int hdrInt32B;
    public int hdrInt32A;
    public short hdrShortA;
    public int hdrInt24A;
    public int hdrInt24B;
    public short hdrShortB;
    public short hdrShortC;
    public short hdrShortD;
    public byte hdrByteA;
    public int hdrInt24C;
    public int hdrInt24D;
    public int hdrInt24E;
    public byte hdrByteB;
    public byte hdrByteC;
    public byte hdrByteD;
    public byte hdrByteE;
    public int hdrInt32C;
    public byte hdrByteF;
    public byte hdrByteG;
    
    public byte entryByteA;
    public byte entryByteB;
    public byte entryByteC;
    public short entryShortA;
    public byte entryByteD;
    public short entryShortB;
    public short entryShortC;
    public short entryShortD;
    public short entryShortE;
    public byte entryByteE;
    public byte entryByteF;
    public short entryShortF;
    public short entryShortG;
    public short entryShortH;
    public short entryShortI;
    public byte entryByteG;
    public long entryLong;
    public int entryInt;
    public short entryShortJ;
    public byte entryByteH;
    public short entryShortK;
    public short entryShortL;
    
    public short sumShortA;
    public int sumInt24A;
    public int sumInt24B;
    public short sumShortB;
    public short sumShortC;
    public short sumShortD;
    public short sumShortE;
    public byte sumByteA;
    public int sumInt24C;
    public int sumInt24D;
    public int sumInt24E;
    public int sumInt24F;
    
    public byte summaryByteA;
    public byte summaryByteB;
    public short summaryShortA;
    public short summaryShortB;
    public int summaryInt24A;
    public int summaryInt24B;
    public int summaryInt24C;
    public short summaryShortC;
    public short summaryShortD;
    public short summaryShortE;
    public short summaryShortF;
    public short summaryShortG;
    public short summaryShortH;
    public short summaryShortI;
    public short summaryShortJ;

    // Mask of the lowest selected fields whose widths add up to at most the given capacity.
    public static int fitBitCount(int bitmask, int capacity, int[] widthTable) {
        int bit = 1;
        int total = 0;
        // Only bits 0 to 23 are looked at, matching the 3-byte field mask in each header.
        for (int i = 0; i < 24; i++) {
            if ((bitmask & bit) != 0) {
                total += widthTable[i];
                // Stops at the first selected field that overflows. That field and every higher
                // bit stay out of the mask.
                if (total > capacity) break;
            }
            bit <<= 1;
        }
        // Returns every bit below the stop point, selected or not, so callers AND it with their
        // selection. With BIT_WIDTHS, bits 0 to 4 give 2+6+3+3 = 14, and bit 4 would make 16 > 15,
        // so 15 is returned. When nothing overflows, the result is 0xFFFFFF. Each field must fit
        // capacity on its own.
        return bit - 1;
    }

    // Splits the selected fields into packets of at most 15 data bytes and passes each packet to the printer.
    public final synchronized void writeChunks(int totalBits, PacketCollector printer) {
        // A packet is the 5-byte header plus at most 15 data bytes, so 20 bytes at most. totalBits
        // of 0 still sends one header-only packet.
        int remaining = totalBits;
        int seq = 0;
        while (true) {
            int bitmask = fitBitCount(remaining, 15, BIT_WIDTHS);
            // hasMore marks every packet but the last, so the receiver knows when the set ends.
            boolean hasMore = (remaining & ~bitmask) != 0;
            writeHeaderA(outBuffer, hasMore, (byte) seq, remaining & bitmask);
            printer.add(outBytes, outBuffer.position());
            // seq stays in byte range and wraps from 127 to -128.
            seq = (byte) (seq + 1);
            if (!hasMore) break;
            remaining &= ~bitmask;
        }
    }

    /**
     * Byte 0 holds hasMore in bit 0 and flagA to flagD in bits 1 to 4. Then come seq and the
     * 24-bit field mask. Fields follow in ascending bit order with fixed sizes, so the receiver
     * can parse them by the mask alone. clear() is called through Buffer so that the call binds to
     * the Buffer method.
     */
    public final void writeHeaderA(ByteBuffer payload, boolean hasMore, byte seq, int fieldMask) {
        ((java.nio.Buffer) payload).clear();
        payload.put((byte) (((byte) 0) | (hasMore ? (byte) 1 : (byte) 0) | (flagA ? (byte) 2 : (byte) 0) | (flagB ? (byte) 4 : (byte) 0) | (flagC ? (byte) 8 : (byte) 0) | (flagD ? (byte) 16 : (byte) 0)));
        payload.put(seq);
        payload.putShort((short) (fieldMask & 65535));
        payload.put((byte) ((fieldMask >> 16) & 255));
        if ((fieldMask & 1) != 0) {
            payload.putShort(hdrShortA);
        }
        if ((fieldMask & 2) != 0) {
            // A 48-bit value is sent as the low 32 bits, then bits 32 to 47.
            payload.putInt((int) (hdrLong & 4294967295L));
            payload.putShort((short) ((hdrLong >> 32) & 65535));
        }
        if ((fieldMask & 4) != 0) {
            payload.putShort((short) (hdrInt24A & 65535));
            // A 24-bit value is sent as the low 16 bits, then bits 16 to 23. Higher bits are
            // dropped.
            payload.put((byte) ((hdrInt24A >> 16) & 255));
        }
        if ((fieldMask & 8) != 0) {
            payload.putShort((short) (hdrInt24B & 65535));
            payload.put((byte) ((hdrInt24B >> 16) & 255));
        }
        if ((fieldMask & 16) != 0) {
            payload.putShort(hdrShortB);
        }
        if ((fieldMask & 32) != 0) {
            // Bit 5 always sends two zero bytes so its width stays fixed. Bit 19 does the same
            // with three bytes.
            payload.putShort((short) 0);
        }
        if ((fieldMask & 64) != 0) {
            payload.putShort(hdrShortC);
        }
        if ((fieldMask & 128) != 0) {
            payload.putShort(hdrShortD);
        }
        if ((fieldMask & 256) != 0) {
            payload.put(hdrByteA);
        }
        if ((fieldMask & 512) != 0) {
            payload.putShort((short) (hdrInt24C & 65535));
            payload.put((byte) ((hdrInt24C >> 16) & 255));
        }
        if ((fieldMask & 1024) != 0) {
            payload.putShort((short) (hdrInt24D & 65535));
            payload.put((byte) ((hdrInt24D >> 16) & 255));
        }
        if ((fieldMask & 2048) != 0) {
            payload.putShort((short) (hdrInt24E & 65535));
            payload.put((byte) ((hdrInt24E >> 16) & 255));
        }
        if ((fieldMask & 4096) != 0) {
            payload.put(hdrByteB);
        }
        if ((fieldMask & 8192) != 0) {
            payload.put(hdrByteC);
        }
        if ((fieldMask & 16384) != 0) {
            payload.put(hdrByteD);
            payload.put(hdrByteE);
        }
        if ((fieldMask & 32768) != 0) {
            // Only the low 24 bits of hdrInt32A, hdrInt32B and hdrInt32C are sent.
            payload.putShort((short) (hdrInt32A & 65535));
            payload.put((byte) ((hdrInt32A >> 16) & 255));
        }
        if ((fieldMask & 65536) != 0) {
            payload.putShort((short) (hdrInt32B & 65535));
            payload.put((byte) ((hdrInt32B >> 16) & 255));
        }
        if ((fieldMask & 524288) != 0) {
            payload.putShort((short) 0);
            payload.put((byte) 0);
        }
        if ((fieldMask & 1048576) != 0) {
            payload.putShort((short) (hdrInt32C & 65535));
            payload.put((byte) ((hdrInt32C >> 16) & 255));
        }
        if ((fieldMask & 2097152) != 0) {
            payload.put(hdrByteF);
        }
        if ((fieldMask & 4194304) != 0) {
            payload.put(hdrByteG);
        }
    }

    // Same split as writeChunks, for the entry fields sized by widthTableA.
    public final synchronized void writeChunksWithTable(int totalBits, PacketCollector printer) {
        int remaining = totalBits;
        int seq = 0;
        while (true) {
            int bitmask = fitBitCount(remaining, 15, widthTableA);
            boolean hasMore = (remaining & ~bitmask) != 0;
            writeEntryHeader(outBuffer, hasMore, (byte) seq, remaining & bitmask);
            printer.add(outBytes, outBuffer.position());
            seq = (byte) (seq + 1);
            if (!hasMore) break;
            remaining &= ~bitmask;
        }
    }

    /**
     * Uses the same header as writeHeaderA. Field sizes must match widthTableA.
     */
    public final void writeEntryHeader(ByteBuffer payload, boolean hasMore, byte seq, int fieldMask) {
        ((java.nio.Buffer) payload).clear();
        payload.put((byte) (((byte) 0) | (hasMore ? (byte) 1 : (byte) 0) | (flagA ? (byte) 2 : (byte) 0) | (flagB ? (byte) 4 : (byte) 0) | (flagC ? (byte) 8 : (byte) 0) | (flagD ? (byte) 16 : (byte) 0)));
        payload.put(seq);
        payload.putShort((short) (fieldMask & 65535));
        payload.put((byte) ((fieldMask >> 16) & 255));
        if ((fieldMask & 1) != 0) {
            payload.put(entryByteA);
        }
        if ((fieldMask & 2) != 0) {
            payload.put(entryByteB);
        }
        if ((fieldMask & 4) != 0) {
            payload.put(entryByteC);
        }
        if ((fieldMask & 8) != 0) {
            payload.putShort(entryShortA);
        }
        if ((fieldMask & 16) != 0) {
            payload.put(entryByteD);
        }
        if ((fieldMask & 32) != 0) {
            payload.put((byte) 0);
        }
        if ((fieldMask & 64) != 0) {
            payload.putShort(entryShortB);
        }
        if ((fieldMask & 128) != 0) {
            payload.putShort(entryShortC);
        }
        if ((fieldMask & 256) != 0) {
            payload.putShort(entryShortD);
        }
        if ((fieldMask & 512) != 0) {
            payload.putShort(entryShortE);
        }
        if ((fieldMask & 1024) != 0) {
            payload.put(entryByteE);
        }
        if ((fieldMask & 2048) != 0) {
            payload.put(entryByteF);
        }
        if ((fieldMask & 4096) != 0) {
            payload.putShort(entryShortF);
        }
        if ((fieldMask & 8192) != 0) {
            payload.putShort(entryShortG);
        }
        if ((fieldMask & 16384) != 0) {
            payload.putShort(entryShortH);
        }
        if ((fieldMask & 32768) != 0) {
            payload.putShort(entryShortI);
        }
        if ((fieldMask & 65536) != 0) {
            payload.put(entryByteG);
        }
        if ((fieldMask & 131072) != 0) {
            // Sends 48 bits of entryLong, as in writeHeaderA.
            payload.putInt((int) (entryLong & 4294967295L));
            payload.putShort((short) ((entryLong >> 32) & 65535));
        }
        if ((fieldMask & 262144) != 0) {
            payload.putInt(entryInt);
        }
        if ((fieldMask & 524288) != 0) {
            payload.putShort(entryShortJ);
        }
        if ((fieldMask & 1048576) != 0) {
            payload.put(entryByteH);
        }
        if ((fieldMask & 2097152) != 0) {
            payload.putShort(entryShortK);
        }
        if ((fieldMask & 8388608) != 0) {
            payload.putShort(entryShortL);
        }
    }

    // Same split for the summary fields sized by widthTableB; a copy of each packet is stored in the sink.
    public final synchronized void collectChunks(int totalBits, MultiActionHandler sink) {
        int remaining = totalBits;
        int seq = 0;
        while (true) {
            int bitmask = fitBitCount(remaining, 15, widthTableB);
            boolean hasMore = (remaining & ~bitmask) != 0;
            writeSectionB(outBuffer, hasMore, (byte) seq, remaining & bitmask);
            byte[] payload = outBytes;
            int payloadLen = outBuffer.position();
            // outBytes is the same array on every pass, so each packet is copied before the next
            // one is built.
            byte[] copy = new byte[payloadLen];
            System.arraycopy(payload, 0, copy, 0, payloadLen);
            // sink.target must be an Object[] with room for every packet from sink.index on. index
            // ends one past the last stored packet.
            int current = sink.index;
            ((Object[]) sink.target)[current] = copy;
            sink.index = current + 1;
            seq = (byte) (seq + 1);
            if (!hasMore) break;
            remaining &= ~bitmask;
        }
    }

    public final void writeSectionB(ByteBuffer payload, boolean hasMore, byte seq, int fieldMask) {
        ((java.nio.Buffer) payload).clear();
        // Here byte 0 holds hasMore in bit 0, mode & 3 in bits 1-2, flagE in bit 3 and flagF in
        // bit 4. For example, mode 2 with hasMore gives 5.
        payload.put((byte) (((byte) 0) | (hasMore ? (byte) 1 : (byte) 0) | (byte) ((mode & 3) << 1) | (flagE ? (byte) 8 : (byte) 0) | (flagF ? (byte) 16 : (byte) 0)));
        payload.put(seq);
        payload.putShort((short) (fieldMask & 65535));
        payload.put((byte) ((fieldMask >> 16) & 255));
        if ((fieldMask & 1) != 0) {
            payload.putShort(sumShortA);
        }
        if ((fieldMask & 2) != 0) {
            // Bits 1 to 3 and 11 to 16 are zero fields, and widthTableB must still count them.
            payload.putShort((short) 0);
        }
        if ((fieldMask & 4) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 8) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 16) != 0) {
            payload.putShort((short) (sumInt24A & 65535));
            payload.put((byte) ((sumInt24A >> 16) & 255));
        }
        if ((fieldMask & 32) != 0) {
            payload.putShort((short) (sumInt24B & 65535));
            payload.put((byte) ((sumInt24B >> 16) & 255));
        }
        if ((fieldMask & 64) != 0) {
            payload.putShort(sumShortB);
        }
        if ((fieldMask & 128) != 0) {
            payload.putShort(sumShortC);
        }
        if ((fieldMask & 256) != 0) {
            payload.putShort(sumShortD);
        }
        if ((fieldMask & 512) != 0) {
            payload.putShort(sumShortE);
        }
        if ((fieldMask & 1024) != 0) {
            payload.put(sumByteA);
        }
        if ((fieldMask & 2048) != 0) {
            payload.put((byte) 0);
        }
        if ((fieldMask & 4096) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 8192) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 16384) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 32768) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 65536) != 0) {
            payload.put((byte) 0);
        }
        if ((fieldMask & 131072) != 0) {
            payload.putShort((short) (sumInt24C & 65535));
            payload.put((byte) ((sumInt24C >> 16) & 255));
        }
        if ((fieldMask & 262144) != 0) {
            payload.putShort((short) (sumInt24D & 65535));
            payload.put((byte) ((sumInt24D >> 16) & 255));
        }
        if ((fieldMask & 524288) != 0) {
            payload.putShort((short) (sumInt24E & 65535));
            payload.put((byte) ((sumInt24E >> 16) & 255));
        }
        if ((fieldMask & 1048576) != 0) {
            payload.putShort((short) (sumInt24F & 65535));
            payload.put((byte) ((sumInt24F >> 16) & 255));
        }
    }

    /**
     * Writes no hasMore or seq: byteVal, summaryShortA, the low 16 bits of fieldMask and
     * summaryShortB come first, then the groups for bits 1 to 7 in order. With all groups, the
     * packet is 7 + 27 = 34 bytes.
     */
    public final void writeSummary(ByteBuffer buffer, byte byteVal, int fieldMask) {
        ((java.nio.Buffer) buffer).clear();
        buffer.put(byteVal);
        buffer.putShort(summaryShortA);
        buffer.putShort((short) (fieldMask & 65535));
        buffer.putShort(summaryShortB);
        if ((fieldMask & 2) != 0) {
            buffer.putShort((short) (summaryInt24A & 65535));
            buffer.put((byte) ((summaryInt24A >> 16) & 255));
            buffer.putShort((short) (summaryInt24B & 65535));
            buffer.put((byte) ((summaryInt24B >> 16) & 255));
        }
        if ((fieldMask & 4) != 0) {
            buffer.putShort((short) (summaryInt24C & 65535));
            buffer.put((byte) ((summaryInt24C >> 16) & 255));
        }
        if ((fieldMask & 8) != 0) {
            buffer.putShort(summaryShortC);
            buffer.putShort(summaryShortD);
        }
        if ((fieldMask & 16) != 0) {
            buffer.putShort(summaryShortE);
            buffer.putShort(summaryShortF);
        }
        if ((fieldMask & 32) != 0) {
            buffer.putShort(summaryShortG);
            buffer.putShort(summaryShortH);
        }
        if ((fieldMask & 64) != 0) {
            buffer.putShort(summaryShortI);
            buffer.putShort(summaryShortJ);
        }
        if ((fieldMask & 128) != 0) {
            buffer.put(summaryByteA);
            buffer.put(summaryByteB);
        }
    }
}
