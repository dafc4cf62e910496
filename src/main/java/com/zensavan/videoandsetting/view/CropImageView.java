/*
 * Image view that overlays a movable, resizable crop frame drawn by a HighlightView and reports
 * the frame's gestures. The crop is held as fractions of the image in mCropRatioRect (0..1) and,
 * once shown, as a pixel rect inside the HighlightView. Callers set the image rect, then a ratio
 * through setCropRatio or setCropRatioRect, then call showCropFrame to build the frame. Touches go
 * first to an optional MosaicView and then drive the HighlightView, whose live move and grow
 * callbacks, plus end callbacks on finger lift, reach the OnCropImageViewListener.
 */
package com.zensavan.videoandsetting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 图片裁剪框
 */
public class CropImageView extends AppCompatImageView {

    public Context mContext;

    private boolean maintainAspectRatio;
    private boolean isCropped = false;

    /**
     * The current frame, or null when none is shown; while it is null, touch moves do nothing and
     * getCropRect and getCropRatioRect return null.
     */
    public HighlightView mMotionHighlightView;
    /**
     * Hit code from HighlightView.getHit for the active gesture; this class treats 1 as no tracked
     * gesture, 32 as a move and any other value as a resize.
     */
    private int mMotionEdge;
    private float mLastX, mLastY;
    /**
     * Pointer id saved on ACTION_DOWN; moves are applied only while exactly one finger is down and
     * it has this id.
     */
    private int mValidPointerId;
    private Paint mTransparentPaint;

    private Rect mImageRect;
    private RectF mCropRatioRect; // 裁剪框相对于整张图片的坐标和宽高

    private MosaicView mMosaicView;
    private OnCropImageViewListener mListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mTransparentPaint = new Paint();
        mTransparentPaint.setStyle(Paint.Style.STROKE);
        mTransparentPaint.setColor(Color.TRANSPARENT);
        mTransparentPaint.setStrokeWidth(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // The mosaic view gets every event while enabled, whatever the crop frame then does with
        // it.
        if(null != mMosaicView){
            mMosaicView.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            // A second finger sets the code to 1, which stops the drag and suppresses the end
            // callback until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                mMotionEdge = 1;//锁定画笔
                break;
            case MotionEvent.ACTION_DOWN:
                if(null != mMotionHighlightView){
                    mMotionEdge = mMotionHighlightView.getHit(event.getX(), event.getY());//开启画笔
                    if (mMotionEdge != 1) {
                        mLastX = event.getX();
                        mLastY = event.getY();
                        // Save the ID of this pointer
                        mValidPointerId = event.getPointerId(event.getActionIndex());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (null != mMotionHighlightView) {
                    if (mMotionEdge != 1) {
                        if (null != mListener) {
                            // Code 32 ends a move; every other tracked code ends a resize.
                            if (mMotionEdge == 32) {
                                mListener.onMoveEnd();
                            } else {
                                mListener.onGrowEnd();
                            }
                        }
                        isCropped = true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (null != mMotionHighlightView) {
                    if(event.getPointerCount() == 1 && event.getPointerId(event.getActionIndex()) == mValidPointerId) {
                        if (mMotionEdge != 1) {
                            // Only the change since the previous event is passed, then the new
                            // position is stored, so the frame follows the finger step by step;
                            // moves at x=100 then x=104 pass dx=4.
                            mMotionHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
                            mLastX = event.getX();
                            mLastY = event.getY();
                        }
                    }
                }
                break;
        }

        // Every event is consumed while enabled, so the rest of a gesture keeps coming to this
        // view after ACTION_DOWN.
        return true;
    }

    public void setMosaicView(MosaicView mosaicView) {
        this.mMosaicView = mosaicView;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != mMotionHighlightView) {
            mMotionHighlightView.draw(canvas);
        } else {
            // 透明画笔 增加触摸点
            canvas.drawPoint(0F, 0F, mTransparentPaint);
        }
    }

    /**
     * Replaces any earlier frame. The relay reads mListener when each callback fires, so a
     * listener set after add still receives onMove and onGrow.
     */
    public void add(HighlightView hv) {
        mMotionHighlightView = hv;
        mMotionHighlightView.setOnGestureListener(new HighlightView.OnGestureListener() {
            @Override
            public void onMove(float imageMotionX, float imageMotionY) {
                if (null != mListener) {
                    mListener.onMove(imageMotionX, imageMotionY);
                }
            }

            @Override
            public void onGrow(float imageMotionX, float imageMotionY) {
                if (null != mListener) {
                    mListener.onGrow(imageMotionX, imageMotionY);
                }
            }
        });
        invalidate();
    }

    /**
     * 图片的宽和高区域
     */
    public void setImageRect(Rect imageRect) {
        if (null == imageRect) {
            return;
        }
        mImageRect = imageRect;
    }

    /**
     * 图片的裁剪比例
     */
    public void setCropRatioRect(RectF rect) {
        if (null == rect) {
            return;
        }
        // A rect wider or taller than 1 cannot be a fraction of the image, so the whole image
        // (0,0,1,1) is used instead; a rect within range is kept as given.
        if (rect.width() > 1 || rect.height() > 1) {
            if (null == mCropRatioRect) {
                mCropRatioRect = new RectF(0, 0, 1, 1);
            } else {
                mCropRatioRect.set(new RectF(0, 0, 1, 1));
            }
        } else {
            mCropRatioRect = rect;
        }
    }

    /**
     * 图片的裁剪框比例
     */
    public void setCropRatio(float widthRatio, float heightRatio) {
        // Needs setImageRect first; without an image rect of positive size the call is ignored and
        // the previous ratio stays.
        if (isImageRectInvalid()) {
            return;
        }
        // A zero or negative ratio selects the whole image.
        if (widthRatio <= 0 || heightRatio <= 0) {
            mCropRatioRect = new RectF(0, 0, 1, 1);
            return;
        }
        // Centers the largest frame of the wanted ratio that fits. For a 1000x500 image at 1:1,
        // image ratio 2 exceeds 1, so the frame takes full height and spans x from
        // (1000-500)/2/1000=0.25 to 0.75; for a 500x1000 image at 16:9, it takes full width and
        // spans y from (1000-281.25)/2/1000≈0.36 to ≈0.64.
        float imageWidth = mImageRect.width(), imageHeight = mImageRect.height();
        // 图片宽高比
        float rectRatioWidth = imageWidth * 1f / imageHeight;
        // 裁剪框宽高比
        float cropRatioWidth = widthRatio / heightRatio;
        // 以一边为基准计算另一边相对于图片的长度或者说比例
        RectF ratioRect = rectRatioWidth > cropRatioWidth ? new RectF(
                (imageWidth - imageHeight * 1f * cropRatioWidth) * 1f / 2f / imageWidth, 0,
                (imageWidth + imageHeight * 1f * cropRatioWidth) * 1f / 2f / imageWidth, 1)
                :
                new RectF(0,
                        (imageHeight - imageWidth * 1f * heightRatio / widthRatio) * 1f / 2f / imageHeight,
                        1, (imageHeight + imageWidth * 1f * heightRatio / widthRatio) * 1f / 2f / imageHeight);
        mCropRatioRect = ratioRect;
    }

    public void setMaintainAspectRatio(boolean aspectRatio) {
        maintainAspectRatio = aspectRatio;
    }

    public void showCropFrame() {
        // Both the ratio and a valid image rect must be set before the frame can be built.
        if (null == mCropRatioRect || isImageRectInvalid()) {
            return;
        }
        float imageWidth = mImageRect.width(), imageHeight = mImageRect.height();
        // Each fraction is scaled by the image width or height, so 0.25..0.75 on a 1000-pixel
        // width becomes 250..750.
        RectF cropRatioInImage = new RectF(mCropRatioRect.left * imageWidth, mCropRatioRect.top * imageHeight,
                mCropRatioRect.right * imageWidth, mCropRatioRect.bottom * imageHeight);

        // The old frame is dropped first, which also clears isCropped, so a new frame starts
        // uncropped.
        remove();
        addHighLightView(mImageRect, cropRatioInImage, maintainAspectRatio);
        setHandleLocation(HighlightView.HandleLocation.In);
        setLimitSize(true);
    }

    /**
     * Stores bounds as the image rect and installs the new frame through add, which wires the
     * gesture relay and invalidates.
     */
    private void addHighLightView(Rect bounds, RectF currentCropRect, boolean maintainAspectRatio) {
        mImageRect = bounds;
        HighlightView hv = new HighlightView(this);

        hv.setup(bounds, currentCropRect, maintainAspectRatio, true);
        add(hv);
    }

    public void remove() {
        isCropped = false;
        if (null != mMotionHighlightView) {
            mMotionHighlightView = null;
            invalidate();
        }
    }

    public void reset() {
        if (null != mMotionHighlightView && null != mImageRect) {
            // Resets the existing frame to cover the whole image rect; with no frame or no image
            // rect nothing happens.
            RectF cropRect = new RectF(mImageRect.left, mImageRect.top, mImageRect.right, mImageRect.bottom);
            mMotionHighlightView.setup(mImageRect, cropRect, false);
            invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // 不可用的时候，裁剪框不显示
        setHighlightMode(enabled);
    }

    /**
     * True once a tracked drag or resize has ended with ACTION_UP since the frame was last removed
     * or rebuilt.
     */
    public boolean isCropped() {
        return isCropped;
    }

    public void setHandleLocation(HighlightView.HandleLocation handleLocation) {
        if (null == mMotionHighlightView) {
            return;
        }
        mMotionHighlightView.setHandleLocation(handleLocation);
    }

    public void setLimitSize(boolean limitSize) {
        if (null == mMotionHighlightView) {
            return;
        }
        mMotionHighlightView.setLimitSize(limitSize);
    }

    public Rect getCropRect() {
        if (null == mMotionHighlightView) {
            return null;
        }
        return mMotionHighlightView.getCropRect();
    }

    /**
     * Undoes the scaling in showCropFrame by dividing the pixel edges by the image size, so
     * 250..750 on width 1000 gives 0.25..0.75; returns null without a frame or a valid image rect.
     */
    public RectF getCropRatioRect() {
        Rect cropRect = getCropRect();
        if (null == cropRect || isImageRectInvalid()) {
            return null;
        }
        return new RectF(cropRect.left * 1f / mImageRect.width(),
                cropRect.top * 1f / mImageRect.height(),
                cropRect.right * 1f / mImageRect.width(),
                cropRect.bottom * 1f / mImageRect.height());
    }

    // check if rect bound is invalid
    private boolean isImageRectInvalid() {
        return null == mImageRect || mImageRect.width() <= 0 || mImageRect.height() <= 0;
    }

    /**
     * Grow mode lets the frame be changed; None is set while the view is disabled.
     */
    private void setHighlightMode(boolean enable) {
        if (null == mMotionHighlightView) {
            return;
        }
        if (enable) {
            mMotionHighlightView.setMode(HighlightView.ModifyMode.Grow);
        } else {
            mMotionHighlightView.setMode(HighlightView.ModifyMode.None);
        }
        invalidate();
    }

    public void setOnCropImageViewListener(OnCropImageViewListener listener) {
        mListener = listener;
    }

    /**
     * onMove and onGrow arrive from the HighlightView during a gesture; onMoveEnd and onGrowEnd
     * come from this view when the finger lifts.
     */
    public interface OnCropImageViewListener extends HighlightView.OnGestureListener{
        void onMoveEnd();
        void onGrowEnd();
    }
}
