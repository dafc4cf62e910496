package com.pelvalix.recorder.media.drawer;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;

/**
 * Draws a video texture (external OES input by default) with rotation, opacity and a crop of
 * the frame given as fractions (0..1).
 */
public class VideoDrawer extends TextureDrawer {

    private boolean externalInput;
    private int videoWidth;
    private int videoHeight;
    private float alpha = 1f;
    private RectF cropRect;

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, externalInput ? R.raw.oes_frag : R.raw.base_frag);
    }

    /** Switches between an external OES texture and a 2D texture as input. */
    public void setExternalInput(boolean external) {
        if (externalInput == external) {
            return;
        }
        externalInput = external;
        setInputTextureTarget(external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D);
        if (isInitialized()) {
            onDestroy();
            onInitialized();
        }
    }

    public void setVideoTexture(int textureId, int width, int height) {
        setInputTexture(textureId);
        videoWidth = width;
        videoHeight = height;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** Opacity in percent; 0 or less (not set) draws opaque. */
    public void setOpacity(int opacity) {
        alpha = opacity <= 0 ? 1f : Math.min(opacity, 100) / 100f;
    }

    public float getAlpha() {
        return alpha;
    }

    /** The part of the frame to show, as fractions of its size; null shows all of it. */
    public void setCropRect(RectF crop) {
        cropRect = crop;
        if (textureBuffer == null) {
            return;
        }
        float l = crop != null ? crop.left : 0f, r = crop != null ? crop.right : 1f;
        float t = crop != null ? 1f - crop.bottom : 0f, b = crop != null ? 1f - crop.top : 1f;
        boolean flipped = isFlip();
        float[] coords = {
                l, flipped ? b : t,
                r, flipped ? b : t,
                l, flipped ? t : b,
                r, flipped ? t : b,
        };
        textureBuffer.put(coords);
        textureBuffer.position(0);
    }

    public RectF getCropRect() {
        return cropRect;
    }

    @Override
    public boolean isDrawable() {
        return super.isDrawable() && getInputTexture() > 0;
    }

    @Override
    protected void onClear() {
        // draws over the background already in the target
    }

    @Override
    protected void onDraw() {
        boolean blend = alpha < 1f;
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendColor(0f, 0f, 0f, alpha);
            GLES20.glBlendFunc(GLES20.GL_CONSTANT_ALPHA, GLES20.GL_ONE_MINUS_CONSTANT_ALPHA);
        }
        super.onDraw();
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
