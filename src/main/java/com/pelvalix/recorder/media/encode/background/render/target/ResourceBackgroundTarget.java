/*
 * Rasterizes the Android drawable resource named by the Integer payload into an ARGB_8888 bitmap
 * no larger than the target size, then uploads it to the texture.
 */
package com.pelvalix.recorder.media.encode.background.render.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.pelvalix.recorder.media.AppContext;
import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.util.BitmapUtil;
import com.pelvalix.recorder.media.util.Size;

class ResourceBackgroundTarget extends BackgroundTarget<Integer> {
    @Override
    boolean loadContent(int texId, Size size) {
        Bitmap bitmap = renderResource(source, size);
        return GlUtils.loadTexture(texId, bitmap, true);
    }

    private static Bitmap renderResource(BackgroundSource<Integer> source, Size limit) {
        final Size size = BitmapUtil.getResourceImageSize(source.source);
        // Each side is clamped on its own, so the drawable is stretched when only one side is
        // limited: a 1280x720 limit and a 1000x1000 image give 1000x720, while a 640x480 image
        // stays 640x480.
        int targetW = Math.min(limit.getWidth(), size.getWidth());
        int targetH = Math.min(limit.getHeight(), size.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        final Drawable drawable = AppContext.getContext().getResources().getDrawable(source.source);
        drawable.setBounds(0, 0, targetW, targetH);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void release() {
        super.release();
    }
}
