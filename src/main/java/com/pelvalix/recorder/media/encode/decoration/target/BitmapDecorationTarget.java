/*
 * Uploads the LayerItem's Bitmap source into the target's texture as it is; invalidate only defers
 * to the base class.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.util.Size;

class BitmapDecorationTarget extends DecorationTarget<Bitmap> {
    @Override
    boolean drawToTexture(int tid, Size screenSize) {
        return GlUtils.loadTexture(tid, config.src);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }
}
