package app.secure;

/**
 * Typed key/value store.
 */
public interface PreferenceStore {
    boolean remove(String key);

    boolean putInt(String key, int value);

    int getInt(String key, int defaultValue);

    boolean putLong(String key, long value);

    long getLong(String key, long defaultValue);

    boolean putString(String key, String value);

    String getString(String key, String defaultValue);

    /** Blocks until queued writes reached storage. */
    void flush();
}
