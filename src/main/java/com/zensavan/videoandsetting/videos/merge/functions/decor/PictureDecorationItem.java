/*
 * Decoration item that shows an image file. setPath reads the image's dimensions into the content
 * size, the bitmap is decoded the first time the item becomes visible, and drawing stretches that
 * bitmap over the content box. Scaling is uniform, and user scaling is corrected so the shorter
 * scaled side is at least 80.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zensavan.util.BitmapUtils;
import com.zensavan.util.Size;

public class PictureDecorationItem extends DecorationItem {
    private static final int MIN_PICTURE_SIZE = 80;


    private String mPath;
    private RectF mImageRect = new RectF();
    private Paint mPaint = new Paint();
    private Bitmap mBitmap;
    private int mParentWidth;
    private int mParentHeight;

    public PictureDecorationItem(float x, float y, int parentWidth, int parentHeight) {
        super(x, y);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;

        setEdgeSpace(0);
        // Starts hidden, so nothing is decoded before a path is set; a later setVisible(true)
        // triggers the decode.
        setVisible(false);
    }

    public void setPath(String path) {
        mPath = path;
        Size size = BitmapUtils.getImageSize(path, false);
        setPictureSize(size.getWidth(), size.getHeight());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (visible && mBitmap == null) {
            // Decoded once and kept: hiding the item does not release it, and setting a new path
            // afterwards does not reload it.
            mBitmap = BitmapUtils.decodeBitmap(mPath, mParentWidth * mParentHeight, mParentWidth, mParentHeight);
        }
    }

    /**
     * Empty because view resizes scale pictures through scaleWidth alone, uniformly, so the aspect
     * ratio is kept and the height ratio is ignored.
     */
    @Override
    public void scaleHeight(float ratio) {

    }

    @Override
    public void scaleWidth(float ratio) {
        scale(ratio, false);
    }

    @Override
    public void scale(float scale) {
        scale(scale, true);
    }

    private void scale(float scale, boolean enableMinimum) {
        // Only the user path, scale(float), applies the minimum. Content of 100x200 with scale 0.5
        // gives 50x100; the shorter side, 50, is below 80, so the scale becomes 0.5 * 80 / 50 =
        // 0.8, which gives 80x160.
        if (enableMinimum) {
            float width = getContentWidth() * scale;
            float height = getContentHeight() * scale;
            if (Math.min(width, height) < MIN_PICTURE_SIZE) {
                scale = scale * (MIN_PICTURE_SIZE / Math.min(width, height));
            }
        }

        super.scale(scale);
    }

    public String getPath() {
        return mPath;
    }


    public float getPictureWidth() {
        return getContentWidth();
    }

    public float getPictureHeight() {
        return getContentHeight();
    }

    public void setPictureSize(float pictureWidth, float pictureHeight) {
        setContentWidth(pictureWidth);
        setContentHeight(pictureHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPicture(canvas);
    }

    private void drawPicture(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        // Left and top stay 0, so the bitmap is stretched into a content-sized box at the canvas
        // origin, and any placement comes from the canvas state set before this call.
        mImageRect.right = getContentWidth();
        mImageRect.bottom = getContentHeight();
        canvas.drawBitmap(mBitmap, null, mImageRect, mPaint);
    }
}
