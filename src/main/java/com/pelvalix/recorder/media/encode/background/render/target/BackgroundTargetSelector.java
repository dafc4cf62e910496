/*
 * Creates the BackgroundTarget subclass that matches the runtime type of the payload: Bitmap,
 * Integer drawable resource id or String. A null source, a null payload or any other type yields
 * null, which the drawers report as -3.
 */
package com.pelvalix.recorder.media.encode.background.render.target;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.util.Logger;

public class BackgroundTargetSelector {
    public static BackgroundTarget<?> createTarget(BackgroundSource<?> source) {
        if (source == null || source.source == null) {
            Logger.d("BackgroundTargetSelector", "selectBackground config error");
            return null;
        }
        BackgroundTarget target = null;
        if (source.source instanceof Bitmap) {
            target = new BitmapBackgroundTarget();
        } else if (source.source instanceof Integer) {
            target = new ResourceBackgroundTarget();
        } else if (source.source instanceof String) {
            target = new StringBackgroundTarget();
        }
        if (target != null) {
            target.setSource(source);
        }
        return target;
    }
}
