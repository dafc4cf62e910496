/*
 * Reads a file through a read-only RandomAccessFile while keeping its own position counter. skip,
 * read and seek advance that counter, and peek uses it to rewind. The length is taken once at
 * open. Errors are printed and reported through return values, never thrown; after a failed read
 * or skip the counter moves to the length, marking the end.
 */
package com.pelvalix.recorder.media.mp4repair.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableFileReader {
    private RandomAccessFile file;
    private long position;
    private long length;

    public SeekableFileReader(String filePath) throws IOException {
        file = new RandomAccessFile(filePath, "r");
        position = 0;
        length = file.length();
    }

    public int skip(long bytesToSkip) {
        int skippedBytes = -1;
        if (bytesToSkip > 0) {
            try {
                // The skip is clamped to the bytes left, so at end of file it returns 0 and leaves
                // the position unchanged; a request of 0 or less returns -1.
                long skipped = Math.max(0, Math.min(bytesToSkip, file.length() - file.getFilePointer()));
                file.seek(file.getFilePointer() + skipped);
                skippedBytes = (int) Math.min(skipped, Integer.MAX_VALUE);
                if (skippedBytes != -1) {
                    advance(skipped);
                    return skippedBytes;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bytesToSkip > 0) {
            position = length;
        }
        return skippedBytes;
    }

    public int read(byte[] buffer, int offset, int maxBytesToRead) {
        int readBytes = -1;
        try {
            readBytes = file.read(buffer, offset, maxBytesToRead);
            if (readBytes != -1) {
                advance(readBytes);
                return readBytes;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached at end of file or on an IOException.
        position = length;
        return readBytes;
    }

    public int peek(byte[] buffer, int offset, int length) {
        int readBytes = -1;
        try {
            readBytes = file.read(buffer, offset, length);
            if (readBytes != -1) {
                // Rewinds to the tracked position, so that position must match the file pointer
                // before peeking; a read that returns -1 has not moved the pointer.
                file.seek(position);
                return readBytes;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readBytes;
    }

    public void seek(long offset) {
        try {
            file.seek(offset);
            position = file.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getPosition() {
        return position;
    }

    public long getLength() {
        return length;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void advance(long bytes) {
        if (bytes != -1) {
            position += bytes;
        }
    }
}
