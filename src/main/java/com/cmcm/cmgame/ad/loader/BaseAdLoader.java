/*
 * Tracks one ad's status and reports each change: load sets 10 and then calls the subclass's
 * loadAd, show calls showAd and then sets 50, and onLoadFailed sets 30 and also tells the
 * listener.
 */
package com.cmcm.cmgame.ad.loader;

import android.app.Activity;

import com.cmcm.cmgame.ad.config.AdCallback;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.source.AdSource;

/**
 * Loads and shows one ad of one source. {@code ad} is the activity the ad shows in.
 */
public abstract class BaseAdLoader {
    protected Activity context;
    protected Activity ad;
    protected String codeId;
    protected AdConfig config;
    protected AdSource source;
    protected AdListener listener;
    protected AdCallback callback;
    private byte status;

    public BaseAdLoader(Activity context, AdConfig config, AdSource source, AdListener listener, AdCallback callback) {
        this.context = context;
        // Both fields hold the same activity.
        this.ad = context;
        this.config = config;
        this.codeId = config.getCodeId();
        this.source = source;
        this.listener = listener;
        this.callback = callback;
    }

    public void load() {
        // The status is set before loadAd, so a loader that fails at once, such as
        // DefaultAdLoader, ends at 30 rather than 10.
        setStatus((byte) 10);
        loadAd();
    }

    public void show() {
        showAd();
        setStatus((byte) 50);
    }

    protected abstract void loadAd();

    protected abstract void showAd();

    protected String getLoaderName() {
        return "default";
    }

    protected void onLoadFailed() {
        setStatus((byte) 30);
        if (listener != null) {
            listener.onEvent("onLoadFailed", 0, getLoaderName());
        }
    }

    /**
     * The callback gets getLoaderName(), so subclasses that override it report under their own
     * name.
     */
    protected void setStatus(byte status) {
        this.status = status;
        if (callback != null) {
            callback.onStatus(getLoaderName(), status);
        }
    }

    public byte getStatus() {
        return status;
    }
}
