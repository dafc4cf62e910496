/*
 * Converts values to and from byte arrays for the secure preferences. Fixed-width numbers go
 * through ByteBuffer in its default big-endian order, text through UTF-8, and other objects
 * through Java serialization. Each encoder has a matching decoder. The number decoders check the
 * exact width (4 for int and float, 8 for long) before reading, so bytes stored as another type
 * decode to null rather than to a wrong number.
 */
package app.secure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Value to byte conversions of the secure preferences (big-endian numbers, UTF-8 text, Java
 * serialization). Decoders return null (or 0) for input of the wrong size.
 */
public class ByteConversions {

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static Integer bytesToInt(byte[] bytes) {
        // Null or any length other than 4 gives null; e.g. the 8 bytes of a long return null here
        // instead of its first half.
        return bytes == null || bytes.length != 4 ? null : ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static Long bytesToLong(byte[] bytes) {
        return bytes == null || bytes.length != 8 ? null : ByteBuffer.wrap(bytes).getLong();
    }

    public static byte[] floatToBytes(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    public static Float bytesToFloat(byte[] bytes) {
        return bytes == null || bytes.length != 4 ? null : ByteBuffer.wrap(bytes).getFloat();
    }

    public static byte[] stringToBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] serializableToBytes(Serializable value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream before toByteArray flushes its buffered block data, so
        // the array holds the complete stream.
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(value);
        } catch (IOException e) {
            // Any write failure, such as a field that is not serializable, yields null rather than
            // partial bytes.
            return null;
        }
        return out.toByteArray();
    }

    public static Serializable bytesToSerializable(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Serializable) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
