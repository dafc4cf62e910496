/*
 * Draws one bitmap. It cuts a crop region given in fractions of the bitmap, scales it to fit the
 * view while centered, and rotates the canvas about the center. setPath loads the bitmap and
 * resets crop and rotation, while setCrop and setRotation update state and redraw, so apply them
 * after loading.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zensavan.util.BitmapUtils;

public class ImagePlayerView extends View {

    private Bitmap mBitmap;

    // 旋转角度
    private int mRotation;

    Rect srcRect = new Rect();
    RectF destRectF = new RectF();
    Matrix matrix = new Matrix();

    /**
     * Crop bounds as fractions of bitmap width and height; 0..1 on both axes means the whole
     * bitmap.
     */
    RectF mCropRectF = new RectF(0, 0, 1f, 1f);

    public ImagePlayerView(Context context) {
        super(context);
    }

    public ImagePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }

        int viewW = getWidth();
        int viewH = getHeight();

        matrix.reset();

        // Example: a 1000x500 bitmap with crop left 0.1 and right 0.9 gives source columns 100 to
        // 900.
        int left = Math.round(mCropRectF.left * mBitmap.getWidth());
        int right = Math.round(mCropRectF.right * mBitmap.getWidth());
        int top = Math.round(mCropRectF.top * mBitmap.getHeight());
        int bottom = Math.round(mCropRectF.bottom * mBitmap.getHeight());

        srcRect.set(left, top, right, bottom);
        destRectF.set(0, 0, srcRect.width(), srcRect.height());
        int centerX = viewW / 2;
        int centerY = viewH / 2;
        matrix.setTranslate(centerX - srcRect.width() / 2, centerY - srcRect.height() / 2);

        // For 90 or 270 degrees the drawn image lies sideways, so the fit is measured against the
        // swapped view size.
        boolean isRotate90 = mRotation % 180 == 90;
        float targetW = isRotate90 ? viewH : viewW;
        float targetH = isRotate90 ? viewW : viewH;
        // Example: view 1080x1920, crop 800x600 and rotation 90 give min(1920/800, 1080/600) =
        // min(2.4, 1.8) = 1.8.
        float scale = Math.min(targetW * 1f / srcRect.width(), targetH * 1f / srcRect.height());
        matrix.postScale(scale, scale, centerX, centerY);

        matrix.mapRect(destRectF);

        int count = canvas.save();
        canvas.rotate(mRotation, centerX, centerY);
        canvas.drawBitmap(mBitmap, srcRect, destRectF, null);
        canvas.restoreToCount(count);
    }

    /**
     * Ignored until a bitmap is loaded; null restores the full-image crop.
     */
    public void setCrop(RectF cropRectF) {
        if (mBitmap == null) {
            return;
        }
        if (cropRectF == null) {
            resetCropRectF();
        } else {
            mCropRectF.set(cropRectF);
        }
        invalidate();
    }

    private void resetCropRectF() {
        mCropRectF.set(0, 0, 1f, 1f);
    }

    /**
     * An int overload, separate from View.setRotation(float). It rotates only the drawn bitmap,
     * inside onDraw.
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
        invalidate();
    }

    public boolean setPath(String path) {
        reset();

        // The size bound is the view's pixel count, so calling this before layout passes 0.
        mBitmap = BitmapUtils.loadBitmap(path, getWidth() * getHeight());
        if (mBitmap == null) {
            return false;
        }

        invalidate();
        return true;
    }

    private void reset() {
        mBitmap = null;
        mRotation = 0;
        resetCropRectF();
    }

}
