/*
 * Texture target whose single texture is loaded from the source Bitmap; the requested size is
 * ignored, and release runs only the base cleanup.
 */
package com.pelvalix.recorder.media.encode.render.target;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.util.Size;

public class BitmapTarget extends TextureTarget<Bitmap> {

    @Override
    int[] createTextures(Size size) {
        return new int[]{GlUtils.loadTexture(config.src)};
    }

    /**
     * 资源释放
     */
    @Override
    public void release(){
        super.release();
    }

}
