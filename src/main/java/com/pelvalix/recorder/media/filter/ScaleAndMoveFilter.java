/*
 * Two-finger zoom and pan over an input texture. Touch gestures keep scale between 1 and 2 and
 * update the translation. updateMatrix turns these into displayRect, the scaled and shifted image,
 * and cropRect, the centered part of the surface it covers. draw renders the input into an
 * offscreen framebuffer sized to cropRect. The filter only draws while scale is not 1, so at
 * normal zoom callers get the parent's output texture. Size changes reset the transform, and
 * mapPoint converts touch coordinates back into image space.
 */
package com.pelvalix.recorder.media.filter;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.gl.FrameBufferHelper;

/**
 * 支持用户通过双指操作Zoom
 */

public class ScaleAndMoveFilter extends BaseFilter {

    private int surfaceWidth;
    private int surfaceHeight;
    private int inputWidth;
    private int inputHeight;

    /**
     * Finger distance at the last applied scale step, so each step scales relative to the previous
     * one and not to the start of the gesture.
     */
    private float startDistance;
    /**
     * Midpoint of the two fingers at the previous event; pan deltas are measured from it.
     */
    private PointF lastCenter;
    /**
     * Scaled input in framebuffer pixels; left and top go negative when the image is larger than
     * cropRect.
     */
    private RectF displayRect = new RectF();
    /**
     * Centered in the surface, sized to the smaller of the scaled input and the surface; also the
     * framebuffer size.
     */
    private Rect cropRect = new Rect();
    private Matrix matrix = new Matrix();
    /**
     * Pan offset in pixels, added to displayRect and clamped to half the overflow.
     */
    private float translateX;
    private float translateY;
    private float touchX;
    private float touchY;

    /**
     * GL handles filled by FrameBufferHelper.createFrameBuffer and released in onDestroy.
     */
    private int[] frameBuffer = new int[1];
    private int[] texture = new int[1];

    /**
     * Size the framebuffer was last built for; a mismatch with cropRect triggers a rebuild.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private float scale = 1.0f;

    private ZoomListener listener;

    public ScaleAndMoveFilter() {
        lastCenter = new PointF();
    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.base_frag);
        flip(true);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // Redundant calls with the same size return early so the current zoom is not reset.
        if (surfaceWidth == width && surfaceHeight == height) {
            return;
        }
        surfaceWidth = width;
        surfaceHeight = height;
        resetTransform();
    }

    @Override
    public void draw() {
        if (!isDrawable()) {
            return;
        }
        // Both rectangles stay empty until updateMatrix has run with valid sizes, and nothing is
        // drawn until then.
        if (cropRect.width() <= 0 ||
                cropRect.height() <= 0 ||
                displayRect.width() <= 0 ||
                displayRect.height() <= 0) {
            return;
        }

        // If creation fails, lastWidth and lastHeight keep their old values, so the next draw
        // tries again.
        if (lastWidth != cropRect.width() || lastHeight != cropRect.height()) {
            try {
                FrameBufferHelper.createFrameBuffer(frameBuffer, texture, cropRect.width(), cropRect.height());
            } catch (Exception e) {
                onError("ScaleAndMoveFilter:draw()", e);
                return;
            }
            lastWidth = cropRect.width();
            lastHeight = cropRect.height();
        }
        FrameBufferHelper.bindFrameBuffer(frameBuffer[0], texture[0]);
        // Example: input and surface 1000x500 at scale 1.5 give a 1500x750 displayRect at
        // (-250,-125) in a 1000x500 framebuffer, which shows the center two thirds of the image.
        GLES20.glViewport((int) displayRect.left, (int) displayRect.top, (int) displayRect.width(), (int) displayRect.height());
        super.draw();
        FrameBufferHelper.unbindFrameBuffer();
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    public int getOutputTexture() {
        return isDrawable() ? texture[0] : super.getOutputTexture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FrameBufferHelper.deleteFrameBuffer(frameBuffer[0], texture[0]);
    }

    public void setInputSize(int width, int height) {
        if (inputWidth == width && inputHeight == height) {
            return;
        }
        inputWidth = width;
        inputHeight = height;
        resetTransform();
    }

    private void resetTransform() {
        scale = 1.0f;
        translateX = 0;
        translateY = 0;
    }

    /**
     * The scale is stored even without valid sizes, but the rectangles are only recomputed once
     * all four sizes are nonzero.
     */
    public void setScale(float scale) {
        if (this.scale == scale) {
            return;
        }
        this.scale = scale;
        if (!hasValidSize()) {
            return;
        }
        updateMatrix();
        requestRender();
    }

    public void resetZoom() {
        // Acts only while zoomed. It does not rebuild the rectangles, because at scale 1
        // isDrawable is false and they go unused.
        if (!isDrawable()) {
            return;
        }
        scale = 1.0f;
        translateX = 0;
        translateY = 0;
        requestRender();
    }

    public void setListener(ZoomListener listener) {
        this.listener = listener;
    }

    /**
     * 处理双指操作
     */
    @Override
    public boolean onTouchEvent(FilterMotionEvent motionEvent) {
        if (isError()) {
            return false;
        }
        if (inputWidth == 0 || inputHeight == 0) {
            return false;
        }
        // Single-finger events return false so that other handlers can take them.
        if (motionEvent.getPointCount() < 2) {
            return false;
        }
        return handleTouch(motionEvent);
    }

    private boolean handleTouch(FilterMotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (motionEvent.getPointCount() <= 1) {
                    return false;
                }
                // Records the starting distance and midpoint that the following ACTION_MOVE events
                // are compared against.
                startDistance = getDistance(motionEvent);
                lastCenter.x = (motionEvent.getXAt(0) + motionEvent.getXAt(1)) / 2.0f;
                lastCenter.y = (motionEvent.getYAt(0) + motionEvent.getYAt(1)) / 2.0f;
                if (listener != null) {
                    listener.onZoomStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (motionEvent.getPointCount() <= 1) {
                    return true;
                }
                float distance = getDistance(motionEvent);
                // Scaling only applies when spreading the fingers below 2x or pinching them above
                // 1x.
                if (distance > startDistance && scale < 2 || distance < startDistance && scale > 1) {
                    float changed = distance / startDistance;
                    if (changed > 1) {
                        // Halves the deviation from 1. Example: fingers moving from 200 to 300 px
                        // apart give 1.5, damped to 1.25; from 200 to 100 px they give 0.5, damped
                        // to 0.75.
                        changed = (changed - 1) / 2 + 1;
                    } else if (changed < 1) {
                        changed = 1 - (1 - changed) / 2;
                    }
                    // Steps under 1% are ignored and startDistance is left as it is, so small
                    // finger moves add up until they pass the threshold.
                    if (Math.abs(1 - changed) > 0.01) {
                        float x = scale * changed;
                        // Clamps the result, for example 1.8 × 1.25 = 2.25 becomes 2.
                        if (x > 2) {
                            x = 2;
                        } else if (x < 1) {
                            x = 1;
                        } else {
                            x = changed * scale;
                        }
                        float changedScale = x;
                        // This check uses the old scale. Otherwise the offset is adjusted by the
                        // scale difference: zooming out from 2 to 1.5 with translateX 100 gives
                        // 100 − 100 × 0.5 = 50.
                        if (inputWidth * scale < surfaceWidth) {
                            translateX = 0;
                        } else {
                            translateX = translateX - translateX * (scale - changedScale);
                        }
                        if (inputHeight * scale < surfaceHeight) {
                            translateY = 0;
                        } else {
                            translateY = translateY - translateY * (scale - changedScale);
                        }
                        scale = changedScale;
                        startDistance = distance;
                        updateMatrix();
                    }
                }

                // Panning happens only while zoomed. The midpoint movement is divided by scale, so
                // one finger pixel moves the image less at higher zoom.
                if (scale != 1) {
                    float currentX = (motionEvent.getXAt(0) + motionEvent.getXAt(1)) / 2.0f;
                    float currentY = (motionEvent.getYAt(0) + motionEvent.getYAt(1)) / 2.0f;
                    float moveX = currentX - lastCenter.x;
                    float moveY = currentY - lastCenter.y;

                    moveX /= scale;
                    moveY /= scale;
                    if (inputWidth * scale > surfaceWidth) {
                        // The pan limit is half the overflow. With input 1000, surface 1000 and
                        // scale 1.5, the limit is (1500 − 1000) / 2 = 250.
                        float widthTranslateX = (inputWidth * scale - surfaceWidth) / 2;
                        if (translateX + moveX > widthTranslateX) {
                            translateX = widthTranslateX;
                        } else if (translateX + moveX < -widthTranslateX) {
                            translateX = -widthTranslateX;
                        } else {
                            translateX = translateX + moveX;
                        }
                        updateMatrix();
                    }

                    if (inputHeight * scale > surfaceHeight) {
                        float heightTranslateY = (inputHeight * scale - surfaceHeight) / 2;
                        if (translateY + moveY > heightTranslateY) {
                            translateY = heightTranslateY;
                        } else if (translateY + moveY < -heightTranslateY) {
                            translateY = -heightTranslateY;
                        } else {
                            translateY = translateY + moveY;
                        }
                        updateMatrix();
                    }
                }
                // lastCenter is updated on every move, even without panning, so later pan deltas
                // do not jump.
                lastCenter.x = (motionEvent.getXAt(0) + motionEvent.getXAt(1)) / 2.0f;
                lastCenter.y = (motionEvent.getYAt(0) + motionEvent.getYAt(1)) / 2.0f;
                return true;
        }
        return false;
    }

    private void updateMatrix() {
        if (!hasValidSize()) {
            return;
        }
        // Scaling about the center pushes left and top negative; for example width 1000 at scale
        // 1.5 maps to −250..1250.
        displayRect.set(0, 0, inputWidth, inputHeight);
        matrix.reset();
        matrix.setScale(scale, scale, displayRect.centerX(), displayRect.centerY());
        matrix.mapRect(displayRect);

        int newWidth = (int) displayRect.width();
        int newHeight = (int) displayRect.height();
        int cropWidth = Math.min(newWidth, surfaceWidth);
        int cropHeight = Math.min(newHeight, surfaceHeight);
        // cropRect is reset only when its size changes, and it is always kept centered in the
        // surface.
        if (cropRect.width() != cropWidth || cropRect.height() != cropHeight) {
            int cropLeft = (surfaceWidth - cropWidth) / 2;
            int cropTop = (surfaceHeight - cropHeight) / 2;
            cropRect.set(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);
        }
        // Centers displayRect on a cropRect-sized area and then shifts it by the pan offset.
        displayRect.left = -(displayRect.width() - cropWidth) / 2;
        displayRect.top = -(displayRect.height() - cropHeight) / 2;
        displayRect.right = displayRect.left + newWidth;
        displayRect.bottom = displayRect.top + newHeight;
        displayRect.offset(translateX, translateY);
    }

    private boolean hasValidSize() {
        return inputWidth != 0 && inputHeight != 0 && surfaceWidth != 0 && surfaceHeight != 0;
    }

    /**
     * 仅在video source zoomed 的时候才进行draw，因为该filter最终放大显示的是某一个区间
     */
    @Override
    public boolean isDrawable() {
        return super.isDrawable() && scale != 1;
    }


    private float getDistance(FilterMotionEvent motionEvent) {
        float dx = motionEvent.getXAt(0) - motionEvent.getXAt(1);
        float dy = motionEvent.getYAt(0) - motionEvent.getYAt(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Turns a point normalized to cropRect into one normalized to displayRect. With the 1000x500
     * crop and the 1500x750 display at (-250,-125), point (0,0) becomes (250/1500, 125/750) ≈
     * (0.167, 0.167).
     */
    public void mapPoint(PointF point) {
        touchX = point.x * cropRect.width();
        touchY = point.y * cropRect.height();
        touchX = -displayRect.left + touchX;
        touchY = -displayRect.top + touchY;
        point.x = touchX / displayRect.width();
        point.y = touchY / displayRect.height();
    }

    public interface ZoomListener {
        void onZoomStart();
    }
}
