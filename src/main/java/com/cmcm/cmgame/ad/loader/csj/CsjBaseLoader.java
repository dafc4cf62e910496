/*
 * Shared base for loaders of one ad source: it passes construction straight to BaseAdLoader and
 * fixes the loader name to the same key that AdLoaderManager and CsjAdSource use.
 */
package com.cmcm.cmgame.ad.loader.csj;

import android.app.Activity;

import com.cmcm.cmgame.ad.config.AdCallback;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.loader.BaseAdLoader;
import com.cmcm.cmgame.ad.source.AdSource;

public abstract class CsjBaseLoader extends BaseAdLoader {

    public CsjBaseLoader(Activity context, AdConfig config, AdSource source, AdListener listener,
        AdCallback callback) {
        super(context, config, source, listener, callback);
    }

    @Override
    protected String getLoaderName() {
        return "穿山甲";
    }
}
