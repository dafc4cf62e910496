/*
 * Holds a crop frame over an image shown in a host view and draws it. setup copies the image rect,
 * in view coordinates, and the crop rect, relative to the image's top-left, and fixes the aspect
 * ratio. On touch down the host calls getHit, then passes that result with each motion delta to
 * handleMotion. handleMotion moves or grows the frame and invalidates the host, and the host calls
 * draw from its onDraw. Before setup, getHit returns GROW_NONE and both handleMotion and draw
 * return at once.
 */
package com.zensavan.videoandsetting.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame drawn by CropImageView. The crop rect is kept in image coordinates (relative to
 * the image rect); getHit tells which edge or the inside a touch grabs, handleMotion moves or grows
 * the frame inside the image.
 */
public class HighlightView {
    /**
     * These are bit flags that getHit ORs together. GROW_NONE is itself bit 1 and is kept in every
     * edge result, so a left-edge hit returns 3, not 2. handleMotion tests edges by mask, so the
     * extra bit changes nothing there.
     */
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 1 << 1;
    public static final int GROW_RIGHT_EDGE = 1 << 2;
    public static final int GROW_TOP_EDGE = 1 << 3;
    public static final int GROW_BOTTOM_EDGE = 1 << 4;
    public static final int MOVE = 1 << 5;

    /**
     * Touch tolerance around each edge, in view pixels.
     */
    private static final float HYSTERESIS = 20f;
    /**
     * The smallest width or height that growBy accepts.
     */
    private static final float MIN_SIZE = 25f;

    public enum ModifyMode {None, Move, Grow}

    public enum HandleLocation {In, Out}

    public interface OnGestureListener {
        void onMove(float imageMotionX, float imageMotionY);

        void onGrow(float imageMotionX, float imageMotionY);
    }

    private final View mContext;
    private ModifyMode mMode = ModifyMode.Grow;
    private HandleLocation mHandleLocation = HandleLocation.Out;
    private boolean mLimitSize;
    private boolean mMaintainAspectRatio;
    private boolean mShowHandles = true;
    private float mInitialAspectRatio;
    private Rect mImageRect;
    private RectF mCropRect;
    private OnGestureListener mListener;

    private final Paint mFocusPaint = new Paint();
    private final Paint mOutlinePaint = new Paint();
    private final Paint mHandlePaint = new Paint();

    public HighlightView(View context) {
        mContext = context;
        mFocusPaint.setARGB(125, 50, 50, 50);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3f);
        mOutlinePaint.setColor(Color.WHITE);
        mOutlinePaint.setAntiAlias(true);
        mHandlePaint.setColor(Color.WHITE);
        mHandlePaint.setAntiAlias(true);
    }

    public void setup(Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        setup(imageRect, cropRect, maintainAspectRatio, mShowHandles);
    }

    public void setup(Rect imageRect, RectF cropRect, boolean maintainAspectRatio, boolean showHandles) {
        mImageRect = new Rect(imageRect);
        mCropRect = new RectF(cropRect);
        mMaintainAspectRatio = maintainAspectRatio;
        mShowHandles = showHandles;
        // The width/height ratio of the starting frame, used by growBy when the aspect ratio is
        // kept. A zero-height frame falls back to 1.
        mInitialAspectRatio = mCropRect.height() == 0 ? 1f : mCropRect.width() / mCropRect.height();
    }

    public void setOnGestureListener(OnGestureListener listener) {
        mListener = listener;
    }

    public void setMode(ModifyMode mode) {
        mMode = mode;
    }

    public void setHandleLocation(HandleLocation handleLocation) {
        mHandleLocation = handleLocation;
    }

    public void setLimitSize(boolean limitSize) {
        mLimitSize = limitSize;
    }

    /**
     * The frame in image coordinates, rounded.
     */
    public Rect getCropRect() {
        // Each edge is truncated by the int cast: 10.7 gives 10.
        return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
    }

    private RectF screenRect() {
        RectF r = new RectF(mCropRect);
        // Shifts the image-relative frame into view coordinates for hit tests and drawing.
        r.offset(mImageRect.left, mImageRect.top);
        return r;
    }

    /**
     * GROW_NONE when the frame is off, the edges hit (or MOVE inside), else GROW_NONE.
     */
    public int getHit(float x, float y) {
        if (mMode == ModifyMode.None || mCropRect == null) {
            return GROW_NONE;
        }
        RectF r = screenRect();
        int retval = GROW_NONE;
        // An edge counts only within the band that extends 20 px past the frame's span in the
        // other direction. A point far beyond a corner therefore hits nothing.
        boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
        boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
        if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }
        // retval is still GROW_NONE only when no edge bit was added. A touch inside the frame but
        // near an edge grows the frame rather than moving it.
        if (retval == GROW_NONE && r.contains(x, y)) {
            retval = MOVE;
        }
        return retval;
    }

    /**
     * Moves (edge MOVE) or grows the frame by the finger's motion in view pixels.
     */
    public void handleMotion(int edge, float dx, float dy) {
        if (edge == GROW_NONE || mCropRect == null) {
            return;
        }
        if (edge == MOVE) {
            moveBy(dx, dy);
            if (mListener != null) {
                mListener.onMove(dx, dy);
            }
        } else {
            // Drops the part of the motion the grabbed edges cannot use: a top-edge drag ignores
            // dx.
            if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
                dx = 0;
            }
            if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
                dy = 0;
            }
            growBy(edge, dx, dy);
            if (mListener != null) {
                mListener.onGrow(dx, dy);
            }
        }
        mContext.invalidate();
    }

    private void moveBy(float dx, float dy) {
        mCropRect.offset(dx, dy);
        float w = mImageRect.width(), h = mImageRect.height();
        // Two offsets keep the moved frame inside the image. The first pushes it right and down
        // off a negative left or top. The second pulls it back left and up if it passes the width
        // or height. A frame wider than the image ends with its right edge at the width.
        mCropRect.offset(Math.max(0, -mCropRect.left), Math.max(0, -mCropRect.top));
        mCropRect.offset(Math.min(0, w - mCropRect.right), Math.min(0, h - mCropRect.bottom));
    }

    private void growBy(int edge, float dx, float dy) {
        RectF r = new RectF(mCropRect);
        if ((edge & GROW_LEFT_EDGE) != 0) {
            r.left += dx;
        }
        if ((edge & GROW_RIGHT_EDGE) != 0) {
            r.right += dx;
        }
        if ((edge & GROW_TOP_EDGE) != 0) {
            r.top += dy;
        }
        if ((edge & GROW_BOTTOM_EDGE) != 0) {
            r.bottom += dy;
        }
        if (mMaintainAspectRatio && mInitialAspectRatio > 0) {
            // A purely vertical drag keeps the ratio by setting the width from the height. Any
            // drag that involves a horizontal edge sets the height from the width, anchored at the
            // bottom when the top edge is grabbed. Example: with ratio 2, dragging the right edge
            // to a width of 200 gives a height of 100 below r.top.
            if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
                r.right = r.left + r.height() * mInitialAspectRatio;
            } else {
                float height = r.width() / mInitialAspectRatio;
                if ((edge & GROW_TOP_EDGE) != 0) {
                    r.top = r.bottom - height;
                } else {
                    r.bottom = r.top + height;
                }
            }
        }
        float w = mImageRect.width(), h = mImageRect.height();
        // This clamp runs after the ratio step, and each side is cut to the image bounds on its
        // own.
        if (mLimitSize) {
            r.left = Math.max(0, r.left);
            r.top = Math.max(0, r.top);
            r.right = Math.min(w, r.right);
            r.bottom = Math.min(h, r.bottom);
        }
        // A result that is too small is dropped whole. The frame stays as it was instead of
        // shrinking to the minimum.
        if (r.width() < MIN_SIZE || r.height() < MIN_SIZE) {
            return;
        }
        mCropRect.set(r);
    }

    public void draw(Canvas canvas) {
        if (mCropRect == null || mMode == ModifyMode.None) {
            return;
        }
        RectF r = screenRect();
        canvas.save();
        Path path = new Path();
        path.addRect(r, Path.Direction.CW);
        // Clipping out the frame limits the dim fill to the part of the image outside the crop
        // area. canvas.clipOutPath needs API 26.
        canvas.clipOutPath(path);
        canvas.drawRect(new RectF(mImageRect), mFocusPaint);
        canvas.restore();
        canvas.drawRect(r, mOutlinePaint);
        if (mShowHandles) {
            // Inside handles are smaller and inset by their radius, so each circle sits within its
            // corner. Outside handles are centred on the corner.
            float radius = mHandleLocation == HandleLocation.In ? 8f : 12f;
            float inset = mHandleLocation == HandleLocation.In ? radius : 0f;
            canvas.drawCircle(r.left + inset, r.top + inset, radius, mHandlePaint);
            canvas.drawCircle(r.right - inset, r.top + inset, radius, mHandlePaint);
            canvas.drawCircle(r.left + inset, r.bottom - inset, radius, mHandlePaint);
            canvas.drawCircle(r.right - inset, r.bottom - inset, radius, mHandlePaint);
        }
    }
}
