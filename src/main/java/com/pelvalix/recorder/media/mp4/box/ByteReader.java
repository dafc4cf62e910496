/*
 * Reads big-endian integers, byte ranges and UTF-8 strings from a byte array, advancing a single
 * position. setPosition and skipBytes move that position freely and no method checks it against
 * limit. A read past the array end therefore throws an out-of-bounds exception, and bytesLeft can
 * go negative.
 */
package com.pelvalix.recorder.media.mp4.box;

/**
 * Big-endian reader over a byte array with a read position.
 */
public class ByteReader {

    public byte[] bytes;
    private int position;
    private int limit;

    public ByteReader(int size) {
        this(new byte[size]);
    }

    public ByteReader(byte[] bytes) {
        this.bytes = bytes;
        // limit is the array length and never changes after construction.
        this.limit = bytes.length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int limit() {
        return limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void skipBytes(int count) {
        position += count;
    }

    public void readBytes(byte[] dst, int offset, int count) {
        System.arraycopy(bytes, position, dst, offset, count);
        position += count;
    }

    public int readUnsignedByte() {
        return bytes[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readUnsignedInt24() {
        return (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() {
        // Combines the bytes most significant first, so a top byte of 0x80 or above gives a
        // negative int.
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public long readUnsignedInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        // Both halves are read unsigned, so the low word never sign-extends into the high word.
        return (readUnsignedInt() << 32) | readUnsignedInt();
    }

    /**
     * Version 1 boxes carry 64-bit times, version 0 boxes 32-bit ones.
     */
    public long readTime(int version) {
        return version == 1 ? readLong() : readUnsignedInt();
    }

    public int readFixedPoint1616() {
        // Keeps only the integer part of a 16.16 value, using an arithmetic shift; for example,
        // 0x00018000 (1.5) gives 1.
        return readInt() >> 16;
    }

    public String readString(int length) {
        String s = new String(bytes, position, length, java.nio.charset.StandardCharsets.UTF_8);
        position += length;
        return s;
    }
}
