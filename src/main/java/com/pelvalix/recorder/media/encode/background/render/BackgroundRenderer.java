/*
 * Draws non-texture backgrounds for a timestamp through a Drawer as a full-screen quad with alpha
 * blending. drawFrame takes the source from the SourceQueue, gets a BackgroundTarget texture from
 * a per-source cache and draws it with identity MVP and texture matrices. Texture sources are
 * refused with -1. Targets are released once their source's time has passed and kept for reuse
 * otherwise; setSize and release free the drawer and all cached targets.
 */
package com.pelvalix.recorder.media.encode.background.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.c.effect.DefaultDrawer;
import com.pelvalix.recorder.media.c.effect.Drawer;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.encode.background.SourceQueue;
import com.pelvalix.recorder.media.encode.background.render.target.BackgroundTarget;
import com.pelvalix.recorder.media.encode.background.render.target.BackgroundTargetSelector;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * GL Funcs for backgrounds: drawing backgrounds
 */
public class BackgroundRenderer {
    private SourceQueue source;
    private Drawer drawer;
    private Size size = new Size(0, 0);
    /**
     * Neither matrix is changed after the constructor sets it to identity.
     */
    private float[] mvpMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    private final RendererTargetCache targetCache = new RendererTargetCache();

    public BackgroundRenderer(SourceQueue source) {
        this.source = source;
        this.drawer = new DefaultDrawer();
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        release();
        size.setWidth(width);
        size.setHeight(height);
        // The constructor does not init the drawer; this is where the current drawer is first
        // initialized, after release freed the previous state.
        drawer.init();
    }

    /**
     * Initializes the new drawer and releases the old one before swapping; drawFrame uses this to
     * return to a DefaultDrawer when another Drawer is set.
     */
    private void setDrawer(Drawer drawer) {
        this.drawer.release();
        drawer.init();
        this.drawer = drawer;
    }

    /**
     * @return if success, return 0, else return below zero
     */
    public int drawFrame(long timeUs) {
        // Codes: -2 when no source covers timeUs, -1 for texture sources, -3 when a target cannot
        // be created or prepared or has no texture, 0 after a draw.
        BackgroundSource source = this.source.takeFrame(timeUs);
        if (source == null) {
            return -2;
        }
        if (source.isTextureSource) {
            return -1;
        }
        if (!(drawer instanceof DefaultDrawer)) {
            setDrawer(new DefaultDrawer());
        }
        BackgroundTarget target = targetCache.takeTarget(source);
        if (target == null) {
            Logger.d("bgd", "No BackgroundTarget found");
            return -3;
        }
        if (!target.prepare(size)) {
            Logger.d("bgd", "Background elgSetup failed");
            recycleTarget(timeUs, source, target);
            return -3;
        }
        if (target.getTextureId() <= 0) {
            Logger.d("bgd", "Texture id <= 0");
            recycleTarget(timeUs, source, target);
            return -3;
        }
        // Blends by source alpha over what is already in the framebuffer, and disables blending
        // afterwards so later draws on this context start without it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Stride and count arguments follow the static buffers: 3 floats of 4 bytes per vertex (12
        // bytes), 4 vertices, 2 floats per texture coordinate (8 bytes).
        drawer.draw(target.getTextureId(), vertexBuffer, 3 * 4, 3, 4, textureBuffer, 2 * 4, mvpMatrix, textureMatrix, null, timeUs);
        GLES20.glDisable(GLES20.GL_BLEND);
        recycleTarget(timeUs, source, target);
        return 0;
    }

    public void release() {
        drawer.release();
        targetCache.releaseAll();
    }

    /**
     * Releases the target once its source's time has passed, otherwise caches it for the next
     * frame.
     */
    private void recycleTarget(long timeUs, BackgroundSource source, BackgroundTarget target) {
        if (target.matchesTimestamp(timeUs)) {
            target.release();
        } else {
            targetCache.storeTarget(source, target);
        }
    }

    /**
     * The same identity-keyed, synchronized source-to-target cache as in BackgroundDrawer.
     */
    private class RendererTargetCache {
        private final Map<BackgroundSource, BackgroundTarget> targets = new HashMap<>();

        synchronized BackgroundTarget takeTarget(BackgroundSource source) {
            BackgroundTarget target = targets.remove(source);
            if (target == null) {
                target = BackgroundTargetSelector.createTarget(source);
            }
            return target;
        }

        synchronized void storeTarget(BackgroundSource source, BackgroundTarget target) {
            targets.put(source, target);
        }

        synchronized void releaseAll() {
            for (Map.Entry<BackgroundSource, BackgroundTarget> entry : targets.entrySet()) {
                BackgroundTarget target = entry.getValue();
                if (target != null) {
                    target.release();
                }
            }
            targets.clear();
        }
    }


    /**
     * Four clip-space corners in the order bottom-left, bottom-right, top-left, top-right, all at
     * z 0.
     */
    private static final float[] VERTEX_COORDS = new float[]{-1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f,};

    private static FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(VERTEX_COORDS);
    /**
     * Texture t runs opposite to vertex y: the bottom corners take t=1 and the top corners t=0.
     */
    private static final float[] TEXTURE_COORDS = new float[]{0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,};

    private static final FloatBuffer textureBuffer = GlUtils.createFloatBuffer(TEXTURE_COORDS);
}
