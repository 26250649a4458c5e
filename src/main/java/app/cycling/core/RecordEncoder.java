/*
 * Holds ride values as public fields and turns chosen subsets of them into framed byte packets.
 * Three encoders share one frame: a 5-byte head of flag bits, sequence number and 24-bit field
 * mask, then the selected fields. The chunk methods pair each encoder with a width table and
 * fitBitCount, cap each packet at 15 field bytes and loop until the mask is used up. writeSummary
 * builds a separate lap packet with a 16-bit mask and no chunking. All chunk methods reuse bufferA
 * and bytesA, which is why they are synchronized.
 */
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
    /**
     * Read by writeHeaderA and writeEntryHeader for every packet, so a change shows up in the next
     * packet built.
     */
    public boolean idle;
    public boolean recording;
    public boolean paused;
    public boolean locked;
    /**
     * Only the low two bits reach the writeSectionB header, so 6 is sent as 2.
     */
    public byte lapTypeCode;
    public boolean firstLap;
    public boolean countdownReached;
    
    /**
     * Byte size of each writeHeaderA field, indexed by mask bit: entry 1 is 6 for the 48-bit
     * distance and entry 2 is 3 for the 24-bit elapsedTime. If a field's encoding changes, its
     * width here must change too, or fitBitCount cuts packets in the wrong place.
     */
    public static final int[] BIT_WIDTHS = {2, 6, 3, 3, 2, 2, 2, 2, 1, 3, 3, 3, 1, 1, 2, 3, 3, 1, 2, 3, 3, 1, 1};
    /**
     * Width tables for writeEntryHeader and writeSectionB; they must be set before
     * writeChunksWithTable or collectChunks runs. They must match those methods' field sizes, e.g.
     * chunkBitsA[17] is 6 for odometer. chunkBitsA needs 24 entries because bit 23 carries
     * entryShortL.
     */
    public int[] chunkBitsA;
    public int[] chunkBitsB;
    
    public byte[] bytesA;
    public ByteBuffer bufferA;
    public ByteBuffer bufferB;
    public byte[] bytesB;
    /**
     * Byte sizes of writeSummary's groups by mask bit: 6 for the two 24-bit lap seconds, 3 for
     * lapSpeedAvg, 4 for each pair of shorts and 2 for the byte pair, 27 in all.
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
    
    /**
     * Only bits 0 to 47 are sent, so 2^48 + 5 goes out as 5.
     */
    public long distance;
    public int routeDistance;
    public int lapDistance;
    public short speed;
    /**
     * elapsedTime and timeOfDay are sent as 24 bits, so larger values wrap: 16777217 is sent as 1.
     */
    public int elapsedTime;
    public int timeOfDay;
    public short cadence;
    public short heartRate;
    public short power;
    public byte battery;
    /**
     * altitude, altitudeToTarget and climb go out as 24-bit two's complement: -5 becomes the short
     * 0xFFFB followed by the byte 0xFF.
     */
    public int altitude;
    public int altitudeToTarget;
    public int climb;
    public byte grade;
    public byte statusFlags;
    public byte lapDirection;
    public byte routeDirection;
    public int totalClimb;
    public byte heading;
    public byte sensorStatus;
    
    public byte phoneBattery;
    public byte notifyCount;
    public byte tripFormat;
    /**
     * alertByte and noticeWarningByte are shorts and take two bytes each, so chunkBitsA entries 3
     * and 21 must be 2.
     */
    public short alertByte;
    public byte entryByteD;
    public short maxSpeed;
    public short maxHeartRate;
    public short maxCadence;
    public short maxPower;
    public byte averageSlope;
    public byte peakSlope;
    public short averageSpeed;
    public short averageHeartRate;
    public short averageCadence;
    public short averagePower;
    public byte altitudeRate;
    public long odometer;
    /**
     * Sent whole as four bytes, so chunkBitsA[18] must be 4.
     */
    public int energy;
    public short powerIndex;
    public byte entryByteH;
    public short noticeWarningByte;
    public short entryShortL;
    
    public short lapSpeed;
    public int lapTime;
    public int rideDistance;
    public short lapCadence;
    public short lapHeartRate;
    public short lapPower;
    public short lapPowerIndex;
    public byte sumByteA;
    /**
     * These four are sent as 24 bits at writeSectionB mask bits 17 to 20.
     */
    public int distanceRemaining;
    public int timeRemaining;
    public int climbRemaining;
    public int sumInt24F;
    
    /**
     * Each start/end pair here shares one writeSummary mask bit and is written start first. For
     * example, lapStartLat and lapEndLat sit at bit 3 (value 8), which makes that group 4 bytes,
     * while the two E bytes at bit 7 make 2.
     */
    public byte lapStartCoordE;
    public byte lapEndCoordE;
    public short lapStartIndex;
    public short lapNumber;
    public int lapStartSeconds;
    public int lapEndSecondsCopy;
    public int lapSpeedAvg;
    public short lapStartLat;
    public short lapEndLat;
    public short lapStartCoordC;
    public short lapEndCoordC;
    public short lapStartCoordB;
    public short lapEndCoordB;
    public short lapStartCoordD;
    public short lapEndCoordD;

    /**
     * State that the computer keeps beside the packet fields: resetPending, pendingFlag and flagsI
     * steer tick, the lap copies come from sendLap, and the rest is cleared by resetAll, the
     * countdown target included, and set to -1 for features the device does not support.
     */
    public boolean resetPending;
    public boolean pendingFlag;
    public byte flagsI;
    public short lapStartIndexCopy;
    public int lapEndSeconds;
    public long elapsedMs;
    public int sampleCountA, sampleCountB, lastIndex;
    public int elapsedA, elapsedB, heartRateA, heartRateB, cadenceA, cadenceB, powerA, powerB;
    public int altA, altB, gradeA, gradeB, speedA, speedB, distA, distB, timeA, timeB, gearA, gearB;
    public int lapStartCopyB, lapSecA, lapSecB, lapSecC, lapSecD, lapSlotA, lapSlotB;
    public int lapCountA, countdownSeconds, countdownExtra;

    // Mask of the lowest selected fields whose widths add up to at most the given capacity.
    public static int fitBitCount(int bitmask, int capacity, int[] widthTable) {
        int bit = 1;
        int total = 0;
        // The loop scans the 24 mask bits. The break leaves bit on the first selected field that
        // overflows, so bit - 1 covers every lower bit, unselected ones included, and callers AND
        // the result with their mask. Example with BIT_WIDTHS and mask 31: 2+6+3+3 is 14, cadence
        // makes 16 > 15, so bit is 16 and 15 is returned. With no overflow, bit ends at 1 << 24
        // and 16777215 is returned.
        for (int i = 0; i < 24; i++) {
            if ((bitmask & bit) != 0) {
                total += widthTable[i];
                if (total > capacity) break;
            }
            bit <<= 1;
        }
        return bit - 1;
    }

    // Splits the selected fields into packets of at most 15 data bytes and passes each packet to the printer.
    public final synchronized void writeChunks(int totalBits, PacketCollector printer) {
        // A zero totalBits still sends one packet with an empty mask. Each width must be at most
        // 15: a wider first field would leave remaining unchanged and the loop would not end.
        int remaining = totalBits;
        int seq = 0;
        while (true) {
            int bitmask = fitBitCount(remaining, 15, BIT_WIDTHS);
            // With mask 31, the first pass sends bits 0 to 3 with hasMore set, and the second
            // sends only cadence with hasMore clear.
            boolean hasMore = (remaining & ~bitmask) != 0;
            writeHeaderA(bufferA, hasMore, (byte) seq, remaining & bitmask);
            // The same bytesA array and its written length go out on every pass, so the collector
            // must use or copy the bytes before the next packet overwrites them.
            // bufferA.position() is that length only if bufferA writes into bytesA from index 0.
            printer.add(bytesA, bufferA.position());
            seq = (byte) (seq + 1);
            if (!hasMore) break;
            // Dropping the sent bits makes the next fitBitCount start at the first unsent field.
            remaining &= ~bitmask;
        }
    }

    /**
     * Byte 0 holds hasMore in bit 0 and idle to locked in bits 1 to 4. Then come seq and the
     * 24-bit field mask. Fields follow in ascending bit order with fixed sizes, so the receiver
     * can parse them by the mask alone. clear() is called through Buffer so that the call binds to
     * the Buffer method.
     */
    public final void writeHeaderA(ByteBuffer payload, boolean hasMore, byte seq, int fieldMask) {
        ((java.nio.Buffer) payload).clear();
        payload.put((byte) (((byte) 0) | (hasMore ? (byte) 1 : (byte) 0) | (idle ? (byte) 2 : (byte) 0) | (recording ? (byte) 4 : (byte) 0) | (paused ? (byte) 8 : (byte) 0) | (locked ? (byte) 16 : (byte) 0)));
        payload.put(seq);
        // The mask goes out as 24 bits, low 16 first: 4259841 (bits 0, 16 and 22) is sent as short
        // 1, then byte 65.
        payload.putShort((short) (fieldMask & 65535));
        payload.put((byte) ((fieldMask >> 16) & 255));
        if ((fieldMask & 1) != 0) {
            payload.putShort(speed);
        }
        if ((fieldMask & 2) != 0) {
            // The low 32 bits are written before bits 32 to 47.
            payload.putInt((int) (distance & 4294967295L));
            payload.putShort((short) ((distance >> 32) & 65535));
        }
        if ((fieldMask & 4) != 0) {
            payload.putShort((short) (elapsedTime & 65535));
            // 70000 (0x011170) is written as short 4464, then byte 1.
            payload.put((byte) ((elapsedTime >> 16) & 255));
        }
        if ((fieldMask & 8) != 0) {
            payload.putShort((short) (timeOfDay & 65535));
            payload.put((byte) ((timeOfDay >> 16) & 255));
        }
        if ((fieldMask & 16) != 0) {
            payload.putShort(cadence);
        }
        if ((fieldMask & 32) != 0) {
            // Bit 5 has no source field and always sends a zero short, which still takes its
            // 2-byte width.
            payload.putShort((short) 0);
        }
        if ((fieldMask & 64) != 0) {
            payload.putShort(heartRate);
        }
        if ((fieldMask & 128) != 0) {
            payload.putShort(power);
        }
        if ((fieldMask & 256) != 0) {
            payload.put(battery);
        }
        if ((fieldMask & 512) != 0) {
            payload.putShort((short) (altitude & 65535));
            payload.put((byte) ((altitude >> 16) & 255));
        }
        if ((fieldMask & 1024) != 0) {
            payload.putShort((short) (altitudeToTarget & 65535));
            payload.put((byte) ((altitudeToTarget >> 16) & 255));
        }
        if ((fieldMask & 2048) != 0) {
            payload.putShort((short) (climb & 65535));
            payload.put((byte) ((climb >> 16) & 255));
        }
        if ((fieldMask & 4096) != 0) {
            payload.put(grade);
        }
        if ((fieldMask & 8192) != 0) {
            payload.put(statusFlags);
        }
        if ((fieldMask & 16384) != 0) {
            payload.put(lapDirection);
            payload.put(routeDirection);
        }
        if ((fieldMask & 32768) != 0) {
            // Only the low 24 bits of lapDistance, routeDistance and totalClimb are sent.
            payload.putShort((short) (lapDistance & 65535));
            payload.put((byte) ((lapDistance >> 16) & 255));
        }
        if ((fieldMask & 65536) != 0) {
            payload.putShort((short) (routeDistance & 65535));
            payload.put((byte) ((routeDistance >> 16) & 255));
        }
        // Bit 19 likewise sends three zero bytes.
        if ((fieldMask & 524288) != 0) {
            payload.putShort((short) 0);
            payload.put((byte) 0);
        }
        if ((fieldMask & 1048576) != 0) {
            payload.putShort((short) (totalClimb & 65535));
            payload.put((byte) ((totalClimb >> 16) & 255));
        }
        if ((fieldMask & 2097152) != 0) {
            payload.put(heading);
        }
        if ((fieldMask & 4194304) != 0) {
            payload.put(sensorStatus);
        }
    }

    // Same split as writeChunks, for the entry fields sized by chunkBitsA.
    public final synchronized void writeChunksWithTable(int totalBits, PacketCollector printer) {
        int remaining = totalBits;
        int seq = 0;
        while (true) {
            // fitBitCount reads chunkBitsA[i] for every selected bit i, so the table must cover
            // every bit the caller may set.
            int bitmask = fitBitCount(remaining, 15, chunkBitsA);
            boolean hasMore = (remaining & ~bitmask) != 0;
            writeEntryHeader(bufferA, hasMore, (byte) seq, remaining & bitmask);
            printer.add(bytesA, bufferA.position());
            seq = (byte) (seq + 1);
            if (!hasMore) break;
            remaining &= ~bitmask;
        }
    }

    /**
     * Uses the same header as writeHeaderA. Field sizes must match chunkBitsA.
     */
    public final void writeEntryHeader(ByteBuffer payload, boolean hasMore, byte seq, int fieldMask) {
        ((java.nio.Buffer) payload).clear();
        payload.put((byte) (((byte) 0) | (hasMore ? (byte) 1 : (byte) 0) | (idle ? (byte) 2 : (byte) 0) | (recording ? (byte) 4 : (byte) 0) | (paused ? (byte) 8 : (byte) 0) | (locked ? (byte) 16 : (byte) 0)));
        payload.put(seq);
        payload.putShort((short) (fieldMask & 65535));
        payload.put((byte) ((fieldMask >> 16) & 255));
        if ((fieldMask & 1) != 0) {
            payload.put(phoneBattery);
        }
        if ((fieldMask & 2) != 0) {
            payload.put(notifyCount);
        }
        if ((fieldMask & 4) != 0) {
            payload.put(tripFormat);
        }
        if ((fieldMask & 8) != 0) {
            payload.putShort(alertByte);
        }
        if ((fieldMask & 16) != 0) {
            payload.put(entryByteD);
        }
        if ((fieldMask & 32) != 0) {
            // Bit 5 here is a single zero byte, so chunkBitsA[5] is 1.
            payload.put((byte) 0);
        }
        if ((fieldMask & 64) != 0) {
            payload.putShort(maxSpeed);
        }
        if ((fieldMask & 128) != 0) {
            payload.putShort(maxHeartRate);
        }
        if ((fieldMask & 256) != 0) {
            payload.putShort(maxCadence);
        }
        if ((fieldMask & 512) != 0) {
            payload.putShort(maxPower);
        }
        if ((fieldMask & 1024) != 0) {
            payload.put(averageSlope);
        }
        if ((fieldMask & 2048) != 0) {
            payload.put(peakSlope);
        }
        if ((fieldMask & 4096) != 0) {
            payload.putShort(averageSpeed);
        }
        if ((fieldMask & 8192) != 0) {
            payload.putShort(averageHeartRate);
        }
        if ((fieldMask & 16384) != 0) {
            payload.putShort(averageCadence);
        }
        if ((fieldMask & 32768) != 0) {
            payload.putShort(averagePower);
        }
        if ((fieldMask & 65536) != 0) {
            payload.put(altitudeRate);
        }
        if ((fieldMask & 131072) != 0) {
            // Sends 48 bits of odometer, as in writeHeaderA.
            payload.putInt((int) (odometer & 4294967295L));
            payload.putShort((short) ((odometer >> 32) & 65535));
        }
        if ((fieldMask & 262144) != 0) {
            payload.putInt(energy);
        }
        if ((fieldMask & 524288) != 0) {
            payload.putShort(powerIndex);
        }
        if ((fieldMask & 1048576) != 0) {
            payload.put(entryByteH);
        }
        if ((fieldMask & 2097152) != 0) {
            payload.putShort(noticeWarningByte);
        }
        if ((fieldMask & 8388608) != 0) {
            payload.putShort(entryShortL);
        }
    }

    // Same split for the summary fields sized by chunkBitsB; a copy of each packet is stored in the sink.
    public final synchronized void collectChunks(int totalBits, MultiActionHandler sink) {
        int remaining = totalBits;
        int seq = 0;
        while (true) {
            // The widths in chunkBitsB follow writeSectionB, e.g. 3 for each of bits 17 to 20 and
            // 1 for bits 10, 11 and 16.
            int bitmask = fitBitCount(remaining, 15, chunkBitsB);
            boolean hasMore = (remaining & ~bitmask) != 0;
            writeSectionB(bufferA, hasMore, (byte) seq, remaining & bitmask);
            byte[] payload = bytesA;
            int payloadLen = bufferA.position();
            // bytesA is the same array on every pass, so each packet is copied before the next
            // one is built.
            byte[] copy = new byte[payloadLen];
            System.arraycopy(payload, 0, copy, 0, payloadLen);
            // sink.target must be an Object[] with a free slot from sink.index for every packet.
            // Each pass stores one copy and advances index, so a mask that needs three packets
            // uses three slots.
            int current = sink.index;
            ((Object[]) sink.target)[current] = copy;
            sink.index = current + 1;
            seq = (byte) (seq + 1);
            if (!hasMore) break;
            remaining &= ~bitmask;
        }
    }

    /**
     * Builds one packet for collectChunks. The frame matches writeHeaderA except for the flag bits
     * of byte 0, and the selected lap and remaining fields follow in bit order at the sizes
     * chunkBitsB must match, e.g. 3 bytes for lapTime at bit 4.
     */
    public final void writeSectionB(ByteBuffer payload, boolean hasMore, byte seq, int fieldMask) {
        ((java.nio.Buffer) payload).clear();
        // Here byte 0 holds hasMore in bit 0, lapTypeCode & 3 in bits 1-2, firstLap in bit 3 and countdownReached in
        // bit 4. For example, lapTypeCode 2 with hasMore gives 5.
        payload.put((byte) (((byte) 0) | (hasMore ? (byte) 1 : (byte) 0) | (byte) ((lapTypeCode & 3) << 1) | (firstLap ? (byte) 8 : (byte) 0) | (countdownReached ? (byte) 16 : (byte) 0)));
        payload.put(seq);
        payload.putShort((short) (fieldMask & 65535));
        payload.put((byte) ((fieldMask >> 16) & 255));
        if ((fieldMask & 1) != 0) {
            payload.putShort(lapSpeed);
        }
        if ((fieldMask & 2) != 0) {
            // Bits 1 to 3 and 11 to 16 are zero fields, and chunkBitsB must still count them.
            payload.putShort((short) 0);
        }
        if ((fieldMask & 4) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 8) != 0) {
            payload.putShort((short) 0);
        }
        if ((fieldMask & 16) != 0) {
            payload.putShort((short) (lapTime & 65535));
            payload.put((byte) ((lapTime >> 16) & 255));
        }
        if ((fieldMask & 32) != 0) {
            payload.putShort((short) (rideDistance & 65535));
            payload.put((byte) ((rideDistance >> 16) & 255));
        }
        if ((fieldMask & 64) != 0) {
            payload.putShort(lapCadence);
        }
        if ((fieldMask & 128) != 0) {
            payload.putShort(lapHeartRate);
        }
        if ((fieldMask & 256) != 0) {
            payload.putShort(lapPower);
        }
        if ((fieldMask & 512) != 0) {
            payload.putShort(lapPowerIndex);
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
            payload.putShort((short) (distanceRemaining & 65535));
            payload.put((byte) ((distanceRemaining >> 16) & 255));
        }
        if ((fieldMask & 262144) != 0) {
            payload.putShort((short) (timeRemaining & 65535));
            payload.put((byte) ((timeRemaining >> 16) & 255));
        }
        if ((fieldMask & 524288) != 0) {
            payload.putShort((short) (climbRemaining & 65535));
            payload.put((byte) ((climbRemaining >> 16) & 255));
        }
        if ((fieldMask & 1048576) != 0) {
            payload.putShort((short) (sumInt24F & 65535));
            payload.put((byte) ((sumInt24F >> 16) & 255));
        }
    }

    /**
     * Writes no hasMore or seq: byteVal, lapStartIndex, the low 16 bits of fieldMask and
     * lapNumber come first, then the groups for bits 1 to 7 in order. With all groups, the
     * packet is 7 + 27 = 34 bytes.
     */
    public final void writeSummary(ByteBuffer buffer, byte byteVal, int fieldMask) {
        ((java.nio.Buffer) buffer).clear();
        buffer.put(byteVal);
        buffer.putShort(lapStartIndex);
        // The mask is cut to 16 bits, though only bits 1 to 7 select data; bit 0 selects no group
        // (HEADER_SIZES[0] is 0) but is still sent.
        buffer.putShort((short) (fieldMask & 65535));
        buffer.putShort(lapNumber);
        // A mask of 6 writes 6 + 3 = 9 bytes after the 7-byte head, in the order of HEADER_SIZES.
        if ((fieldMask & 2) != 0) {
            buffer.putShort((short) (lapStartSeconds & 65535));
            buffer.put((byte) ((lapStartSeconds >> 16) & 255));
            buffer.putShort((short) (lapEndSecondsCopy & 65535));
            buffer.put((byte) ((lapEndSecondsCopy >> 16) & 255));
        }
        if ((fieldMask & 4) != 0) {
            buffer.putShort((short) (lapSpeedAvg & 65535));
            buffer.put((byte) ((lapSpeedAvg >> 16) & 255));
        }
        if ((fieldMask & 8) != 0) {
            buffer.putShort(lapStartLat);
            buffer.putShort(lapEndLat);
        }
        if ((fieldMask & 16) != 0) {
            buffer.putShort(lapStartCoordC);
            buffer.putShort(lapEndCoordC);
        }
        if ((fieldMask & 32) != 0) {
            buffer.putShort(lapStartCoordB);
            buffer.putShort(lapEndCoordB);
        }
        if ((fieldMask & 64) != 0) {
            buffer.putShort(lapStartCoordD);
            buffer.putShort(lapEndCoordD);
        }
        if ((fieldMask & 128) != 0) {
            buffer.put(lapStartCoordE);
            buffer.put(lapEndCoordE);
        }
    }
}
