/*
 * Holds the GL resources for one decoration: a texture with its content, a quad computed from the
 * layout config and screen size, and a rotation transform. prepare runs four stages in order
 * (texture, content, vertices, matrix) and skips each one whose per-thread ready flag is already
 * set, so repeated calls redo only what invalidate cleared or what a subclass reports as needed.
 * The getters throw until prepare has run on the calling thread. Subclasses supply drawToTexture
 * and may override isSkipped, needsContent and invalidate.
 */
package com.pelvalix.recorder.media.encode.decoration.target;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pelvalix.recorder.media.gl.GlUtils;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.video.DecorationLayout;
import com.pelvalix.recorder.media.encode.video.DecorationLayout.ClipRect;
import com.pelvalix.recorder.media.util.BooleanThreadLocal;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.Size;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.nio.FloatBuffer;

public abstract class DecorationTarget<T> {
    protected LayerItem<T> config;
    protected long timeUs;

    /**
     * Each flag is a ThreadLocal, so readiness is tracked per thread; a target prepared on one
     * thread looks unprepared on another.
     */
    private final ThreadLocal<Boolean> textureReady = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> contentReady = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> bufferReady = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> matrixReady = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> setupDone = new BooleanThreadLocal();

    /**
     * The base rule defers to the LayerItem; subclasses add conditions of their own.
     */
    public boolean isSkipped() {
        return config.needSkip();
    }

    public void setTime(long tm) {
        this.timeUs = tm;
    }

    DecorationTarget() {
    }

    /**
     * Rejects a null item or a null src, so later code can use config.src without checks.
     */
    public void setConfig(LayerItem<T> config) {
        if (config == null || config.src == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }

    /**
     * Content is drawn only once a texture exists. A failed drawToTexture leaves content unready,
     * so the next prepare retries it. setupDone is set even when the result is false, so the
     * getters still work after a partial setup.
     */
    public final boolean prepare(Size screenSize, ClipRect clipRect) {
        if (config == null) {
            throw new IllegalArgumentException("You should init DecorationTarget first");
        }

        if (needsTexture()) {
            releaseTexture();
            // releaseTexture deletes any previous texture first; only an id above zero marks the
            // texture ready.
            textureId = generateTextureIds()[0];
            if (textureId > 0) {
                markTextureReady();
            }
        }

        if (textureReady.get() && needsContent()) {
            if (drawToTexture(textureId, screenSize)) {
                markContentReady();
            }
        }

        if (needsBuffer()) {
            updateVertices(screenSize, clipRect);
            markBufferReady();
        }

        if (needsMatrix()) {
            updateTransform();
            markMatrixReady();
        }

        setupDone.set(true);
        return textureReady.get() && contentReady.get() && bufferReady.get() && matrixReady.get();
    }

    private void markTextureReady() {
        textureReady.set(true);
    }

    private void markContentReady() {
        contentReady.set(true);
    }

    private void markMatrixReady() {
        matrixReady.set(true);
    }

    private void markBufferReady() {
        bufferReady.set(true);
    }

    /**
     * These hooks read the ready flags; subclasses override needsContent to load content on every
     * prepare or to fetch the data to upload.
     */
    boolean needsMatrix() {
        return !matrixReady.get();
    }

    boolean needsBuffer() {
        return !bufferReady.get();
    }

    boolean needsTexture() {
        return !textureReady.get();
    }

    boolean needsContent() {
        return !contentReady.get();
    }

    int[] generateTextureIds() {
        int[] texture = new int[1];
        texture[0] = GlUtils.createTexture(GLES20.GL_TEXTURE_2D);
        return texture;
    }

    abstract boolean drawToTexture(int tid, Size screenSize);

    /**
     * Clears setupDone and the texture and content flags; the buffer and matrix flags stay set, so
     * on the same thread the quad and rotation computed earlier are reused.
     */
    public void invalidate() {
        setupDone.set(false);
        releaseTexture();
    }

    /**
     * -12345 means no texture, so a texture is deleted once and an id is never passed to
     * glDeleteTextures twice.
     */
    private void releaseTexture() {
        textureReady.set(false);
        contentReady.set(false);
        if (textureId != -12345) {
            int[] arr = new int[1];
            arr[0] = textureId;
            GLES20.glDeleteTextures(1, arr, 0);
            textureId = -12345;
        }
    }

    public FloatBuffer getVertexBuffer() {
        checkReady();
        return vertexBuffer;
    }

    public int getTextureId() {
        checkReady();
        return textureId;
    }

    public float[] getTransform() {
        checkReady();
        return transform;
    }

    /**
     * True when there is no config; otherwise the item's rangeUs decides.
     */
    public boolean isActiveAt(long timeUs) {
        LayerItem<T> item = config;
        return item == null || TimeUtil.isInRange(timeUs, item.rangeUs);
    }

    /**
     * Called by each getter, so reading a texture id, buffer or transform before prepare on this
     * thread fails fast.
     */
    private void checkReady() {
        if (config == null) {
            throw new IllegalStateException("You should init DecorationTarget first");
        }
        if (!setupDone.get()) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * With ratioToScreen set, the config values are treated as fractions of the clip rect;
     * otherwise they are pixels mapped through the screen size. Height comes from config.height,
     * or from width divided by aspectRatio, so width 0.5 with aspectRatio 2 gives height 0.25.
     * Neither of the two being positive throws. centerX and centerY give the quad's centre: left
     * is half a width from it.
     */
    private static RectF computeBounds(LayerItem elgConfig, Size screenSize, ClipRect clipRect) {
        PointF upperLeft;
        float width;
        float height;
        if (elgConfig.ratioToScreen) {
            upperLeft = DecorationLayout.toPoint(elgConfig.centerX, elgConfig.centerY, clipRect);
            width = DecorationLayout.scaleX(elgConfig.width, clipRect);
            if (elgConfig.height > 0) {
                height = DecorationLayout.scaleY(elgConfig.height, clipRect);
            } else if (elgConfig.aspectRatio > 0) {
                height = width / elgConfig.aspectRatio;
            } else {
                throw new IllegalArgumentException("config.height and config.aspectRatio <= 0");
            }
        } else {
            int screenWidth = screenSize.getWidth();
            int screenHeight = screenSize.getHeight();
            upperLeft = DecorationLayout.toPoint(elgConfig.centerX, elgConfig.centerY, screenSize, clipRect);
            width = DecorationLayout.scaleX(elgConfig.width, screenWidth, clipRect);
            if (elgConfig.height > 0) {
                height = DecorationLayout.scaleY(elgConfig.height, screenHeight, clipRect);
            } else if (elgConfig.aspectRatio > 0) {
                height = width / elgConfig.aspectRatio;
            } else {
                throw new IllegalArgumentException("config.height and config.aspectRatio <= 0");
            }
        }

        //左上角为基准
        boolean leftAtRight = clipRect.left < clipRect.right;
        // With left < right and bottom < top, centre (0,0), width 1 and height 0.5 give left -0.5,
        // top 0.25, right 0.5, bottom -0.25; the flags swap the signs for a clip rect that runs
        // the other way.
        boolean topAtBottom = clipRect.bottom < clipRect.top;
        RectF result = new RectF();
        result.left = leftAtRight ? upperLeft.x - width / 2 : upperLeft.x + width / 2;
        result.top = topAtBottom ? upperLeft.y + height / 2 : upperLeft.y - height / 2;
        result.right = leftAtRight ? result.left + width : result.left - width;
        result.bottom = topAtBottom ? result.top - height : result.top + height;

        Logger.info("dct", "decoration gl " + result.toString());
        return result;
    }

    /**
     * Keeps the raw array as well as the GL buffer, because updateTransform reads the corners from
     * it.
     */
    private void updateVertices(Size screenSize, ClipRect clipRect) {
        RectF bounds = computeBounds(config, screenSize, clipRect);
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;
        /* left top        left bottom       right bottom      right top */
        float[] vertices = new float[]{
                left, top, 0.0f,
                left, bottom, 0.0f,
                right, bottom, 0.0f,
                right, top, 0.0f,
        };
        this.vertices = vertices;
        this.vertexBuffer = GlUtils.createFloatBuffer(vertices);
    }

    /**
     * Rotates by config.rotation degrees about the z axis through the quad's centre, the midpoint
     * of vertex 0 (left, top) and vertex 2 (right, bottom); it must run after updateVertices,
     * which prepare ensures. No rotation leaves the identity.
     */
    private void updateTransform() {
        Matrix.setIdentityM(transform, 0);
        if (config.rotation != 0) {
            float px = (vertices[0] + vertices[6]) / 2;
            float py = (vertices[1] + vertices[7]) / 2;
            Matrix.translateM(transform, 0, px, py, 0f);
            Matrix.rotateM(transform, 0, config.rotation, 0f, 0f, 1f);
            Matrix.translateM(transform, 0, -px, -py, 0f);
        }
    }

    /**
     * Null until updateVertices runs during prepare.
     */
    private FloatBuffer vertexBuffer;

    private int textureId = -12345;

    // 4*(x,y,z)
    private float[] vertices = new float[]{
            0.7f, 0.9f, 0.0f,
            0.7f, 0.8f, 0.0f,
            0.9f, 0.8f, 0.0f,
            0.9f, 0.9f, 0.0f
    };

    private final float[] transform = new float[16];
}
