/*
 * Chooses an ad loader by the config's source type: a static map of factories is filled once when
 * the class is initialized, create looks up the factory for the source type and asks it for a
 * loader, and a missing factory or a null loader falls back to DefaultAdLoader.
 */
package com.cmcm.cmgame.ad.factory;

import android.app.Activity;

import com.cmcm.cmgame.ad.config.AdCallback;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.listener.AdListener;
import com.cmcm.cmgame.ad.loader.BaseAdLoader;
import com.cmcm.cmgame.ad.loader.DefaultAdLoader;
import com.cmcm.cmgame.ad.source.AdSource;

import java.util.HashMap;
import java.util.Map;

public class AdLoaderManager {

    //manager 维护一个Loader集合，创建的时候就做判断要创建哪一个Loader。。。。

    private static Map<String, AdLoaderFactory> loaders = new HashMap<>();
    static{
        // Runs once at class initialization, so the map is filled before any create call can read
        // it.
        registerLoaders();
    }
    public static BaseAdLoader create(Activity activity, AdConfig config, AdSource source, AdListener listener,
        AdCallback callback)
    {
        BaseAdLoader loader = null;
        // An unregistered or null source type gives a null factory here.
        AdLoaderFactory factory = loaders.get(config.getSourceType());
        if(factory!=null){
            loader = factory.create(activity, config, source, listener, callback);
        }
        // Covers both an unknown source type and a factory that returns null for the slot type, so
        // create never returns null.
        if(loader==null){
           loader = new DefaultAdLoader(activity, config, source, listener, callback);
        }
        return loader;
    }

    /**
     * The built-in factory is put in first, so it stays registered even if the reflective one
     * fails.
     */
    private static void registerLoaders(){
        loaders.put("穿山甲", new CsjLoaderFactory());

        //优量汇广告
        try{
            // The class is looked up by name at run time; any exception while finding or creating
            // it is swallowed and that source type is left unregistered.
            AdLoaderFactory gdtLoaderFactory = (AdLoaderFactory) Class.forName("com.cmgame.gdtfit.loader.GdtLoaderFactory").newInstance();
            loaders.put("优量汇",gdtLoaderFactory);
        }catch(Exception e) {
        }
    }


}
