/*
 * Forwards image requests to the loader held by AppContext. With no loader or no view it only sets
 * the fallback resource, and only when one is given.
 */
package com.cmcm.cmgame.common.image;

import android.content.Context;
import android.widget.ImageView;

import com.cmcm.cmgame.utils.AppContext;

/**
 * Loads images through the loader the host passed to CmGameSdk.init.
 */
public class ImageLoader2 {
    public static void load(Context context, String url, ImageView view) {
        loadImage(context, url, view, 0);
    }

    public static void loadImage(Context context, String url, ImageView view, int defResId) {
        com.cmcm.cmgame.ImageLoader2 loader = AppContext.getImageLoader();
        // A zero defResId means no fallback, which is what load() passes, so the view is left
        // untouched here.
        if (loader == null || view == null) {
            if (view != null && defResId != 0) {
                view.setImageResource(defResId);
            }
            return;
        }
        loader.loadImage(context, url, view, defResId);
    }
}
