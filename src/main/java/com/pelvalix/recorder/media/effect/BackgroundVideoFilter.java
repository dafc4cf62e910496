package com.pelvalix.recorder.media.effect;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.render.filter.type.DrawType;
import com.pelvalix.recorder.media.util.ScaleUtil;

/**
 * Blurred copy of the video that fills the whole canvas behind it: the input texture, rotated and
 * cropped like the video, is drawn CENTER_CROP over the surface with a gaussian blur.
 */
public class BackgroundVideoFilter extends BaseFilter {

    private boolean enabled = true;
    private int blurLevel;
    private int rotation;
    private int videoWidth;
    private int videoHeight;
    private RectF crop;
    private int blurLevelLocation;
    private int widthOffsetLocation;
    private int heightOffsetLocation;

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.blur_gaussian_frag);
        blurLevelLocation = GLES20.glGetUniformLocation(mProgram, "uBlurLevel");
        widthOffsetLocation = GLES20.glGetUniformLocation(mProgram, "uWidthOffset");
        heightOffsetLocation = GLES20.glGetUniformLocation(mProgram, "uHeightOffset");
    }

    @Override
    protected void onSizeChanged(int width, int height) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        requestRender();
    }

    public void setBlurLevel(int level) {
        blurLevel = Math.max(0, level);
        requestRender();
    }

    /** Absolute rotation of the video in degrees (0, 90, 180, 270). */
    public void setRotation(int degrees) {
        if (degrees != rotation) {
            rotate(degrees - rotation);
            rotation = degrees;
        }
        requestRender();
    }

    /** Crop of the video as fractions of its size; null for the whole frame. */
    public void setCrop(RectF crop) {
        this.crop = crop != null ? new RectF(crop) : null;
        requestRender();
    }

    public void onVideoChanged(int rotation, int width, int height) {
        setRotation(rotation);
        videoWidth = width;
        videoHeight = height;
    }

    /** Where the background lands on the surface: the shown video area scaled to cover it. */
    public Rect getDrawRect() {
        boolean swap = (rotation / 90) % 2 != 0;
        float w = swap ? videoHeight : videoWidth;
        float h = swap ? videoWidth : videoHeight;
        if (crop != null && crop.width() > 0 && crop.height() > 0) {
            w *= crop.width();
            h *= crop.height();
        }
        return ScaleUtil.getScaledRect(surfaceWidth, surfaceHeight, Math.round(w), Math.round(h),
                ScaleUtil.ScaleType.CENTER_CROP);
    }

    @Override
    public DrawType getDrawType() {
        return DrawType.OVERLAY;
    }

    @Override
    public boolean isDrawable() {
        return super.isDrawable() && enabled && videoWidth > 0 && videoHeight > 0 && getInputTexture() > 0;
    }

    @Override
    protected void onSetExpandData() {
        super.onSetExpandData();
        GLES20.glUniform1f(blurLevelLocation, blurLevel);
        GLES20.glUniform1f(widthOffsetLocation, 1f / Math.max(surfaceWidth, 1));
        GLES20.glUniform1f(heightOffsetLocation, 1f / Math.max(surfaceHeight, 1));
    }

    @Override
    protected void onDraw() {
        Rect rect = getDrawRect();
        GLES20.glViewport(rect.left, surfaceHeight - rect.bottom, rect.width(), rect.height());
        super.onDraw();
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }
}
