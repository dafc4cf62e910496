/*
 * Uploads the payload Bitmap into the texture as is; unlike the resource and string targets it
 * ignores the target size.
 */
package com.pelvalix.recorder.media.encode.background.render.target;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.util.Size;

class BitmapBackgroundTarget extends BackgroundTarget<Bitmap> {
    @Override
    boolean loadContent(int texId, Size size) {
        return GlUtils.loadTexture(texId, source.source);
    }

    @Override
    public void release() {
        super.release();
    }
}
