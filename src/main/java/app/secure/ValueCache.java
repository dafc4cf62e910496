package app.secure;

import java.util.HashMap;

/**
 * Decoded values (or BasePreferences.NULL_VALUE for removed keys) by key.
 */
public class ValueCache {
    private final HashMap<String, Object> values = new HashMap<>();

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
