/*
 * Draws the background for one timestamp into the current GL surface. drawFrame asks the
 * SourceQueue for the source at that time. A texture source is drawn by the VideoDrawer from the
 * caller's texture. Any other source is turned into a BackgroundTarget texture that the
 * TextureDrawer draws. Targets stay in a cache keyed by source object between frames and are
 * released once their source's time has passed; setSize and release tear down both drawers and all
 * cached targets.
 */
package com.pelvalix.recorder.media.encode.background.render;

import android.graphics.SurfaceTexture;

import com.pelvalix.recorder.media.drawer.TextureDrawer;
import com.pelvalix.recorder.media.drawer.VideoDrawer;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.encode.background.SourceQueue;
import com.pelvalix.recorder.media.encode.background.render.target.BackgroundTarget;
import com.pelvalix.recorder.media.encode.background.render.target.BackgroundTargetSelector;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;

import java.util.HashMap;
import java.util.Map;

/**
 * GL Funcs for backgrounds: drawing backgrounds
 */
public class BackgroundDrawer {
    private SourceQueue sources;
    private Size size = new Size(0, 0);
    private final DrawerTargetCache targetCache = new DrawerTargetCache();
    private VideoDrawer videoDrawer = new VideoDrawer();
    private TextureDrawer textureDrawer = new TextureDrawer();

    public BackgroundDrawer(SourceQueue src) {
        sources = src;
    }

    /**
     * Releases first so drawers and targets built at the old size are dropped; drawFrame passes
     * the stored size to a drawer only in its init branch, and targets receive it through prepare.
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        release();
        size.setWidth(width);
        size.setHeight(height);
    }

    /**
     * Applies to both drawers, though drawFrame calls videoDrawer.flip(true) on every
     * texture-source frame.
     */
    public void flip(boolean flip) {
        textureDrawer.flip(flip);
        videoDrawer.flip(flip);
    }

    /**
     * @return if success, return 0, else return below zero
     */
    public int drawFrame(long timeUs, int fgTextureId, SurfaceTexture fgTexture) {
        // Codes: -2 when the queue has no source for timeUs, -1 when the video drawer is not
        // drawable, -3 for any target or texture drawer failure, 0 after a draw; takeFrame also
        // drops passed sources from the queue.
        BackgroundSource source = sources.takeFrame(timeUs);
        if (source == null) {
            return -2;
        }
        // Texture sources are not uploaded here: the caller's texture id and SurfaceTexture supply
        // the pixels and texture transform, while the source gives size, rotation, opacity and
        // crop.
        if (source.isTextureSource) {
            // Surface size and external input are set only when the drawer is first initialized.
            if (!videoDrawer.isInitialized()) {
                videoDrawer.init();
                videoDrawer.setSurfaceSize(size.getWidth(), size.getHeight());
                videoDrawer.setExternalInput(true);
            }
            videoDrawer.setVideoTexture(fgTextureId, source.width, source.height);
            videoDrawer.setRotation(source.rotation);
            videoDrawer.setOpacity(source.opacity);
            videoDrawer.setCropRect(source.cropRect);
            videoDrawer.flip(true);
            videoDrawer.setInputTextureMatrix(fgTexture);
            if (!videoDrawer.isDrawable()) {
                return -1;
            }
            videoDrawer.draw();
            return 0;
        } else {
            // Reuses the target cached for this exact source object, or creates one from the
            // payload type; null means the payload is null or of an unsupported type.
            BackgroundTarget target = targetCache.takeTarget(source);
            if (target == null) {
                Logger.d("bgd", "No BackgroundTarget found");
                return -3;
            }
            if (!target.prepare(size)) {
                Logger.d("bgd", "Background elgSetup failed");
                // Every exit after the target exists goes through recycleTarget, so the target is
                // either kept for the next frame or released together with its texture.
                recycleTarget(timeUs, source, target);
                return -3;
            }
            if (target.getTextureId() <= 0) {
                Logger.d("bgd", "Texture id <= 0");
                recycleTarget(timeUs, source, target);
                return -3;
            }
            if (!textureDrawer.isInitialized()) {
                textureDrawer.init();
                textureDrawer.setSurfaceSize(size.getWidth(), size.getHeight());
                // Rotation is applied only at initialization, taken from the first non-texture
                // source drawn.
                textureDrawer.setRotation(source.rotation);
            }
            textureDrawer.setInputTexture(target.getTextureId());
            if (!textureDrawer.isDrawable()) {
                recycleTarget(timeUs, source, target);
                return -3;
            }
            textureDrawer.draw();
            recycleTarget(timeUs, source, target);
            return 0;
        }
    }

    public void release() {
        videoDrawer.destroy();
        textureDrawer.destroy();
        targetCache.releaseAll();
    }

    /**
     * Releases the target when its source's time is past timeUs or it has no source, otherwise
     * stores it back in the cache for the next frame.
     */
    private void recycleTarget(long timeUs, BackgroundSource source, BackgroundTarget target) {
        if (target.matchesTimestamp(timeUs)) {
            target.release();
        } else {
            targetCache.storeTarget(source, target);
        }
    }

    /**
     * Maps each source object to its prepared target; BackgroundSource does not override equals or
     * hashCode, so lookups match only the identical instance, and the synchronized methods keep
     * take, store and releaseAll from interleaving.
     */
    private class DrawerTargetCache {
        private final Map<BackgroundSource, BackgroundTarget> targets = new HashMap<>();

        synchronized BackgroundTarget takeTarget(BackgroundSource source) {
            // remove rather than get: the caller holds the target until it hands it back through
            // recycleTarget.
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
}
