/*
 * Wraps one shared Gson instance for parsing and serialising.
 */
package com.cmcm.cmgame.utils;

import com.cmcm.cmgame.common.log.GameLog;
import com.google.gson.Gson;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    /** Null when the text does not parse. */
    public static <T> T fromJson(Class<T> clazz, String json) {
        try {
            // Any exception Gson throws, including a type mismatch, is logged under the
            // gamesdk_json tag and becomes null.
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            GameLog.error("gamesdk_json", "fromJson error", e);
            return null;
        }
    }

    public static String toJson(Object obj) { return GSON.toJson(obj); }
}
