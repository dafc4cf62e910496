/*
 * Chains the video drawing stages. The group's own filters, starting with an AspectFilter, render
 * first. drawParam then passes the result through a CropRotateFilter and a ScaleAndMoveFilter,
 * each used only when it reports itself drawable. outputBounds is where the video sits on the
 * surface, and outputTexture and outputRect track the result of the latest stage. Touches go to
 * the zoom filter first; otherwise their coordinates are mapped back through the zoom and
 * rotate/crop stages before the group handles them.
 */
package com.pelvalix.recorder.media.filter;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pelvalix.recorder.media.render.filter.type.DisplayType;
import com.pelvalix.recorder.media.render.filter.type.DrawType;
import com.pelvalix.recorder.media.util.Logger;

public class VideoGroupFilter extends GroupFilter {

    private DisplayType scaleMode = DisplayType.RATIO;
    private AspectFilter aspectFilter;
    private CropRotateFilter rotateCropFilter;
    private ScaleAndMoveFilter zoomFilter;

    private int outputTexture;
    private Rect outputBounds = new Rect();
    /**
     * Null until the first drawParam; getViewport falls back to outputBounds until then.
     */
    private Rect outputRect;

    private int inputWidth;
    private int inputHeight;
    private boolean zoomEnabled;
    /**
     * Once set, it stays true for the rest of the gesture until the next ACTION_DOWN.
     */
    private boolean touchConsumed;


    /**
     * Only aspectFilter joins the group; the rotate and zoom filters are driven directly, so
     * invalidate, setSize, setRenderHost and release forward to them.
     */
    public VideoGroupFilter() {
        aspectFilter = new AspectFilter();
        rotateCropFilter = new CropRotateFilter();
        zoomFilter = new ScaleAndMoveFilter();
        addFilter(aspectFilter, 0);
    }


    @Override
    public void invalidate() {
        super.invalidate();
        rotateCropFilter.init();
        zoomFilter.init();
    }

    @Override
    public void setSize(int width, int height) {
        // The side filters get the full surface size, while the group's own filters are sized to
        // outputBounds through applySize.
        rotateCropFilter.setSurfaceSize(width, height);
        zoomFilter.setSurfaceSize(width, height);
        super.setSize(width, height);
    }

    @Override
    protected void applySize(int width, int height) {
        updateBounds();
        if (outputBounds.width() == 0 || outputBounds.height() == 0) {
            return;
        }
        super.applySize(outputBounds.width(), outputBounds.height());
    }

    @Override
    public void setRenderHost(RenderHost host) {
        super.setRenderHost(host);
        rotateCropFilter.setNotifyListener(host);
        zoomFilter.setNotifyListener(host);
    }

    @Override
    protected void drawParam() {
        super.drawParam();
        outputTexture = super.getOutputTexture();
        if (outputTexture < 0) {
            return;
        }
        // Each frame starts again from outputBounds, so a stage that is skipped or fails leaves
        // the previous stage's texture and rect in place.
        outputRect = outputBounds;
        if (rotateCropFilter.isDrawable()) {
            rotateCropFilter.setInputTexture(outputTexture);
            rotateCropFilter.setInputSize(outputRect.width(), outputRect.height());
            rotateCropFilter.draw();
            if (!rotateCropFilter.isError()) {
                outputTexture = rotateCropFilter.getOutputTexture();
                outputRect = rotateCropFilter.getDisplayRect();
            }
        }
        // Set every frame, even when zoom is off, because the zoom filter rejects touches while
        // its input size is zero.
        zoomFilter.setInputSize(outputRect.width(), outputRect.height());
        if (zoomFilter.isDrawable()) {
            zoomFilter.setInputTexture(outputTexture);
            zoomFilter.draw();
            if (!zoomFilter.isError()) {
                outputTexture = zoomFilter.getOutputTexture();
                // After zooming, the visible area is the zoom filter's centered cropRect.
                outputRect = zoomFilter.getCropRect();
            }
        }
    }

    @Override
    protected void drawOverlay() {
        super.drawOverlay();
    }

    @Override
    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public Rect getViewport() {
        return outputRect == null ? outputBounds : outputRect;
    }

    @Override
    public boolean isError() {
        return super.isError() || aspectFilter.isError();
    }

    /**
     * Records the video size, gives it to the aspect filter and re-applies the group size from the
     * recomputed bounds.
     */
    public void createFramebuffer(int width, int height) {
        inputWidth = width;
        inputHeight = height;
        aspectFilter.setContentSize(inputWidth, inputHeight);
        applySize(inputWidth, inputHeight);

    }

    public void setScaleMode(DisplayType scaleMode) {
        if (this.scaleMode == scaleMode) {
            return;
        }
        this.scaleMode = scaleMode;
        updateBounds();
        aspectFilter.setScaleMode(scaleMode);
    }

    public void rotate(int degree) {
        if (zoomFilter.isDrawable()) {
            // 放大的时候无法旋转
            Logger.d("VideoGroupFilter", "Can't rotate video when zoomed Video");
            return;
        }
        rotateCropFilter.setRotation(degree);
    }

    public void crop(RectF rect) {
        if (zoomFilter.isDrawable()) {
            // 放大的时候无法裁剪
            Logger.d("VideoGroupFilter", "Can't crop video when zoomed Video");
            return;
        }
        rotateCropFilter.setCropRect(rect);

    }

    public void setZoom(float scale) {
        zoomFilter.setScale(scale);
    }

    public void setZoomListener(ScaleAndMoveFilter.ZoomListener listener) {
        zoomFilter.setListener(listener);
    }

    public void releaseFramebuffer() {
        // Only clears the zoom; nothing else is released here.
        zoomFilter.resetZoom();
    }

    public void updateFilters(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    @Override
    public boolean onTouchEvent(FilterMotionEvent motionEvent) {
        if (isError()) {
            return false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchConsumed = false;
        }
        // If the zoom filter accepts any event in the gesture, the rest of that gesture is
        // consumed.
        if (zoomEnabled && zoomFilter.onTouchEvent(motionEvent)) {
            touchConsumed = true;
        }
        if (touchConsumed) {
            // 放大区域内的事件，消费掉，不传递给overlay处理
            return true;
        }

        Rect viewport = getViewport();
        // Normalizes by the viewport, maps through zoom and then rotate/crop, and scales to
        // outputBounds. Example: a 1000x500 viewport, x = 250 and the 1.5x zoom above give (250 +
        // 250) / 1500 ≈ 0.333, which becomes 333 px.
        for (int i = 0; i < motionEvent.getPointCount(); i++) {
            PointF pointF = new PointF();
            pointF.x = motionEvent.getXAt(i) / viewport.width();
            pointF.y = motionEvent.getYAt(i) / viewport.height();
            if (zoomFilter.isDrawable()) {
                zoomFilter.mapPoint(pointF);
            }
            if (rotateCropFilter.isDrawable()) {
                rotateCropFilter.mapTouchPoint(pointF);
            }
            pointF.x *= outputBounds.width();
            pointF.y *= outputBounds.height();
            motionEvent.setX(i, pointF.x);
            motionEvent.setY(i, pointF.y);
        }
        // Reports the event as handled whenever zoom is enabled, even if the group did not handle
        // it.
        return super.onTouchEvent(motionEvent) || zoomEnabled;
    }

    private void updateBounds() {
        switch (scaleMode) {
            case CROP:
                setCropBounds();
                break;
            case RATIO:
                setRatioBounds();
                break;
        }
    }

    private void setCropBounds() {
        // CROP mode fills the whole surface.
        outputBounds.set(0, 0, width, height);
    }

    /**
     * Letterboxes or pillarboxes the input. Example: input 1920x1080 on a 1080x1920 surface gives
     * ratio > 1, so targetHeight = 1080 / 1.778 = 607 and top = (1920 − 607) / 2 = 656.
     */
    private void setRatioBounds() {
        if (inputWidth <= 0 || inputHeight <= 0) {
            return;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        float inputRatio = 1f * inputWidth / inputHeight;
        float surfaceRatio = 1f * width / height;
        float ratio = inputRatio / surfaceRatio;
        int targetWidth = width;
        int targetHeight = height;
        if (ratio > 1) {
            targetHeight = (int) (width / inputRatio);
        } else {
            targetWidth = (int) (height * inputRatio);
        }
        int targetLeft = (width - targetWidth) / 2;
        int targetTop = (height - targetHeight) / 2;
        outputBounds.set(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
    }

    @Override
    public boolean hasDrawableFilter() {
        // Nothing is drawn until outputBounds has an area.
        return super.hasDrawableFilter() && outputBounds.width() > 0 && outputBounds.height() > 0;
    }

    @Override
    protected DrawType resolveDrawType() {
        // 始终以DrawType.PARAM方式绘制
        return DrawType.PARAM;
    }

    @Override
    public void release() {
        super.release();
        rotateCropFilter.destroy();
        zoomFilter.destroy();
    }
}
