package com.cmcm.cmgame.ad.loader;

import android.app.Activity;

import com.cmcm.cmgame.ad.config.AdCallback;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.source.AdSource;

/** For a source or slot no loader serves: every load fails, nothing shows. */
public class DefaultAdLoader extends BaseAdLoader {
    public DefaultAdLoader(Activity context, AdConfig config, AdSource source, AdListener listener, AdCallback callback) {
        super(context, config, source, listener, callback);
    }

    @Override
    protected void loadAd() {
        onLoadFailed();
    }

    @Override
    protected void showAd() {
    }
}
