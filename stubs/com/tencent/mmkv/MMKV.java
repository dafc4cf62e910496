/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv): the real library loads a native library that the
 * JVM hosts cannot load. This replacement keeps each MMKV instance in a SharedPreferences file
 * ("mmkv_" + id), with the members the app calls. Ints are kept as longs, so that, as in MMKV, a
 * number written as one type reads back as the other.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    private static Context sContext;
    private static final Map<String, MMKV> INSTANCES = new java.util.HashMap<>();

    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static String initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
        return sContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    public static MMKV mmkvWithID(String id) {
        if (sContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        synchronized (INSTANCES) {
            MMKV kv = INSTANCES.get(id);
            if (kv == null) {
                kv = new MMKV(sContext.getSharedPreferences("mmkv_" + id, Context.MODE_PRIVATE));
                INSTANCES.put(id, kv);
            }
            return kv;
        }
    }

    public boolean encode(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); return true; }
    public boolean encode(String key, int value) { prefs.edit().putLong(key, value).apply(); return true; }
    public boolean encode(String key, long value) { prefs.edit().putLong(key, value).apply(); return true; }
    public boolean encode(String key, float value) { prefs.edit().putFloat(key, value).apply(); return true; }
    public boolean encode(String key, String value) { prefs.edit().putString(key, value).apply(); return true; }
    public boolean encode(String key, Set<String> value) { prefs.edit().putStringSet(key, value).apply(); return true; }

    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public boolean decodeBool(String key, boolean defaultValue) { return prefs.getBoolean(key, defaultValue); }
    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int defaultValue) { return (int) prefs.getLong(key, defaultValue); }
    public long decodeLong(String key) { return decodeLong(key, 0L); }
    public long decodeLong(String key, long defaultValue) { return prefs.getLong(key, defaultValue); }
    public float decodeFloat(String key, float defaultValue) { return prefs.getFloat(key, defaultValue); }
    public boolean encode(String key, double value) { prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply(); return true; }
    public double decodeDouble(String key, double defaultValue) { return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0L)) : defaultValue; }
    public String decodeString(String key) { return decodeString(key, null); }
    public String decodeString(String key, String defaultValue) { return prefs.getString(key, defaultValue); }
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) { return prefs.getStringSet(key, defaultValue); }

    public boolean containsKey(String key) { return prefs.contains(key); }
    public void removeValueForKey(String key) { prefs.edit().remove(key).apply(); }
    public String[] allKeys() { return prefs.getAll().keySet().toArray(new String[0]); }
    public void clearAll() { prefs.edit().clear().apply(); }

    /**
     * Returns the backing map of stored values; MMKV's own getAll() throws
     * UnsupportedOperationException and points callers to allKeys().
     */
    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return (int) prefs.getLong(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefs.contains(key); }
    @Override public Editor edit() { return this; }
    /**
     * Forwards the listener to the backing SharedPreferences, so it fires on changes; MMKV's own
     * version throws UnsupportedOperationException instead.
     */
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { prefs.registerOnSharedPreferenceChangeListener(listener); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { prefs.unregisterOnSharedPreferenceChangeListener(listener); }

    @Override public Editor putString(String key, String value) { encode(key, value); return this; }
    @Override public Editor putStringSet(String key, Set<String> values) { encode(key, values); return this; }
    @Override public Editor putInt(String key, int value) { encode(key, value); return this; }
    @Override public Editor putLong(String key, long value) { encode(key, value); return this; }
    @Override public Editor putFloat(String key, float value) { encode(key, value); return this; }
    @Override public Editor putBoolean(String key, boolean value) { encode(key, value); return this; }
    @Override public Editor remove(String key) { removeValueForKey(key); return this; }
    @Override public Editor clear() { clearAll(); return this; }
    @Override public boolean commit() { return true; }
    @Override public void apply() { }
}
