package cache.flags;

import com.tencent.mmkv.MMKV;

/**
 * One-time flags kept in MMKV under "cache_flag_" + name, e.g. red dots seen or consent given.
 */
public class CacheFlags {
    private static final String PREFIX = "cache_flag_";

    public static void setFlag(String name) {
        MMKV.defaultMMKV().encode(PREFIX + name, true);
    }

    public static boolean isSet(String name) {
        return MMKV.defaultMMKV().decodeBool(PREFIX + name, false);
    }

    public static void clear(String name) {
        MMKV.defaultMMKV().removeValueForKey(PREFIX + name);
    }
}
