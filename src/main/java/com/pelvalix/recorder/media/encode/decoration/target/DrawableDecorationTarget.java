/*
 * Draws frames taken from a BitmapPool: the layer is skipped while the pool is disabled. On each
 * prepare, needsContent tries to obtain a bitmap, and a non-null bitmap triggers an upload even if
 * content was ready, so the texture follows the pool.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import android.graphics.Bitmap;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.bitmap.BitmapPool;
import com.pelvalix.recorder.media.util.Size;

public class DrawableDecorationTarget extends DecorationTarget<BitmapPool> {
    private Bitmap bitmap;

    @Override
    public boolean isSkipped() {
        return !config.src.isEnabled();
    }

    @Override
    boolean needsContent() {
        // prepare calls this only once a texture exists, so a bitmap is obtained only when
        // drawToTexture will then run and hand it back.
        bitmap = config.src.obtain();
        return bitmap != null;
    }

    @Override
    boolean drawToTexture(int tid, Size screenSize) {
        // The bitmap is recycled into the pool whether the upload succeeded or not, and the field
        // is cleared so it is not reused.
        boolean succ = GlUtils.loadTexture(tid, bitmap);
        config.src.recycle(bitmap);
        bitmap = null;
        return succ;
    }
}
