/*
 * Loads one interstitial ad through AdLoaderManager and shows it as soon as it loads. An inner
 * listener relays each ad event to the caller's listener, which is read at event time and so may
 * be set after load. destroy clears both references, so later callbacks neither relay nor show.
 */
package com.cmcm.cmgame.core.ad;

import android.app.Activity;

import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.factory.AdLoaderManager;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.loader.BaseAdLoader;
import com.cmcm.cmgame.ad.source.CsjAdSource;

/**
 * An interstitial (template) ad: loaded through the ad factory and shown once it is ready.
 */
public class InteractionAd {
    private final Activity activity;
    private AdListener listener;
    private BaseAdLoader loader;

    public InteractionAd(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new loader and replaces the stored one. The config carries two fixed
     * labels and the given code id.
     */
    public void load(String codeId) {
        loader = AdLoaderManager.create(activity, new AdConfig("穿山甲", "模板插屏", codeId), new CsjAdSource(),
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                        // Skips showing once destroy has run or while the activity is finishing.
                        if (loader != null && !activity.isFinishing()) {
                            loader.show();
                        }
                    }

                    @Override
                    public void onAdShow() {
                        if (listener != null) {
                            listener.onAdShow();
                        }
                    }

                    @Override
                    public void onAdClick() {
                        if (listener != null) {
                            listener.onAdClick();
                        }
                    }

                    @Override
                    public void onAdClose() {
                        if (listener != null) {
                            listener.onAdClose();
                        }
                    }

                    @Override
                    public void onEvent(String event, int code, String message) {
                        if (listener != null) {
                            listener.onEvent(event, code, message);
                        }
                    }
                }, null);
        // Called only after the field is set, so even a load callback delivered during load()
        // finds the loader.
        loader.load();
    }

    public BaseAdLoader getLoader() {
        return loader;
    }

    public void destroy() {
        loader = null;
        listener = null;
    }
}
