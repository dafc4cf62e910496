/*
 * Declares the factory type that builds an ad loader from the activity, config, source, listener
 * and callback, one factory per source type.
 */
package com.cmcm.cmgame.ad.factory;

import android.app.Activity;

import com.cmcm.cmgame.ad.config.AdCallback;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.loader.BaseAdLoader;
import com.cmcm.cmgame.ad.source.AdSource;

public abstract class AdLoaderFactory {

    /**
     * A null return is allowed; AdLoaderManager then falls back to DefaultAdLoader.
     */
    public abstract BaseAdLoader create(Activity activity, AdConfig config, AdSource source,
            AdListener listener, AdCallback callback);
}
