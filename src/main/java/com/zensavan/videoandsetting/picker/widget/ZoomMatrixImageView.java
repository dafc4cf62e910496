/*
 * Shows a drawable through a Matrix: it is fitted and centred at layout time, then can be
 * pinch-zoomed around the view centre within limits, and a tap without movement or zoom counts as
 * a click. onLayout derives mMinScale, mMaxScale and the starting mScale from the drawable and
 * view sizes. onTouchEvent then post-scales mMatrix, clamped to those limits. One-finger drags
 * only decide whether a gesture is a click; they never pan the image.
 */
package com.zensavan.videoandsetting.picker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MotionEventCompat;

public class ZoomMatrixImageView extends AppCompatImageView {

    public ZoomMatrixImageView(Context context) {
        this(context, null);
    }

    public ZoomMatrixImageView(Context context,
                               AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ZoomMatrixImageView(Context context,
                               AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls super because this class's setScaleType ignores calls; ImageView applies
        // setImageMatrix only in MATRIX mode.
        super.setScaleType(ImageView.ScaleType.MATRIX);
        this.mMatrix = new Matrix();
    }

    private static final String TAG = "ZoomMatrixImageView";
    /**
     * 图片的当前缩放大小
     */
    private float mScale;

    /**
     * 图片的原始宽度
     */
    private int mDrawableWidth;

    /**
     * 图片的原始高度
     */
    private int mDrawableHeight;

    /**
     * 控件宽度
     */
    private int mViewWidth;

    /**
     * 控件高度
     */
    private int mViewHeight;

    /**
     * 触控点坐标
     */
    private float mLastX, mLastY;
    /**
     * 缩放最大尺寸
     */
    private float mMaxScale;
    /**
     * 缩放最小尺寸
     */
    private float mMinScale;
    /**
     * 多点触控标识
     */
    private boolean mIsZoom;

    /**
     * 点击操作标识
     */
    private boolean mIsClick;
    /**
     * 多点触控点与点的距离
     */
    private float mDistance;
    /**
     * 默认缩放类型
     */
    private ZoomType mZoomType = ZoomType.CENTER_INSIDE;
    /**
     * 标准Matrix
     */
    private Matrix mMatrix;

    public void setZoomType(ZoomType zoomType) {
        this.mZoomType = zoomType;
    }

    public enum ZoomType {
        CENTER_INSIDE,
        FIT_CENTER
    }

    /**
     * 获取控件大小,初始化图片基本缩放比例
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Runs on every layout pass, so any pinch zoom is reset to the starting scale whenever the
        // view is laid out again.
        super.onLayout(changed, left, top, right, bottom);
        if (getDrawable() != null) {
            mDrawableWidth = getDrawable().getIntrinsicWidth();
            mDrawableHeight = getDrawable().getIntrinsicHeight();
            mViewWidth = getWidth();
            mViewHeight = getHeight();
            // 计算最小缩放比例
            if (mDrawableWidth > mViewWidth || mDrawableHeight > mViewHeight) {
                // The drawable shrinks to fit only when one side exceeds the view; otherwise it
                // stays at 1. For example, 2000×1000 in a 1000×800 view gives min(0.5, 0.8) = 0.5.
                mMinScale = Math.min((float) mViewWidth
                        / (mDrawableWidth), (float) mViewHeight
                        / mDrawableHeight);
            } else {
                mMinScale = 1f;
            }
            // 设置图片最大放大尺寸
            if (mDrawableWidth >= mDrawableHeight) {
                // Fits the drawable's longer side to the matching view side: 2000×1000 in 1000×800
                // gives 0.5, and 500×1000 gives 0.8.
                mMaxScale = (float) mViewWidth / mDrawableWidth;
            } else {
                mMaxScale = (float) mViewHeight / mDrawableHeight;
            }
            // CENTER_INSIDE starts at the minimum scale, FIT_CENTER at the maximum.
            switch (mZoomType) {
                case CENTER_INSIDE:
                    mScale = mMinScale;
                    break;
                case FIT_CENTER:
                    mScale = mMaxScale;
                    break;
            }

            // 缩放后居中显示
            float dx = Math.round((mViewWidth - mDrawableWidth * mScale) * 0.5f);
            // Centring offset: 2000×1000 at 0.5 in a 1000×800 view gives dx 0 and dy round(150) =
            // 150.
            float dy = Math.round((mViewHeight - mDrawableHeight * mScale) * 0.5f);
            mMatrix.setScale(mScale, mScale);
            mMatrix.postTranslate(dx, dy);
            setImageMatrix(mMatrix);

            Log.i(TAG, "vw:" + mViewWidth + ",vh:" + mViewHeight + ";dw:" + mDrawableWidth + ",dh:" + mDrawableHeight + " \n" + getImageMatrix());
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * 监听器当ImageView是触控
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int count = event.getPointerCount();
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Every press, including an extra finger, starts a possible click and clears the
                // zoom flag. A second finger records the starting distance for the pinch.
                if (count > 1) {
                    mDistance = distanceTwoPoint(event);// 计算两触点之间的距离
                } else {
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                mIsZoom = false;
                mIsClick = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (count > 1) {
                    // 两指同时移动
                    float d = distanceTwoPoint(event);
                    float scale = d / mDistance;
                    // Changes of 5 px or less are ignored so jitter does not zoom, and mDistance
                    // is kept so small steps add up until they pass the threshold.
                    if (Math.abs(d - mDistance) > 5) {
                        // Limits the factor so the current scale times the factor stays within the
                        // limits, reading MSCALE_X as the scale because scaling is uniform. For
                        // example, current 0.5, min 0.25, max 1.0 and raw factor 3 give min(2,
                        // max(0.5, 3)) = 2, for a new scale of 1.0.
                        scale = Math.min(mMaxScale / getMatrixScale(mMatrix), Math.max(mMinScale / getMatrixScale(mMatrix), scale));
                        mMatrix.postScale(scale, scale,
                                mViewWidth / 2,
                                mViewHeight / 2);
                        setImageMatrix(mMatrix);
                        mDistance = d;
                        mIsZoom = true;// 多点触控标识
                    }
                } else {
                    float x = event.getX();
                    float y = event.getY();
                    float offsetX = x - mLastX;
                    float offsetY = y - mLastY;
                    float off = (float) Math.sqrt(offsetX * offsetX + offsetY
                            * offsetY);
                    // Distance is measured between consecutive move events, not from the down
                    // point.
                    if (off > 5f) {
                        mIsClick = false;
                    }
                    mLastX = x;
                    mLastY = y;

                }
                break;
            case MotionEvent.ACTION_UP:
                // Fires only if no move step exceeded 5 px and no pinch was applied since the last
                // press.
                if (mIsClick && !mIsZoom) {
                    callOnClick();
                }
                break;
            default:
                break;
        }
        // Always consumes the event so the view receives the whole gesture; clicks are delivered
        // only through callOnClick above.
        return true;
    }

    private float getMatrixScale(Matrix p) {
        float[] value = new float[9];
        p.getValues(value);
        return value[Matrix.MSCALE_X];
    }

    /**
     * 返回两触摸点之间的距离
     */
    private float distanceTwoPoint(MotionEvent event) {
        // Uses pointer indices 0 and 1 and is called only when at least two pointers are down.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 缩放类型固定为MATRIX,外部设置将被忽略
     */
    @Override
    @Deprecated
    public void setScaleType(ScaleType scaleType) {
    }
}
