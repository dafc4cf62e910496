/*
 * Draws the active timed source as a full-screen textured quad, one frame per render call. render
 * asks the TimeSlotSelector for the source at the timestamp, picks a Drawer from its name, takes
 * that source's texture target from TargetPool, prepares the texture, draws with alpha blending
 * and returns the target to the pool. The GLES20 calls need a current GL context on the calling
 * thread.
 */
package com.pelvalix.recorder.media.encode.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.c.effect.AlphaFadeFilter;
import com.pelvalix.recorder.media.c.effect.Drawer;
import com.pelvalix.recorder.media.c.effect.MosaicFilter;
import com.pelvalix.recorder.media.encode.render.target.BitmapTarget;
import com.pelvalix.recorder.media.encode.render.target.TextureTarget;
import com.pelvalix.recorder.media.encode.selector.TimeSlotSelector;
import com.pelvalix.recorder.media.encode.selector.config.TimedSource;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FilterRenderer {
    private static final float[] VERTEX_COORDS = {-1.0f, -1.0f, 0.0f,    // 0 bottom left
            1.0f, -1.0f, 0.0f,    // 1 bottom right
            -1.0f, 1.0f, 0.0f,    // 2 top left
            1.0f, 1.0f, 0.0f};   // 3 top right

    private static FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(VERTEX_COORDS);
    /**
     * The texture coordinate should invert !!!
     */
    private static final float[] TEXTURE_COORDS = {0.0f, 1.0f,     // 0 bottom left
            1.0f, 1.0f,     // 1 bottom right
            0.0f, 0.0f,     // 2 top left
            1.0f, 0.0f};    // 3 top right
    private static final FloatBuffer textureBuffer = GlUtils.createFloatBuffer(TEXTURE_COORDS);
    private float[] mvpMatrix = new float[16];
    private float[] texMatrix = new float[16];
    private Drawer filter;
    private Size viewSize; // Record the view's size
    TextureTarget background;
    private final TargetPool targetPool = new TargetPool();
    private TimeSlotSelector selector;

    public FilterRenderer(TimeSlotSelector selector) {
        background = null;
        viewSize = new Size(0, 0);
        this.selector = selector;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        viewSize.setWidth(width);
        viewSize.setHeight(height);
    }

    /**
     * The old filter is released before the new one is initialized; the argument must not be null.
     */
    private void setFilter(Drawer filter) {
        if (this.filter != null) {
            this.filter.release();
        }
        filter.init();
        this.filter = filter;
    }

    /**
     * 绘制图像
     * @param presentationTimeUs 时间戳
     */
    public int render(long presentationTimeUs) {
        // Returns -2 when no usable source is active, -3 when no target is available, 0 after a
        // draw.
        TimedSource timedSource = selector.select(presentationTimeUs);
        if (timedSource == null || timedSource.src == null || timedSource.rangeUs == null) {
            // The target stays in the pool, but release clears its per-thread flag, so the next
            // prepare for that source rebuilds the texture.
            if (background != null) {
                background.release();
                background = null;
            }
            return -2;
        }
        // For example, range (1,000,000, 3,000,000) gives a 2,000,000 microsecond duration for the
        // fade or mosaic filter.
        long durationUs = ((long)timedSource.rangeUs.second) - (long)timedSource.rangeUs.first;
        if ("TransparencyChangeFilter".equals(timedSource.name)) {
            // A filter is replaced only when its type differs, so switching between two names that
            // both map to AlphaFadeFilter keeps the existing instance and its duration.
            if (!(filter instanceof AlphaFadeFilter)) {
                setFilter(new AlphaFadeFilter(durationUs, true));
            }
        } else if ("MosaicFilter".equals(timedSource.name)) {
            if (!(filter instanceof MosaicFilter)) {
                setFilter(new MosaicFilter(durationUs));
            }
        } else {
            if (!(filter instanceof AlphaFadeFilter)) {
                setFilter(new AlphaFadeFilter());
            }
        }
        // acquire removes the target from the map, and recycle below puts it back under the same
        // key.
        background = targetPool.acquire(timedSource);
        if (background == null) {
            Logger.d("csd", "No BackgroundTarget found");
            return -3;
        }

        background.prepare(viewSize);
        // Source-over blending lets the texture's alpha show what was drawn before; it is disabled
        // right after so later GL drawing is not blended.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        filter.draw(background.getTextureId(), vertexBuffer, VERTEX_COORDS.length, 3, 4, textureBuffer, TEXTURE_COORDS.length,
                mvpMatrix, texMatrix, null, presentationTimeUs);
        GLES20.glDisable(GLES20.GL_BLEND);
        targetPool.recycle(timedSource, background);
        return 0;
    }

    /**
     * 资源释放
     */
    public void release() {
        if (filter != null) {
            filter.release();
        }
        targetPool.releaseAll();
    }

    /**
     * Keeps one texture target per source so its texture is reused across frames
     */
    private class TargetPool {
        /**
         * TimedSource does not override equals or hashCode, so entries are keyed by object
         * identity.
         */
        private final Map<TimedSource, TextureTarget> targets = new HashMap<>();

        /**
         * A missing entry yields a new BitmapTarget bound to the source, which has no texture
         * until prepare.
         */
        synchronized TextureTarget acquire(TimedSource timedSource) {
            TextureTarget target = targets.remove(timedSource);
            if (target == null) {
                target = new BitmapTarget();
                target.init(timedSource);
            }
            return target;
        }

        synchronized void recycle(TimedSource timedSource, TextureTarget target) {
            targets.put(timedSource, target);
        }

        synchronized void releaseAll() {
            // Each stored target frees its texture before the map is emptied; a target that is
            // acquired and not yet recycled is not in the map.
            Iterator<Map.Entry<TimedSource, TextureTarget>> iterator = targets.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<TimedSource, TextureTarget> entry = iterator.next();
                TextureTarget target = entry.getValue();
                if (target != null) {
                    target.release();
                }
            }
            targets.clear();
        }
    }
}
