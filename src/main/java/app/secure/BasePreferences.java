/*
 * Typed preference access built on two abstract hooks, putValue and getValue, which subclasses
 * implement over byte storage. Each typed getter or setter passes its value along with a matching
 * static ValueEncoder or ValueDecoder that converts through ByteConversions, so storage only sees
 * byte arrays. remove stores the NULL_VALUE sentinel instead of deleting, and the subclass treats
 * that marker as absence.
 */
package app.secure;

import java.io.Serializable;

public abstract class BasePreferences implements PreferenceStore {

    /**
     * Sentinel compared by identity; a stored NULL_VALUE means the key was removed.
     */
    public static final Object NULL_VALUE = new Object();

    /**
     * Used by remove together with NULL_VALUE; it yields null instead of bytes.
     */
    static final ValueEncoder<?> nullIntEncoder = new ValueEncoder<Integer>() {

        @Override
        public byte[] encode(Integer value) {
            return null;
        }
    };

    static final ValueEncoder<?> intEncoder = new ValueEncoder<Integer>() {

        @Override
        public byte[] encode(Integer value) {
            return ByteConversions.intToBytes(value.intValue());
        }
    };

    static final ValueDecoder<?> intDecoder = new ValueDecoder<Integer>() {

        @Override
        public Integer decode(byte[] value) {
            return ByteConversions.bytesToInt(value);
        }
    };

    static final ValueEncoder<?> longEncoder = new ValueEncoder<Long>() {

        @Override
        public byte[] encode(Long value) {
            return ByteConversions.longToBytes(value.longValue());
        }
    };

    static final ValueDecoder<?> longDecoder = new ValueDecoder<Long>() {

        @Override
        public Long decode(byte[] value) {
            return ByteConversions.bytesToLong(value);
        }
    };

    static final ValueEncoder<?> floatEncoder = new ValueEncoder<Float>() {

        @Override
        public byte[] encode(Float value) {
            return ByteConversions.floatToBytes(value.floatValue());
        }
    };

    static final ValueDecoder<?> floatDecoder = new ValueDecoder<Float>() {

        @Override
        public Float decode(byte[] value) {
            return ByteConversions.bytesToFloat(value);
        }
    };

    static final ValueEncoder<?> stringEncoder = new ValueEncoder<String>() {

        @Override
        public byte[] encode(String value) {
            return ByteConversions.stringToBytes(value);
        }
    };

    static final ValueDecoder<?> stringDecoder = new ValueDecoder<String>() {

        @Override
        public String decode(byte[] value) {
            return ByteConversions.bytesToString(value);
        }
    };

    /**
     * Byte arrays pass through unchanged in both directions, as the same array object.
     */
    static final ValueEncoder<?> bytesEncoder = new ValueEncoder<byte[]>() {

        @Override
        public byte[] encode(byte[] value) {
            return value;
        }
    };

    static final ValueDecoder<?> bytesDecoder = new ValueDecoder<byte[]>() {

        @Override
        public byte[] decode(byte[] value) {
            return value;
        }
    };

    static final ValueEncoder<?> objectEncoder = new ValueEncoder<Serializable>() {

        @Override
        public byte[] encode(Serializable value) {
            return ByteConversions.serializableToBytes(value);
        }
    };

    static final ValueDecoder<?> objectDecoder = new ValueDecoder<Serializable>() {

        @Override
        public Serializable decode(byte[] value) {
            return ByteConversions.bytesToSerializable(value);
        }
    };

    @Override
    public boolean remove(String key) {
        return putValue(key, NULL_VALUE, nullIntEncoder);
    }

    @Override
    public boolean putInt(String key, int value) {
        return putValue(key, Integer.valueOf(value), intEncoder);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // When nothing is stored, the boxed default comes back and is unboxed here.
        return getValue(key, Integer.valueOf(defaultValue), intDecoder).intValue();
    }

    @Override
    public boolean putLong(String key, long value) {
        return putValue(key, Long.valueOf(value), longEncoder);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return getValue(key, Long.valueOf(defaultValue), longDecoder).longValue();
    }

    @Override
    public boolean putString(String key, String value) {
        return putValue(key, value, stringEncoder);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return getValue(key, defaultValue, stringDecoder);
    }

    /**
     * The encoder is passed untyped, so the caller must pair it with a value of the matching type;
     * the cast happens only when the value is written.
     */
    protected abstract <T> boolean putValue(String key, T value, ValueEncoder<?> encoder);

    protected abstract <T> T getValue(String key, T defaultValue, ValueDecoder<?> decoder);

    /**
     * Converters between stored bytes and typed values; each typed preference method uses one of
     * the static instances above.
     */
    public interface ValueDecoder<T> {

        T decode(byte[] bytes);
    }

    public interface ValueEncoder<T> {

        byte[] encode(T t);
    }
}
