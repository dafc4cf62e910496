/*
 * Draws the selection frame around the focused decoration and up to three corner handles, and
 * reports where those handles sit for touch handling. The frame and handles are drawn on a canvas
 * rotated by the item's angle about its center, so they follow the item. Each corner has a normal
 * and a pressed bitmap; the setTouched methods choose which one draws, and the show flags hide a
 * corner from both drawing and the handle-rect getters. Nothing draws until a focused, visible
 * item is set and handles are enabled.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.zensavan.util.AppContextHolder;

public class FocusedDecorHandle {
    private static final String TAG = "FocusedDecorHandle";
    private boolean mIsShowHandle = true;
    private boolean mIsRightBottomHandleTouched = false;
    private boolean mIsRightTopHandleTouched = false;
    private boolean mIsLeftTopHandleTouched = false;
    private Paint mFocusPaint;
    private Paint mHandleBgPaint;
    private Bitmap mLeftTopIcon;
    private Bitmap mLeftTopIconPressed;
    private Bitmap mRightTopIcon;
    private Bitmap mRightTopIconPressed;
    private Bitmap mRightBottomIcon;
    private Bitmap mRightBottomIconPressed;
    private DecorationItem mFocusedItem;
    private boolean mIsShowLeftTopHandle = true;
    private boolean mIsShowRightTopHandle = true;
    private boolean mIsShowRightBottomHandle = true;
    private Resources mResources;

    public FocusedDecorHandle() {
        mResources = AppContextHolder.getContext().getResources();
        mFocusPaint = new Paint();
        mFocusPaint.setColor(Color.parseColor("#ffffff"));
        mFocusPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 1.3 density-independent pixels converted to pixels, so it looks the same
        // across screen densities.
        mFocusPaint.setStrokeWidth(1.3f * mResources.getDisplayMetrics().density);
        mFocusPaint.setAntiAlias(true);
        mHandleBgPaint = new Paint();
        mHandleBgPaint.setAntiAlias(true);
    }

    public void setLeftTopHandleIcon(int normal, int press) {
        // Each resource must be a bitmap drawable; if the pressed image yields no bitmap, the
        // normal one is reused so a touched handle still shows.
        mLeftTopIcon = ((BitmapDrawable) mResources.getDrawable(normal)).getBitmap();
        mLeftTopIconPressed = ((BitmapDrawable) mResources.getDrawable(press)).getBitmap();
        if (mLeftTopIconPressed == null) {
            mLeftTopIconPressed = mLeftTopIcon;
        }
    }

    public void setRightTopHandleIcon(int normal, int press) {
        mRightTopIcon = ((BitmapDrawable) mResources.getDrawable(normal)).getBitmap();
        mRightTopIconPressed = ((BitmapDrawable) mResources.getDrawable(press)).getBitmap();
        if (mRightTopIconPressed == null) {
            mRightTopIconPressed = mRightTopIcon;
        }
    }


    public void setRightBottomHandleIcon(int normal, int press) {
        mRightBottomIcon = ((BitmapDrawable) mResources.getDrawable(normal)).getBitmap();
        mRightBottomIconPressed = ((BitmapDrawable) mResources.getDrawable(press)).getBitmap();
        if (mRightBottomIconPressed == null) {
            mRightBottomIconPressed = mRightBottomIcon;
        }
    }


    public void setShowLeftTopHandle(boolean show) {
        mIsShowLeftTopHandle = show;
    }

    public void setShowRightTopHandle(boolean show) {
        mIsShowRightTopHandle = show;
    }

    public void setShowRightBottomHandle(boolean show) {
        mIsShowRightBottomHandle = show;
    }

    public void setFocusedItem(DecorationItem item) {
        mFocusedItem = item;
    }

    public void setShowHandle(boolean show) {
        mIsShowHandle = show;
    }

    public boolean isShowHandle() {
        return mIsShowHandle && mFocusedItem != null && mFocusedItem.isVisible();
    }

    public void draw(Canvas canvas) {
        if (!isShowHandle()) {
            return;
        }
        RectF rectF = mFocusedItem.getRect();
        canvas.save();
        // The unrotated box is drawn after rotating the canvas about the item's center, matching
        // how DecorationItem.draw places the item itself.
        canvas.rotate(mFocusedItem.getRotate(), mFocusedItem.mCenterX, mFocusedItem.mCenterY);
        canvas.drawRect(rectF, mFocusPaint);
        drawHandles(canvas, rectF);
        canvas.restore();
    }


    private void drawHandle(Canvas canvas, float x, float y, Bitmap bitmap) {
        if (bitmap != null) {
            // Centers the bitmap on the corner point; a corner whose icon was never set draws
            // nothing.
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2,
                    mHandleBgPaint);
        }
    }

    private void drawHandles(Canvas canvas, RectF rectF) {

        // Handles are drawn in this order, so where they overlap the right-top handle ends up on
        // top.
        if (mIsShowRightBottomHandle) {
            drawHandle(canvas, rectF.right, rectF.bottom, mIsRightBottomHandleTouched ?
                    mRightBottomIconPressed : mRightBottomIcon);
        }
        if (mIsShowLeftTopHandle) {
            drawHandle(canvas, rectF.left, rectF.top, mIsLeftTopHandleTouched ? mLeftTopIconPressed :
                    mLeftTopIcon);
        }
        if (mIsShowRightTopHandle) {
            drawHandle(canvas, rectF.right, rectF.top, mIsRightTopHandleTouched ?
                    mRightTopIconPressed : mRightTopIcon);
        }
    }

    /**
     * Maps the unrotated corner through the item's rotation to find its on-screen position, then
     * returns an axis-aligned, icon-sized rectangle centered there. Example: a corner at (200,
     * 100) with no rotation and a 40 by 40 icon gives left 180, top 80, right 220, bottom 120.
     */
    private RectF getHandleRect(float x, float y, Bitmap bitmap) {
        float[] points = new float[2];

        Matrix m = new Matrix();
        m.setRotate(mFocusedItem.getRotate(), mFocusedItem.mCenterX, mFocusedItem.mCenterY);
        m.mapPoints(points, new float[]{x, y});
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float left = points[0] - w / 2;
        float top = points[1] - h / 2;
        return new RectF(left, top, w + left, h + top);
    }

    public RectF getRightBottomHandleRect() {
        // An empty rectangle is returned when there is no item, no icon or the corner is hidden,
        // so a hit test against it finds no handle.
        if (mFocusedItem == null || mRightBottomIcon == null || !mIsShowRightBottomHandle) {
            return new RectF();
        }
        RectF rectF = mFocusedItem.getRect();

        return getHandleRect(rectF.right, rectF.bottom, mRightBottomIcon);
    }

    public RectF getLeftTopHandleRect() {
        if (mFocusedItem == null || mLeftTopIcon == null || !mIsShowLeftTopHandle) {
            return new RectF();
        }
        RectF rectF = mFocusedItem.getRect();

        return getHandleRect(rectF.left, rectF.top, mLeftTopIcon);
    }

    public RectF getRightTopHandleRect() {
        if (mFocusedItem == null || mRightTopIcon == null || !mIsShowRightTopHandle) {
            return new RectF();
        }
        RectF rectF = mFocusedItem.getRect();

        return getHandleRect(rectF.right, rectF.top, mRightTopIcon);
    }

    public void setTouchedRightBottomHandle(boolean touched) {
        mIsRightBottomHandleTouched = touched;
    }

    public void setTouchedLeftTopHandle(boolean touched) {
        mIsLeftTopHandleTouched = touched;
    }

    public void setTouchedRightTopHandle(boolean touched) {
        mIsRightTopHandleTouched = touched;
    }
}
