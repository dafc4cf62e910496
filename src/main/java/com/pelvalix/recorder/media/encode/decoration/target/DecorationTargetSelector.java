/*
 * Picks the DecorationTarget subclass that matches the runtime type of a LayerItem's src, then
 * hands the item to it.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.encode.bitmap.BitmapGrabber;
import com.pelvalix.recorder.media.encode.bitmap.BitmapPool;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.layer.item.provider.BitmapProvider;
import com.pelvalix.recorder.media.encode.layer.item.provider.TextStyle;
import com.pelvalix.recorder.media.util.Logger;

public class DecorationTargetSelector {

    /**
     * Returns null for a null item, a null src, or a src of none of these types. The first
     * matching instanceof wins, so a source fitting two types gets the earlier one. The raw
     * DecorationTarget type lets setConfig accept the wildcard item.
     */
    public static DecorationTarget<?> create(LayerItem<?> config) {
        DecorationTarget target = null;
        if (config == null || config.src == null) {
            Logger.warn("DecorationTargetSelector", "selectScreenDecoration config error");
            return null;
        }

        if (config.src instanceof Bitmap) {
            target = new BitmapDecorationTarget();
        } else if (config.src instanceof TextStyle) {
            target = new TextDecorationTarget();
        } else if (config.src instanceof BitmapPool) {
            target = new DrawableDecorationTarget();
        } else if (config.src instanceof String) {
            target = new FileDecorationTarget();
        } else if (config.src instanceof BitmapProvider) {
            target = new ProviderDecorationTarget();
        } else if (config.src instanceof BitmapGrabber) {
            target = new ViewDecorationTarget();
        }

        if (target != null) {
            target.setConfig(config);
        }

        return target;
    }
}
