/*
 * Asks a BitmapProvider for a bitmap sized for the current screen and uploads it; since
 * needsContent is not overridden, this happens once per texture, until invalidate.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.layer.item.provider.BitmapProvider;
import com.pelvalix.recorder.media.util.Size;

class ProviderDecorationTarget extends DecorationTarget<BitmapProvider> {

    @Override
    boolean drawToTexture(int tid, Size screenSize) {
        Bitmap bmp = config.src.createBitmap(screenSize);
        return GlUtils.loadTexture(tid, bmp, true);
    }
}
