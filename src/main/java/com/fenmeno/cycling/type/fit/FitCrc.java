package com.fenmeno.cycling.type.fit;

/**
 * The CRC-16 of the FIT file format, computed four bits at a time.
 */
public final class FitCrc {

    private static final int[] TABLE = {
            0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
    };

    private FitCrc() {
    }

    /**
     * Continues crc over the first length bytes of bytes and returns the new value (16 bits).
     * Start a new CRC with 0.
     */
    public static int calc(byte[] bytes, int length, int crc) {
        for (int i = 0; i < length; i++) {
            int b = bytes[i] & 0xFF;
            int tmp = TABLE[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ TABLE[b & 0xF];
            tmp = TABLE[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ TABLE[(b >> 4) & 0xF];
        }
        return crc;
    }

    public static int calculate(byte[] bytes, int length, int crc) {
        return calc(bytes, length, crc);
    }
}
