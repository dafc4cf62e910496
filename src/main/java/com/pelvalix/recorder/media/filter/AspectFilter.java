/*
 * Draws its input with a basic shader program and picks the viewport by display mode: the whole
 * surface in RATIO mode, or a rectangle computed from surface and content sizes in CROP mode.
 * Surface size comes in through onSizeChanged, content size through setContentSize and the mode
 * through setScaleMode, and each of them recomputes cropRect. After drawing, the viewport is put
 * back to the full surface so that later drawing is not affected.
 */
package com.pelvalix.recorder.media.filter;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.render.filter.type.DisplayType;
import com.pelvalix.recorder.media.util.ScaleUtil;

/**
 * 处理图片的显示比例和对齐坐标
 */

public class AspectFilter extends BaseFilter {

    private int surfaceWidth;
    private int surfaceHeight;
    private int contentWidth;
    private int contentHeight;
    private DisplayType scaleMode = DisplayType.RATIO;
    /**
     * Stays null until the first computation in CROP mode succeeds; while it is null, onDraw in
     * CROP mode leaves the current viewport as it is.
     */
    private Rect cropRect;

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.base_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        updateCropRect();
    }

    @Override
    protected void onDraw() {
        switch (scaleMode) {
            case RATIO:
                GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
                break;
            case CROP:
                if (cropRect != null) {
                    GLES20.glViewport(cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                }
                break;
        }
        super.onDraw();
        // Restores the full-surface viewport after a CROP draw, which may have narrowed it.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

    private void updateCropRect() {
        // cropRect is only rebuilt in CROP mode with all four sizes nonzero; otherwise the
        // previous rectangle is kept.
        if (scaleMode != DisplayType.CROP) {
            return;
        }
        if (contentWidth == 0 || contentHeight == 0) {
            return;
        }
        if (surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }

        // 按CENTER_CROP方式计算内容在surface中的区域
        cropRect = ScaleUtil.getScaledRect(
                surfaceWidth,
                surfaceHeight,
                contentWidth,
                contentHeight,
                ScaleUtil.ScaleType.CENTER_CROP);
    }

    public void setContentSize(int width, int height) {
        // Unchanged sizes return early, so calling this again with the same size costs nothing.
        if (contentWidth == width && contentHeight == height) {
            return;
        }
        contentWidth = width;
        contentHeight = height;
        updateCropRect();
    }

    public void setScaleMode(DisplayType scaleMode) {
        if (this.scaleMode == scaleMode) {
            return;
        }
        this.scaleMode = scaleMode;
        updateCropRect();
        // Only a mode change requests a redraw here; a size change alone does not.
        requestRender();
    }
}
