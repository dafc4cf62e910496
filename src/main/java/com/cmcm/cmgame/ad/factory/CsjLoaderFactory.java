/*
 * Builds loaders for the source type that AdLoaderManager maps to this factory, picking one by the
 * config's slot type; only one slot type is handled.
 */
package com.cmcm.cmgame.ad.factory;

import android.app.Activity;

import com.cmcm.cmgame.ad.config.AdCallback;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.loader.BaseAdLoader;
import com.cmcm.cmgame.ad.loader.csj.CsjInteractionLoader;
import com.cmcm.cmgame.ad.source.AdSource;

public class CsjLoaderFactory extends AdLoaderFactory {

    @Override
    public BaseAdLoader create(Activity activity, AdConfig config, AdSource source, AdListener listener,
        AdCallback callback) {
        String slotType = config.getSlotType();
        BaseAdLoader ret = null;
        // A String switch throws NullPointerException on a null slot type; an unmatched slot type
        // leaves ret null, so the manager uses its default loader.
        switch (slotType) {
            case "模板插屏":
                ret = new CsjInteractionLoader(activity, config, source, listener, callback);
                break;
        }
        return ret;
    }
}
