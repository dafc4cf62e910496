/*
 * Owns one GL texture filled from a BackgroundSource payload by a subclass's loadContent. prepare
 * creates the texture when this thread has not initialized it, loads content once and marks the
 * target active. release deletes the texture and clears the flags, so the next prepare starts
 * over. The initialized, drawn and active flags are ThreadLocal, so each thread sees its own state
 * while textureId is shared.
 */
package com.pelvalix.recorder.media.encode.background.render.target;

import android.opengl.GLES20;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.background.BackgroundSource;
import com.pelvalix.recorder.media.util.BooleanThreadLocal;
import com.pelvalix.recorder.media.util.Size;
import com.pelvalix.recorder.media.util.TimeUtil;

public abstract class BackgroundTarget<T> {
    private final ThreadLocal<Boolean> initialized = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> drawn = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> active = new BooleanThreadLocal();
    protected BackgroundSource<T> source;
    // -12345 marks that no texture is allocated
    private int textureId = -12345;

    BackgroundTarget() {

    }

    public void setSource(BackgroundSource<T> src) {
        if (null == src || null == src.source) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        source = src;
    }

    /**
     * Returns true only when a texture with a positive id exists and loadContent succeeded; a
     * failed load leaves drawn unset so the next call retries it, and a failed create retries
     * creation.
     */
    public final boolean prepare(Size size) {
        if (source == null) {
            throw new IllegalArgumentException("You should init first");
        }
        if (needsInit()) {
            // Deleting first frees any texture this target still holds before textureId is
            // replaced.
            deleteTexture();
            textureId = createTexture()[0];
            if (textureId > 0) {
                markInitialized();
            }
        }
        if (initialized.get() && needsDraw()) {
            if (loadContent(textureId, size)) {
                markDrawn();
            }
        }
        active.set(true);
        return initialized.get() && drawn.get();
    }

    abstract boolean loadContent(int texId, Size size);

    private void markInitialized() {
        initialized.set(true);
    }

    private void markDrawn() {
        drawn.set(true);
    }

    /**
     * Hooks used by prepare; they read this thread's flags.
     */
    boolean needsInit() {
        return !initialized.get();
    }

    boolean needsDraw() {
        return !drawn.get();
    }

    int[] createTexture() {
        return new int[]{GlUtils.createTexture(GLES20.GL_TEXTURE_2D)};
    }

    public void release() {
        active.set(false);
        deleteTexture();
    }

    private void deleteTexture() {
        initialized.set(false);
        drawn.set(false);
        if (textureId != -12345) {
            int[] texs = new int[]{textureId};
            GLES20.glDeleteTextures(1, texs, 0);
            textureId = -12345;
        }
    }

    public int getTextureId() {
        checkReady();
        return textureId;
    }

    private void checkReady() {
        if (source == null) {
            throw new IllegalStateException("You should init BackgroundTarget first");
        }
        if (active.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * True when there is no source or TimeUtil.isAfter reports timeUs past the source's time pair;
     * the drawers then release the target instead of caching it.
     */
    public boolean matchesTimestamp(long timeUs) {
        return source == null || TimeUtil.isAfter(timeUs, source.timestamps);
    }
}
