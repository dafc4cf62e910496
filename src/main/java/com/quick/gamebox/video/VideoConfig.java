/*
 * Holds process-wide video settings in static fields; only the cache-with-play flag is readable
 * here, and it stays false unless set elsewhere.
 */
package com.quick.gamebox.video;

import com.quick.gamebox.video.events.VideoModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoConfig {
    private static boolean cacheWithPlay;
    private static Map<Integer, VideoModel> videoModels = new ConcurrentHashMap();

    public static boolean isCacheWithPlay() {
        return cacheWithPlay;
    }

}
