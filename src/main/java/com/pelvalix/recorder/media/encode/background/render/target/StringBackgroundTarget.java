/*
 * Loads a bitmap from the String payload through BitmapUtil.loadFileBitmap and uploads it to the
 * texture.
 */
package com.pelvalix.recorder.media.encode.background.render.target;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.util.BitmapUtil;
import com.pelvalix.recorder.media.util.Size;

class StringBackgroundTarget extends BackgroundTarget<String> {
    @Override
    boolean loadContent(int texId, Size size) {
        Bitmap bitmap = renderText(source.source, size);
        return GlUtils.loadTexture(texId, bitmap, true);
    }

    private Bitmap renderText(String src, Size size) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        // The second argument is the target's pixel count, e.g. 1280x720 gives 921600; an empty or
        // null string yields a null bitmap instead.
        return BitmapUtil.loadFileBitmap(src, size.getWidth() * size.getHeight());
    }

    @Override
    public void release() {
        super.release();
    }
}
