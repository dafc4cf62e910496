package com.cmcm.cmgame.ad.config;

/** Hears a loader's status changes (10 loading, 20 loaded, 30 failed, 40 render failed, 50 shown). */
public interface AdCallback {
    void onStatus(String loaderName, byte status);
}
