package com.cmcm.cmgame.utils;

import android.webkit.WebResourceResponse;

/**
 * Holds the first packet of the game being shown, so the WebView is served its files locally.
 */
public class PreloadManager {
    private static final PreloadManager INSTANCE = new PreloadManager();
    private FirstPacketManager firstPacket;

    public static PreloadManager getInstance() { return INSTANCE; }

    public synchronized void preload(String gameUrl) {
        if (AppContext.getContext() == null) {
            return;
        }
        firstPacket = new FirstPacketManager(AppContext.getContext());
        firstPacket.setUrl(gameUrl);
    }

    public synchronized WebResourceResponse interceptRequest(String url) {
        return firstPacket == null ? null : firstPacket.interceptRequest(url);
    }

    public synchronized void release() {
        firstPacket = null;
    }
}
