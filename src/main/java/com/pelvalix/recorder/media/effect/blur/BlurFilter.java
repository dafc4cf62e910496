/*
 * Combines a mosaic of the frame with the original frame according to a mask bitmap's alpha.
 * drawWithMask uploads the mask into maskTexture and then calls draw. draw runs a per-shape
 * MosaicFilter over the input, scales that result by one minus the mask alpha, and adds the input
 * weighted by one minus the resulting alpha. The shape filters are created lazily and cached.
 */
package com.pelvalix.recorder.media.effect.blur;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseArray;

import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.filter.MosaicFilter;
import com.pelvalix.recorder.media.filter.PassThroughFilter2;
import com.pelvalix.recorder.media.gl.GlUtils;

/**
 * GLBlurFilter
 */
public class BlurFilter extends BaseFilter {

    private PassThroughFilter2 blendFilter;
    private Bitmap maskBitmap;
    private BlurShape shape;
    private int viewWidth;
    private int viewHeight;
    private int maskTexture;
    /**
     * Holds one MosaicFilter per BlurShape, keyed 0 to 2 by getShapeFilter. Entries persist until
     * onDestroy clears them.
     */
    private SparseArray<BaseFilter> filterCache;

    public BlurFilter() {
        filterCache = new SparseArray<>();
        blendFilter = new PassThroughFilter2();
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // Only real size changes are forwarded. Filters created after this point receive the size
        // when draw initializes them.
        if (viewWidth != width || viewHeight != height) {
            this.viewWidth = width;
            this.viewHeight = height;
            for (int i = 0; i < filterCache.size(); i++) {
                filterCache.valueAt(i).setSurfaceSize(width, height);
            }
        }
    }

    /**
     * draw never renders through this filter's own program, so no coordinate buffer is set up.
     */
    @Override
    protected void initCoordBuffer() {
    }

    @Override
    protected void onInitialized() {
        maskTexture = GlUtils.createTexture(GLES20.GL_TEXTURE_2D);
        blendFilter.init();
    }

    @Override
    public boolean isDrawable() {
        return maskBitmap != null && !maskBitmap.isRecycled();
    }

    @Override
    protected void onDestroy() {
        blendFilter.destroy();
        for (int i = 0; i < filterCache.size(); i++) {
            BaseFilter filter = filterCache.valueAt(i);
            filter.destroy();
        }
        filterCache.clear();
        GLES20.glDeleteTextures(1, new int[] {maskTexture}, 0);
    }

    public void drawWithMask(Bitmap maskBitmap, BlurShape shape) {
        // This is a reference comparison: passing the same Bitmap object again skips the upload
        // even if its pixels changed.
        if (this.maskBitmap != maskBitmap) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, maskBitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        this.maskBitmap = maskBitmap;
        this.shape = shape;
        draw();
    }

    @Override
    public void draw() {
        if (!isDrawable()) {
            return;
        }
        BaseFilter filter = getShapeFilter(shape);
        // A cached filter is initialized on its first draw and sized at that point, because it
        // missed any earlier onSizeChanged calls.
        if (!filter.isInitialized()) {
            filter.init();
            filter.setSurfaceSize(viewWidth, viewHeight);
        }
        filter.setInputTexture(getInputTexture());
        filter.draw();

        // clear the filtered result where the mask is opaque
        GLES20.glEnable(GLES20.GL_BLEND);
        // This makes dst = mosaic × (1 − maskAlpha), so where the mask alpha is 1 the pixel, alpha
        // included, becomes 0.
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        blendFilter.setInputTexture(maskTexture);
        blendFilter.flip(true);
        blendFilter.draw();
        // reset
        blendFilter.flip(false);

        // blend
        GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE);
        // With the blend function set just above, result = input × (1 − dstAlpha) + dst. A cleared
        // pixel shows the input unchanged, while a mosaic pixel with alpha 1 keeps the mosaic.
        blendFilter.setInputTexture(getInputTexture());
        blendFilter.draw();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private BaseFilter getShapeFilter(BlurShape shape) {
        int key;
        // A null shape throws NullPointerException at this switch. Each of the three constants has
        // its own key, so none of them reaches -1.
        switch (shape) {
            case RECT:
                key = 0;
                break;
            case BLUR:
                key = 1;
                break;
            case HEXAGON:
                key = 2;
                break;
            default:
                key = -1;
                break;
        }
        BaseFilter filter = filterCache.get(key);
        if (filter == null) {
            filter = new MosaicFilter(shape);
            filterCache.put(key, filter);
        }
        return filter;
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }
}
