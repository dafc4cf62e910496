/*
 * Crops and rotates an input texture into an offscreen texture sized to the largest centered,
 * aspect-preserving area of the surface. setInputSize, setRotation, setCropRect and onSizeChanged
 * each feed updateLayout. updateLayout computes displayRect, the output size and placement, and
 * textureRect, the viewport that maps the whole rotated input so the crop window fills the output.
 * draw renders into a framebuffer of displayRect's size through textureRect, and mapTouchPoint
 * inverts the same mapping for touch coordinates. Nothing is drawn until both sizes are positive
 * and a crop or rotation is set.
 */
package com.pelvalix.recorder.media.filter;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.pelvalix.recorder.media.R;
import com.pelvalix.recorder.media.gl.FrameBufferHelper;

public class CropRotateFilter extends BaseFilter {
    // 最终绘制到屏幕的区域
    private Rect displayRect = new Rect();
    // OpenGL 纹理显示的区域
    private Rect textureRect = new Rect();

    private RectF cropRect;

    /**
     * Offscreen target of displayRect's size. draw recreates it when that size changes, lastWidth
     * and lastHeight record the size it was last created for, and 0 forces recreation.
     */
    private int[] frameBuffers = new int[1];
    private int[] textures = new int[1];

    private int rotation;
    /**
     * Scratch values used only inside mapTouchPoint.
     */
    private float touchX;
    private float touchY;
    private float tempValue;
    private int inputWidth;
    private int inputHeight;
    private int lastWidth = 0;
    private int lastHeight = 0;
    private int surfaceWidth;
    private int surfaceHeight;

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
        surfaceWidth = width;
        surfaceHeight = height;
        updateLayout();
    }

    @Override
    public void draw() {
        if (!isDrawable() || displayRect.width() <= 0 || displayRect.height() <= 0
                || textureRect.width() <= 0 || textureRect.height() <= 0) {
            return;
        }
        if (lastWidth != displayRect.width() || lastHeight != displayRect.height()) {
            try {
                FrameBufferHelper.createFrameBuffer(frameBuffers, textures, displayRect.width(), displayRect.height());
            } catch (Exception e) {
                onError("CropAndRotateFilter:draw()", e);
                return;
            }
            lastWidth = displayRect.width();
            lastHeight = displayRect.height();
        }
        FrameBufferHelper.bindFrameBuffer(frameBuffers[0], textures[0]);
        // The viewport may be larger than the framebuffer and may start at negative offsets, so
        // only the crop window of the rotated input lands inside the target.
        GLES20.glViewport(textureRect.left, textureRect.top, textureRect.width(), textureRect.height());
        super.draw();
        FrameBufferHelper.unbindFrameBuffer();
        // Restores the full-surface viewport so later drawing is not clipped to textureRect.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FrameBufferHelper.deleteFrameBuffer(frameBuffers[0], textures[0]);
        // Zeroed so the next draw after re-initialization recreates the framebuffer.
        lastWidth = 0;
        lastHeight = 0;
    }

    @Override
    public int getOutputTexture() {
        return textureRect == null ? getInputTexture() : textures[0];
    }

    @Override
    public boolean isDrawable() {
        // With no crop and no rotation the filter reports itself not drawable, so a group skips it
        // and it adds no pass.
        return super.isDrawable() && (cropRect != null || rotation != 0);
    }

    /**
     * 最终绘制在屏幕上的区域。
     */
    public Rect getDisplayRect() {
        return displayRect;
    }

    /**
     * 设置旋转角度
     * @param rotation 只支持 0 度，90 度，180 度和270 度
     */
    public void setRotation(int rotation) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)
            throw new IllegalArgumentException("Unsupported angle: " + rotation);
        if (this.rotation != rotation) {
            // Rotates by the difference from the current angle: going from 90 to 270 passes 180,
            // and going from 270 to 0 passes -270.
            rotate(rotation - this.rotation);
            this.rotation = rotation;
            updateLayout();
            requestRender();
        }
    }

    /**
     * 设置裁剪范围，范围的取值为归一化后的数值。
     * @param rect 取值范围为 0f 到 1f
     */
    public void setCropRect(RectF rect) {
        if (cropRect == null && rect == null) return;
        // An equal rect returns early with no relayout or redraw. Otherwise a copy is stored, so
        // later edits to the caller's RectF do not change the layout.
        if (cropRect != null && cropRect.equals(rect)) return;
        if (rect == null) {
            cropRect = null;
        } else {
            cropRect = new RectF(rect);
        }
        updateLayout();
        requestRender();
    }

    /**
     * 设置输入碎片的大小
     */
    public void setInputSize(int width, int height) {
        if (inputWidth != width || inputHeight != height) {
            inputWidth = width;
            inputHeight = height;
            updateLayout();
        }
    }

    /**
     * 更新显示区域的大小，更新OpenGL 纹理显示的区域
     */
    private void updateLayout() {
        // Until both the input and surface sizes are known, the previous rects are kept.
        if (inputWidth <= 0 || inputHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0)
            return;

        int outWidth, outHeight;
        // At 90 or 270 degrees width and height swap, so a 1920x1080 input becomes 1080x1920
        // content. With a crop, the crop fractions scale that rotated size.
        if (rotation == 0 || rotation == 180) {
            outWidth = inputWidth;
            outHeight = inputHeight;
        } else {
            outWidth = inputHeight;
            outHeight = inputWidth;
        }

        if (cropRect != null) {
            calculateDisplayRect(outWidth * cropRect.width(), outHeight * cropRect.height());
            updateTextureRect(true);
        } else {
            calculateDisplayRect(outWidth, outHeight);
            updateTextureRect(false);
        }
    }

    /**
     * 计算显示的区域
     */
    private void calculateDisplayRect(float width, float height) {
        float textureRatio = width * 1f / height;
        float viewRatio = surfaceWidth * 1f / surfaceHeight;
        int renderWidth, renderHeight;
        // Fits the content inside the surface: content wider than the surface fills its width,
        // otherwise it fills its height. For 1080x1920 content on a 1080x1080 surface the ratio
        // 0.5625 is below 1, so height is 1080, width is (int)(1080*0.5625)=607, and left is
        // (1080-607)/2=236.
        if (textureRatio / viewRatio > 1) {
            renderWidth = surfaceWidth;
            renderHeight = (int) (renderWidth / textureRatio);
        } else {
            renderHeight = surfaceHeight;
            renderWidth = (int) (renderHeight * textureRatio);
        }

        int left = (surfaceWidth - renderWidth) / 2;
        int top = (surfaceHeight - renderHeight) / 2;
        displayRect.set(left, top, left + renderWidth, top + renderHeight);
    }

    /**
     * 根据裁剪的结果，更新OpenGL 纹理显示的区域
     * 缩放在此步骤完成（即将纹理映射到当前View的区域）
     */
    private void updateTextureRect(boolean crop) {
        if (crop) {
            // scaleX is the pixel width the whole rotated input needs for the crop width to fill
            // displayRect. For an 800-pixel-wide displayRect and a crop starting at 0.25 with
            // width 0.5: scaleX=1600, left=-400 and right=1200, so the middle half of the input
            // covers pixels 0 to 800.
            float scaleX = displayRect.width() / cropRect.width();
            float scaleY = displayRect.height() / cropRect.height();
            textureRect.left = (int) (-cropRect.left * scaleX);
            textureRect.right = (int) (textureRect.left + scaleX);
            textureRect.top = (int) (-cropRect.top * scaleY);
            textureRect.bottom = (int) (textureRect.top + scaleY);
        } else {
            textureRect.left = 0;
            textureRect.right = displayRect.width();
            textureRect.top = 0;
            textureRect.bottom = displayRect.height();
        }
    }

    /**
     * 映射触摸界面上的点在实际输出纹理中的点
     */
    public void mapTouchPoint(PointF point) {
        // Converts a point normalized to displayRect into pixels, shifts it by the crop offset
        // into textureRect's space, then normalizes it against the whole rotated input. With the
        // crop example above, x=0.5 gives 400+400=800, and 800/1600=0.5.
        touchX = point.x * displayRect.width();
        touchY = point.y * displayRect.height();
        if (cropRect != null) {
            touchX += -textureRect.left;
            touchY += -textureRect.top;
        }
        touchX /= textureRect.width();
        touchY /= textureRect.height();

        // Undoes the rotation to get coordinates in the unrotated input: at 90 degrees (0.2, 0.7)
        // becomes (0.7, 0.8), and 0 degrees leaves the point unchanged.
        switch (rotation) {
            case 90:
                tempValue = touchX;
                touchX = touchY;
                touchY = 1f - tempValue;
                break;
            case 180:
                touchX = 1f - touchX;
                touchY = 1f - touchY;
                break;
            case 270:
                tempValue = touchY;
                touchY = touchX;
                touchX = 1f - tempValue;
                break;
        }
        point.x = touchX;
        point.y = touchY;
    }
}
