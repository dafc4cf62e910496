/*
 * Helpers for reading and writing big-endian ints, one-byte-per-char strings and length-prefixed
 * byte arrays on streams. writeInt and readInt borrow a shared 8-byte scratch array through
 * synchronized take and release calls, and create a new one when another thread holds it.
 */
package app.secure;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    static byte[] spareBuffer = new byte[8];

    private static synchronized byte[] takeBuffer() {
        byte[] buffer = spareBuffer;
        spareBuffer = null;
        if (buffer != null) {
            return buffer;
        }
        return new byte[8];
    }

    private static synchronized void releaseBuffer(byte[] buffer) {
        if (buffer == null || buffer.length != 8) {
            return;
        }
        spareBuffer = buffer;
    }

    public static boolean readBoolean(InputStream s) throws IOException {
        // Only the value 1 reads as true.
        return readInt(s) == 1;
    }

    public static void writeInt(OutputStream s, int v) throws IOException {
        byte[] writeBuffer = takeBuffer();
        writeBuffer[0] = ((byte) ((v >>> 24) & 0xFF));
        writeBuffer[1] = ((byte) ((v >>> 16) & 0xFF));
        writeBuffer[2] = ((byte) ((v >>> 8) & 0xFF));
        writeBuffer[3] = ((byte) ((v >>> 0) & 0xFF));
        s.write(writeBuffer, 0, 4);
        releaseBuffer(writeBuffer);
    }

    public static int readInt(InputStream s) throws IOException {
        byte[] readBuffer = takeBuffer();
        int innerValue = 0;
        // A single read call must deliver all four bytes; otherwise the result is 0.
        if (s.read(readBuffer, 0, 4) == 4) {
            int ch1 = readBuffer[0] & 0xFF;
            int ch2 = readBuffer[1] & 0xFF;
            int ch3 = readBuffer[2] & 0xFF;
            int ch4 = readBuffer[3] & 0xFF;
            // Big-endian assembly: bytes 00 00 01 02 give 258.
            innerValue = (ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4;
        }
        releaseBuffer(readBuffer);
        return innerValue;
    }

    public static void writeString(OutputStream os, CharSequence strVal) throws IOException {
        int strLen = strVal.length();
        for (int i = 0; i < strLen; i++) {
            // OutputStream.write keeps only the low 8 bits, so each char is written as one byte.
            os.write(strVal.charAt(i));
        }
    }

    public static String readString(InputStream is, int length) throws IOException {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each byte becomes a char from 0 to 255; at the end of the stream read() returns -1,
            // which the mask turns into 255.
            char ch = (char) (is.read() & 0xFF);
            sb.append(ch);
        }
        return sb.toString();
    }

    public static byte[] readBytes(InputStream s) throws IOException {
        // The 4-byte length prefix comes first, and a negative length makes the array allocation
        // throw.
        int length = readInt(s);
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            // Reads repeat until the array is full, since one read may return fewer bytes than
            // asked.
            int count = s.read(buffer, offset, length - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
        return buffer;
    }
}
