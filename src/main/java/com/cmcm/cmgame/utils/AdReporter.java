/*
 * Caches the ad config in a static field. The field is filled either by loadAdConfig on the thread
 * pool or lazily on the first getConfig, and reset clears it. getConfig walks the nested maps from
 * most specific to default and converts the first match to the requested type. The report methods
 * send cmgame_ad events.
 */
package com.cmcm.cmgame.utils;

import android.text.TextUtils;

import com.cmcm.cmgame.gamedata.AdConfigCache;
import com.cmcm.cmgame.gamedata.bean.CmGameAdConfig;
import com.cmcm.cmgame.report.EventReporter;

import java.util.Map;

/**
 * Ad switches and delays from the ad config, and ad event reports.
 * The config holds appId -> gameId -> group -> {key: value}; "default" stands for any app or game.
 */
public class AdReporter {
    /**
     * Shared between the pool task and callers. Every read and write holds the class lock.
     */
    private static CmGameAdConfig adConfig;

    public interface AdConfigCallback {
        void onAdConfig(CmGameAdConfig adConfig);
    }

    public static void loadAdConfig(final AdConfigCallback callback) {
        ThreadPoolUtil.execute(new ThreadPoolUtil.NamedRunnable() {
            @Override
            public String getName() {
                return "loadAdConfig";
            }

            @Override
            public void run() {
                // Loading runs outside the lock so readers are not blocked meanwhile. The callback
                // then runs inside the pool task, not on the caller's thread.
                CmGameAdConfig config = AdConfigCache.loadAdConfig();
                synchronized (AdReporter.class) {
                    adConfig = config;
                }
                if (callback != null) {
                    callback.onAdConfig(config);
                }
            }
        });
    }

    private static synchronized CmGameAdConfig config() {
        // A null result is not remembered, so each call retries loading until one returns a
        // config.
        if (adConfig == null) {
            adConfig = AdConfigCache.loadAdConfig();
        }
        return adConfig;
    }

    /**
     * After this, the next config read loads again from AdConfigCache.
     */
    public static synchronized void reset() {
        adConfig = null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getConfig(String gameId, String key, T defValue, Class<T> type) {
        CmGameAdConfig config = config();
        if (config == null || config.getAdConfig() == null) {
            return defValue;
        }
        // Lookup order for app id A and game id G is A/G, A/default, default/G, then
        // default/default. An empty game id makes both game steps default.
        String[] apps = {AppContext.getAppId(), "default"};
        String[] games = {TextUtils.isEmpty(gameId) ? "default" : gameId, "default"};
        for (String app : apps) {
            // A null app id skips that whole step.
            Map<String, Map<String, Map<String, Object>>> byApp = app == null ? null : config.getAdConfig().get(app);
            if (byApp == null) {
                continue;
            }
            for (String game : games) {
                Map<String, Map<String, Object>> groups = byApp.get(game);
                if (groups == null) {
                    continue;
                }
                // Within one game entry, the first group whose values contain the key wins. Which
                // group comes first follows the map's iteration order.
                for (Map<String, Object> values : groups.values()) {
                    if (values != null && values.containsKey(key)) {
                        // A key that is found but fails conversion returns the default rather than
                        // searching further.
                        return convert(values.get(key), defValue, type);
                    }
                }
            }
        }
        return defValue;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, T defValue, Class<T> type) {
        try {
            if (type == boolean.class || type == Boolean.class) {
                // Only the text true, in any letter case, gives true. Anything else, including a
                // null value that becomes the text null, gives false.
                return (T) Boolean.valueOf(String.valueOf(value));
            }
            if (type == int.class || type == Integer.class) {
                // Numbers go through double and are truncated toward zero: 3.7 gives 3 and -2.9
                // gives -2. Non-numeric text throws and yields the default.
                return (T) Integer.valueOf((int) Double.parseDouble(String.valueOf(value)));
            }
            if (type == long.class || type == Long.class) {
                return (T) Long.valueOf((long) Double.parseDouble(String.valueOf(value)));
            }
            if (type == String.class) {
                return (T) String.valueOf(value);
            }
            // Other types are cast directly. A mismatch throws ClassCastException, which returns
            // the default.
            return type.cast(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static void report(String gameId, int adType, int action) {
        // Reports without an ad id send an empty string in its place.
        report(gameId, adType, action, "");
    }

    public static void report(String gameId, int adType, int action, String adId) {
        EventReporter.getInstance().send("cmgame_ad", "game_id", gameId, "ad_type", adType,
                "action", action, "ad_id", adId);
    }
}
