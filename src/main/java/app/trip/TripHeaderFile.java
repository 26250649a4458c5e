/*
 * Parses a versioned binary trip header into DeviceSettings and computes its CRC-32. The static
 * block derives three byte sizes, one per layout, from tables of field widths. readHeader is
 * static and independent of any instance: it uses a file's leading version int to pick the size
 * the file must have, then parses the fields in big-endian order. checksum serializes the header
 * given to the constructor into the scratch buffer with the same field order and version
 * thresholds, so it covers the fields readHeader would parse for that version.
 */
package app.trip;

import app.sensor.DeviceSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public final class TripHeaderFile {
    public static final int V1_HEADER_SIZE;
    public static final int V2_HEADER_SIZE;
    public static final int MAX_HEADER_SIZE;

    static {
        // Field sizes in bits of the header for each format version
        int[] fieldBits = {32, 32, 64, 64, 64, 64, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
                32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 64, 32,
                32, 32, 32, 32};
        int total = 0;
        for (int i = 0; i < fieldBits.length; i++) total += fieldBits[i];
        // Each table lists field widths in bits, and the sum divided by 8 gives the byte size of
        // that layout.
        V1_HEADER_SIZE = total / 8;
        // The V2 table repeats the V1 widths and appends a 64-bit field and one lap record, so
        // V2_HEADER_SIZE equals V1_HEADER_SIZE + 8 + LapStream.RECORD_SIZE.
        int[] fieldBits2 = {32, 32, 64, 64, 64, 64, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
                32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 64, 32,
                32, 32, 32, 32, 64, LapStream.RECORD_SIZE * 8};
        int total2 = 0;
        for (int i = 0; i < fieldBits2.length; i++) total2 += fieldBits2[i];
        V2_HEADER_SIZE = total2 / 8;
        // This layout appends to V2 two 16-bit, six 8-bit and two 32-bit fields plus an 8192-bit
        // block, 1042 bytes in all, so MAX_HEADER_SIZE equals V2_HEADER_SIZE + 1042.
        int[] fieldBits3 = {32, 32, 64, 64, 64, 64, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
                32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 64, 32,
                32, 32, 32, 32, 64, LapStream.RECORD_SIZE * 8, 16, 16, 8, 8, 8, 8, 8, 8, 32, 32, 8192};
        int total3 = 0;
        for (int i = 0; i < fieldBits3.length; i++) total3 += fieldBits3[i];
        MAX_HEADER_SIZE = total3 / 8;
    }

    /**
     * Scratch area sized to the largest layout, which checksum rewrites from offset 0 on each
     * call; byteBuffer wraps this same array, so the CRC reads exactly what was put through
     * byteBuffer.
     */
    public final byte[] buffer = new byte[MAX_HEADER_SIZE];
    public final ByteBuffer byteBuffer = ByteBuffer.wrap(this.buffer);
    /**
     * Header that checksum serializes; its magic decides which version-specific fields are
     * included.
     */
    public DeviceSettings header;

    public TripHeaderFile(DeviceSettings header) {
        this.header = header;
    }

    /**
     * Returns null when the file is missing, shorter than 4 bytes, or not exactly the size
     * expected for its version; read errors are rethrown as RuntimeException.
     */
    public static DeviceSettings readHeader(File file) {
        if (file.exists()) {
            int fileSize = (int) file.length();
            byte[] data = new byte[fileSize];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                fis.read(data);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e2) {
                    }
                }
            }
            if (fileSize >= 4) {
                // ByteBuffer.wrap uses big-endian order, so multi-byte fields are read most
                // significant byte first, the same order checksum writes them.
                ByteBuffer bb = ByteBuffer.wrap(data);
                int version = bb.getInt();
                // The expected file size depends on the format version in the first int
                int expectedSize;
                if (version == 6578548) {
                    expectedSize = V1_HEADER_SIZE;
                } else if (version == 23355764) {
                    expectedSize = V2_HEADER_SIZE;
                } else {
                    expectedSize = MAX_HEADER_SIZE;
                }
                // Only an exact size match is parsed: a file starting with 6578548 must be exactly
                // V1_HEADER_SIZE bytes, so a file of MAX_HEADER_SIZE bytes with that version
                // yields null. Any version other than the two named values, including unknown
                // ones, is measured against MAX_HEADER_SIZE.
                if (fileSize == expectedSize) {
                    DeviceSettings h = new DeviceSettings();
                    h.magic = version;
                    h.checksum = bb.getInt();
                    h.stampA = bb.getLong();
                    h.stampB = bb.getLong();
                    h.stampD = bb.getLong();
                    h.stampE = bb.getLong();
                    h.levelA = bb.getFloat();
                    h.levelB = bb.getFloat();
                    h.levelC = bb.getFloat();
                    h.levelD = bb.getFloat();
                    h.levelE = bb.getFloat();
                    h.indexA = bb.getInt();
                    h.levelF = bb.getFloat();
                    h.levelG = bb.getFloat();
                    h.levelH = bb.getFloat();
                    h.indexD = bb.getInt();
                    h.levelI = bb.getFloat();
                    h.levelJ = bb.getFloat();
                    h.levelK = bb.getFloat();
                    h.indexG = bb.getInt();
                    h.offsetA = bb.getFloat();
                    h.offsetB = bb.getFloat();
                    h.offsetC = bb.getFloat();
                    h.indexH = bb.getInt();
                    h.offsetD = bb.getFloat();
                    h.offsetE = bb.getFloat();
                    h.offsetF = bb.getFloat();
                    h.indexI = bb.getInt();
                    h.accelX = bb.getFloat();
                    h.accelY = bb.getFloat();
                    h.accelMode = bb.getInt();
                    h.gyroX = bb.getFloat();
                    h.gyroY = bb.getFloat();
                    h.gyroMode = bb.getInt();
                    h.magX = bb.getFloat();
                    h.magY = bb.getFloat();
                    h.magMode = bb.getInt();
                    h.tiltX = bb.getFloat();
                    h.tiltY = bb.getFloat();
                    h.tiltMode = bb.getInt();
                    h.pressureA = bb.getFloat();
                    h.pressureB = bb.getFloat();
                    h.pressureMode = bb.getInt();
                    h.tempA = bb.getFloat();
                    h.tempB = bb.getFloat();
                    h.tempMode = bb.getInt();
                    h.countA = bb.getInt();
                    h.countB = bb.getInt();
                    h.countC = bb.getInt();
                    h.timeA = bb.getLong();
                    h.rateA = bb.getFloat();
                    h.rateB = bb.getFloat();
                    h.rateC = bb.getFloat();
                    h.rateD = bb.getFloat();
                    h.rateE = bb.getFloat();
                    // Fields added by later layouts are read only when the version reaches the
                    // listed value; a V1 header gets stampC 0 and this code does not touch its
                    // dataBuffer, which is otherwise filled with as many bytes as that array
                    // holds.
                    if (version >= 23355764) {
                        h.stampC = bb.getLong();
                        bb.get(h.dataBuffer);
                    } else {
                        h.stampC = 0L;
                    }
                    if (version >= 40132980) {
                        h.flagShortA = bb.getShort();
                        h.flagShortB = bb.getShort();
                        h.flagByteA = bb.get();
                        h.flagByteB = bb.get();
                        h.flagByteC = bb.get();
                        h.flagByteD = bb.get();
                        h.flagByteE = bb.get();
                        h.flagByteF = bb.get();
                        h.indexB = bb.getInt();
                        h.indexC = bb.getInt();
                        // curveTable is filled to its own length, so the bytes consumed here
                        // depend on that array's size.
                        for (int i = 0; i < h.curveTable.length; i++) {
                            h.curveTable[i] = bb.getFloat();
                        }
                    }
                    return h;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Writes the header into buffer in the same order readHeader parses it and returns the CRC-32
     * of the bytes written, cast to int so the value may be negative.
     */
    public final int checksum() {
        ByteBuffer bb = this.byteBuffer;
        ((Buffer) bb).clear();
        // The first two slots, which hold the version and the stored checksum in the file, are
        // written as zero, so the result does not depend on the checksum value already in header.
        bb.putInt(0);
        bb.putInt(0);
        bb.putLong(this.header.stampA);
        bb.putLong(this.header.stampB);
        bb.putLong(this.header.stampD);
        bb.putLong(this.header.stampE);
        bb.putFloat(this.header.levelA);
        bb.putFloat(this.header.levelB);
        bb.putFloat(this.header.levelC);
        bb.putFloat(this.header.levelD);
        bb.putFloat(this.header.levelE);
        bb.putInt(this.header.indexA);
        bb.putFloat(this.header.levelF);
        bb.putFloat(this.header.levelG);
        bb.putFloat(this.header.levelH);
        bb.putInt(this.header.indexD);
        bb.putFloat(this.header.levelI);
        bb.putFloat(this.header.levelJ);
        bb.putFloat(this.header.levelK);
        bb.putInt(this.header.indexG);
        bb.putFloat(this.header.offsetA);
        bb.putFloat(this.header.offsetB);
        bb.putFloat(this.header.offsetC);
        bb.putInt(this.header.indexH);
        bb.putFloat(this.header.offsetD);
        bb.putFloat(this.header.offsetE);
        bb.putFloat(this.header.offsetF);
        bb.putInt(this.header.indexI);
        bb.putFloat(this.header.accelX);
        bb.putFloat(this.header.accelY);
        bb.putInt(this.header.accelMode);
        bb.putFloat(this.header.gyroX);
        bb.putFloat(this.header.gyroY);
        bb.putInt(this.header.gyroMode);
        bb.putFloat(this.header.magX);
        bb.putFloat(this.header.magY);
        bb.putInt(this.header.magMode);
        bb.putFloat(this.header.tiltX);
        bb.putFloat(this.header.tiltY);
        bb.putInt(this.header.tiltMode);
        bb.putFloat(this.header.pressureA);
        bb.putFloat(this.header.pressureB);
        bb.putInt(this.header.pressureMode);
        bb.putFloat(this.header.tempA);
        bb.putFloat(this.header.tempB);
        bb.putInt(this.header.tempMode);
        bb.putInt(this.header.countA);
        bb.putInt(this.header.countB);
        bb.putInt(this.header.countC);
        bb.putLong(this.header.timeA);
        bb.putFloat(this.header.rateA);
        bb.putFloat(this.header.rateB);
        bb.putFloat(this.header.rateC);
        bb.putFloat(this.header.rateD);
        bb.putFloat(this.header.rateE);
        // The same version thresholds as readHeader decide which trailing fields are hashed, so a
        // V1 header hashes only its base fields.
        if (this.header.magic >= 23355764) {
            bb.putLong(this.header.stampC);
            bb.put(this.header.dataBuffer);
        }
        if (this.header.magic >= 40132980) {
            bb.putShort(this.header.flagShortA);
            bb.putShort(this.header.flagShortB);
            bb.put(this.header.flagByteA);
            bb.put(this.header.flagByteB);
            bb.put(this.header.flagByteC);
            bb.put(this.header.flagByteD);
            bb.put(this.header.flagByteE);
            bb.put(this.header.flagByteF);
            bb.putInt(this.header.indexB);
            bb.putInt(this.header.indexC);
            for (float f : this.header.curveTable) {
                bb.putFloat(f);
            }
        }
        CRC32 crc = new CRC32();
        crc.reset();
        // Only bytes up to the current position are hashed, so any tail left in the scratch buffer
        // by an earlier, larger header never enters the CRC.
        crc.update(this.buffer, 0, bb.position());
        return (int) crc.getValue();
    }
}
