package com.cmcm.cmgame;

import android.content.Context;
import android.widget.ImageView;

/**
 * An interface to be implemented by a custom image load module.
 */
public interface ImageLoader2 {

    /**
     * @param context       context
     * @param url           the url of target image
     * @param destImageView the destination {@link ImageView}
     * @param defResId      the default image resource, 0 for none
     */
    void loadImage(Context context, String url, ImageView destImageView, int defResId);
}
