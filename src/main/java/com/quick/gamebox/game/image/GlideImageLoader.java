/*
 * Implements ImageLoader2 by passing each request to Glide, which shows defResId both while
 * loading and when loading fails, keeps both the source data and the decoded image in its disk
 * cache, and draws the result into the given ImageView.
 */
package com.quick.gamebox.game.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cmcm.cmgame.ImageLoader2;

public class GlideImageLoader implements ImageLoader2 {
    @Override
    public void loadImage(Context context, String url, ImageView iconView, int defResId) {
        Glide.with(context)
                .load(url)
                .placeholder(defResId)
                .error(defResId)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new DrawableImageViewTarget(iconView));
    }
}
