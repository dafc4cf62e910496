/*
 * Stores a UTF-8 description as a trailer at the end of an existing file, and reads or blanks it
 * again. The trailer is the description bytes, then a 4-byte big-endian length, then the 4-byte
 * DECORATOR_FLAG marker, all written through RandomAccessFile. Readers find it from the end: the
 * marker at length-4, the length at length-8, and the text just before. The file never shrinks;
 * clearing only overwrites one byte.
 */
package com.pelvalix.recorder.media.util;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class FileDecorator {


    public static void appendDescription(File src, String desc, boolean replace) throws Exception {
        if (src == null || !src.exists()) {
            throw new IllegalArgumentException("File is not exist");
        }

        if (!src.canRead() || !src.canWrite()) {
            throw new IllegalStateException("Permission denied when writing file");
        }

        if (TextUtils.isEmpty(desc)) {
            Logger.warn("FileDecorater", "'Description' is empty, have not append any thing to file");
            return;
        }

        byte[] d = null;
        try {
            d = desc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }

        // Opened before clearing so clearDescription can reuse it. The close argument there is
        // false because the append below still needs the writer; the finally block closes it.
        RandomAccessFile writer = new RandomAccessFile(src, "rw");
        try {
        if (replace) {
            clearDescription(src, writer, false);
        }

        int pos = d.length;
        // Writes at the current end even after a replace, since clearing leaves the old trailer in
        // place; readDescription then finds this new trailer, which is last.
        writer.seek(src.length());
        writer.write(d);
        writer.writeInt(pos);
        writer.writeInt(DECORATOR_FLAG);
        } finally {
            closeQuietly(writer);
        }
    }

    public static String readDescription(File file) throws IOException {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("file is not exist");
        }

        if (!file.canRead()) {
            throw new IllegalStateException("Permission denied when reading file");
        }

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
        long fileLength = file.length();
        // A file shorter than 4 bytes makes this position negative, and RandomAccessFile.seek
        // rejects that with IOException.
        raf.seek(fileLength - 4);
        if (raf.readInt() != DECORATOR_FLAG) {
            Logger.warn("FileDecorater", "This file is either not Acme File or have not description info");
            return null;
        }

        raf.seek(fileLength - 8);
        int descriptionLen = raf.readInt();
        // Rejects lengths that would start before offset 0; a 100-byte file allows at most 92
        // description bytes.
        if (descriptionLen < 0 || descriptionLen > fileLength - 8) {
            Logger.warn("FileDecorater", "Description length is out of file range: " + descriptionLen);
            return null;
        }
        raf.seek(fileLength - 8 - descriptionLen);

        byte[] buffer = new byte[descriptionLen];
        raf.read(buffer);
        return new String(buffer, "UTF-8");
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * Does not truncate. It writes a single 0 byte over the first description byte and leaves
     * length and marker intact. readDescription then still finds a trailer of the same length, now
     * starting with 0. The close argument decides whether this method closes the caller's writer
     * on return.
     */
    public static void clearDescription(File file, RandomAccessFile writer, boolean close) throws IOException {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("file is not exist");
        }

        if (!file.canRead()) {
            throw new IllegalStateException("Permission denied when writing file");
        }

        long pos = file.length();
        writer.seek(pos - 4);
        boolean exist = writer.readInt() == DECORATOR_FLAG;

        if (!exist) {
            Logger.warn("FileDecorater", "Don't detect Acme file description data, nothing need to clear.");
            if (close)
                closeQuietly(writer);
            return;
        }

        writer.seek(pos - 8);
        int size = writer.readInt();
        if (size < 0 || size > pos - 8) {
            Logger.warn("FileDecorater", "Description length is out of file range: " + size);
            if (close)
                closeQuietly(writer);
            return;
        }
        writer.seek(pos - 8 - size);
        writer.writeByte(0);
        if (close)
            closeQuietly(writer);
    }

    /**
     * Close failures are printed and swallowed, so they never replace an exception already leaving
     * the caller's try block.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The marker is written and read as the final four bytes; a different value would make
     * existing trailers unreadable.
     */
    private static final int DECORATOR_FLAG = 938477123;
}
