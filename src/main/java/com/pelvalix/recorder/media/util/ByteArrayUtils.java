/*
 * Writes and reads big-endian ints and longs at a position, most significant byte first; the array
 * needs 4 bytes free per int and 8 per long from that position.
 */
package com.pelvalix.recorder.media.util;

/**
 * Big-endian ints and longs in byte arrays.
 */
public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    public static void putInt(int value, byte[] dst, int pos) {
        dst[pos] = (byte) (value >>> 24);
        dst[pos + 1] = (byte) (value >>> 16);
        dst[pos + 2] = (byte) (value >>> 8);
        dst[pos + 3] = (byte) value;
    }

    public static void putLong(long value, byte[] dst, int pos) {
        putInt((int) (value >>> 32), dst, pos);
        putInt((int) value, dst, pos + 4);
    }

    public static int readBigEndianInt(byte[] src) {
        return readBigEndianInt(src, 0);
    }

    public static int readBigEndianInt(byte[] src, int pos) {
        // Each byte is masked with 0xFF so sign extension does not spill into the higher bytes.
        return ((src[pos] & 0xFF) << 24) | ((src[pos + 1] & 0xFF) << 16) | ((src[pos + 2] & 0xFF) << 8) | (src[pos + 3] & 0xFF);
    }
}
