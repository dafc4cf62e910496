/*
 * Shows a decoded image scaled to cover the view, lets the user pan with one finger and pinch-zoom
 * with two, and cuts the visible region out as a new bitmap. setSrcPath runs on a worker thread
 * and blocks on mSourceLock twice: first until onDraw records the canvas bitmap limits, then,
 * after decoding, until onLayout sets mViewSize and the cover transform. Touches are ignored until
 * mSourceReady is set. getPartBitmap inverts totalRatio and the totalTranslate fields to find the
 * visible image area.
 */
package com.zensavan.videoandsetting.videos.merge.functions.crop.renderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zensavan.util.BitmapUtils;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.Size;

import java.io.File;

public class CropPartView extends ViewGroup {
    public static final String TAG = "CropPartView";
    // 手指移动所产生的x,y轴上的位移
    private float movedDistanceX;
    private float movedDistanceY;
    // 图片在初始化时的缩放比例
    private float initRatio;
    // 图片的总缩放大小
    private float totalRatio;
    // 记录上次双指之间的距离
    private double lastFingerDis;

    private Bitmap bmSrcLayer; // 源图像
    /**
     * Rebuilt from scratch by move, zoom and resetMatrix as a scale of totalRatio followed by a
     * translation of totalTranslateX/Y, so those fields mirror what onDraw draws.
     */
    private Matrix matrix = new Matrix();
    private int mImageWidth;            // 原图像宽 单位px
    private int mImageHeight;           // 原图像高 单位px
    private float initTranslateX;           // 初始化平移实际距离
    private float initTranslateY;           // 初始化平移实际距离
    /**
     * Top-left corner of the scaled image in view pixels. It starts at the centring offset, which
     * is zero or negative because the cover scale makes the image at least as large as the view.
     */
    private float totalTranslateX;           // X轴偏移量
    private float totalTranslateY;           // Y轴偏移量

    /**
     * Image size in view pixels at the current zoom. resetMatrix and zoom set it, and the pan
     * limits read it.
     */
    private float currentBitmapWidth;
    private float currentBitmapHeight;
    private Size mViewSize;
    /**
     * Canvas bitmap size limits, read on the first onDraw. They stay at -1 until then, which keeps
     * setSrcPath waiting.
     */
    private int mMaxWidth = -1;     // 可创建的BITMAP最大宽度
    private int mMaxHeight = -1;    // 可创建的BITMAP最大高度
    /**
     * setSrcPath waits on this lock, and onDraw and onLayout notify it. Each wait times out after
     * 50 ms, so a missed notify only delays the loop.
     */
    private final Object mSourceLock = new Object();
    private boolean mSourceReady = false;
    /**
     * Set on detach, so the first wait in setSrcPath ends instead of looping on a view that will
     * never draw.
     */
    private volatile boolean mDetached = false;

    // 记录ACTION_DOWN或ACTION_MOVE事件时的坐标
    private PointF lastMovePoint = new PointF(-1, -1);

    public CropPartView(Context context) {
        this(context, null);
    }

    public CropPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImage();
    }

    private void initImage() {
        totalRatio = 1;
        // 通过 override onDraw 制定重绘
        setWillNotDraw(false);
    }

    public void setSrcPath(String filePath) throws IllegalThreadStateException {
        setSrcPath(filePath, -1, -1);
    }

    /**
     * Blocks until the UI thread has drawn and laid out the view, so it must not run on the main
     * thread. It drops the old bitmap, waits for the size limits, decodes the file within them,
     * then posts a relayout and waits for onLayout. A missing file returns before mSourceReady is
     * touched.
     */
    public void setSrcPath(String filePath, int viewWidth, int viewHeight) throws IllegalThreadStateException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalThreadStateException("setSrcPath couldn't run on main thread!");
        if (!new File(filePath).exists()) {
            RecorderLog.logError(TAG,"invalid file path " + filePath);
            return;
        }
        mSourceReady = false;
        try {
            reset();
            postInvalidate();
            // 等待 onDraw 获得 mMaxWidth 与 mMaxHeight
            synchronized (mSourceLock) {
                while (!mDetached && (mMaxWidth < 0 || mMaxHeight < 0))
                    mSourceLock.wait(50);
            }
            int screenHeight = DeviceInfo.getScreenHeight(getContext());
            int screenWidth = DeviceInfo.getScreenWidth(getContext());
            if (viewWidth <= 0 || viewHeight <= 0) {
                viewWidth = getWidth();
                // Without an explicit size, the height follows the screen's aspect. For example,
                // width 1080 on a 1080x2340 screen gives 1080*2340/1080 = 2340.
                viewHeight = viewWidth * screenHeight / screenWidth; // 按屏幕宽高比计算高度
            }
            RecorderLog.logInfo(TAG, "req size (" + viewWidth + "x" + viewHeight + ")");

            bmSrcLayer = BitmapUtils.decodeSampled(filePath, viewWidth * viewHeight,
                    mMaxWidth, mMaxHeight);
            mImageWidth = bmSrcLayer.getWidth();
            mImageHeight = bmSrcLayer.getHeight();
            RecorderLog.logInfo(TAG, "Screen size (" + screenHeight + "x" + screenWidth + ")");
            RecorderLog.logInfo(TAG, "Image size (" + mImageWidth + "x" + mImageHeight + ")");
            // Clearing the size makes onLayout rebuild the size and matrix for the new image even
            // when the bounds are unchanged. The wait below watches for this field.
            mViewSize = null;
            post(new Runnable() {
                @Override
                public void run() {
                    CropPartView.this.requestLayout();
                    CropPartView.this.invalidate();
                }
            });
            synchronized (mSourceLock) {
                // The loop ends when onLayout sets mViewSize or the view leaves the window. In the
                // second case, reset drops the decoded bitmap.
                while (isAttachedToWindow() && mViewSize == null) { // 等待 onLayout 设置 mViewSize
                    mSourceLock.wait(50);
                }
            }
            if (!isAttachedToWindow()) {
                reset();
            }
        } catch (Exception ex) {
            // ignore
        }
        // Reached after success and after any caught exception, so touch handling is enabled
        // either way.
        mSourceReady = true;
    }

    /**
     * Divides the view size and the translation magnitude by totalRatio to get the visible region
     * in image pixels, clamps it to the bitmap, and copies it out. For example, a 1080x1920 view
     * at ratio 2 with translation (-400,-600) gives a 540x960 region at (200,300).
     */
    public Bitmap getPartBitmap() {
        if (bmSrcLayer == null || mViewSize == null)
            return null;
        int bitmapWidth = bmSrcLayer.getWidth();
        int bitmapHeight = bmSrcLayer.getHeight();
        int viewWidth = (int) (mViewSize.getWidth() / totalRatio);
        int viewHeight = (int) (mViewSize.getHeight() / totalRatio);
        if (viewWidth == 0 || viewHeight == 0)
            return null;
        int displayX = (int) Math.abs(totalTranslateX / totalRatio);
        int displayY = (int) Math.abs(totalTranslateY / totalRatio);
        // The size is capped at the bitmap size first. The start is then pulled back so that start
        // plus size stays inside the bitmap.
        if (viewHeight > bitmapHeight) {
            viewHeight = bitmapHeight;
        }
        if (displayY + viewHeight > bitmapHeight) {
            displayY = bitmapHeight - viewHeight;
        }
        if (viewWidth > bitmapWidth) {
            viewWidth = bitmapWidth;
        }
        if (displayX + viewWidth > bitmapWidth) {
            displayX = bitmapWidth - viewWidth;
        }
        int[] pixels = new int[viewWidth * viewHeight];
        bmSrcLayer.getPixels(pixels, 0, viewWidth, displayX, displayY, viewWidth, viewHeight);
        Bitmap bitmapNew = Bitmap.createBitmap(pixels, 0, viewWidth, viewWidth, viewHeight,
                Bitmap.Config.ARGB_8888);
        return bitmapNew;
    }

    /**
     * Clears the field before recycling, so later onDraw calls see null. Off the main thread, the
     * recycle is posted to run on the UI thread, where onDraw also runs.
     */
    public boolean reset() {
        // Make Matrix Default
        if (bmSrcLayer != null) {
            final Bitmap recycled = bmSrcLayer;
            bmSrcLayer = null;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                recycled.recycle();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        recycled.recycle();
                    }
                });
            }
        }
        matrix.reset();
        totalRatio = 1;
        totalTranslateX = 0;
        totalTranslateY = 0;
        return true;
    }

    /**
     * When an image and a view size exist, resetMatrix overwrites these 1/0/0 values with the
     * cover scale and centring.
     */
    public void resetZoom() {
        totalRatio = 1;
        totalTranslateX = 0;
        totalTranslateY = 0;
        resetMatrix();
        postInvalidate();
    }

    /**
     * Area the whole image covers at the initial scale, in view coordinates. It can extend past
     * the view edges.
     */
    public Rect getImageDisplayRect() {
        if (mImageWidth <= 0 || mImageHeight <= 0)
            return null;
        return new Rect((int)initTranslateX, (int)initTranslateY
                , (int)(initTranslateX + mImageWidth * initRatio)
                , (int)(initTranslateY + mImageHeight * initRatio)
        );
    }

    /**
     * Each call adds one movedDistance step to the stored translation and rebuilds the matrix from
     * it.
     */
    private void move() {
        matrix.reset();
        // 根据初始值为参照，对图片进行位移和缩放
        float translateX = totalTranslateX + movedDistanceX;
        float translateY = totalTranslateY + movedDistanceY;
        matrix.postScale(totalRatio, totalRatio);
        matrix.postTranslate(translateX, translateY);
        totalTranslateX = translateX;
        totalTranslateY = translateY;
    }

    /**
     * Keeps the point under lastMovePoint fixed with new = old*delta + focus*(1-delta). For
     * example, translation -100, focus 500 and delta 2 give -700. An axis whose previous scaled
     * size is smaller than the view is centred instead. Otherwise the result is clamped between
     * viewSize - initTranslate - scaledSize and initTranslate.
     */
    private void zoom(float deltaScale) {
        matrix.reset();
        // 根据初始值为参照，对图片进行位移和缩放
        matrix.postScale(totalRatio, totalRatio);
        float scaleWidth = mImageWidth * totalRatio;
        float scaleHeight = mImageHeight * totalRatio;
        // 缩放之后的位置处理，防止过分偏移
        float translateX;
        if (currentBitmapWidth < mViewSize.getWidth()) {
            translateX = (mViewSize.getWidth() - scaleWidth) / 2f;
        } else {
            translateX = totalTranslateX * deltaScale + lastMovePoint.x * (1 - deltaScale);
            if (translateX > initTranslateX) {
                translateX = initTranslateX;
            } else if (mViewSize.getWidth() - initTranslateX - translateX > scaleWidth) {
                translateX = mViewSize.getWidth() - initTranslateX - scaleWidth;
            }
        }
        float translateY;
        if (currentBitmapHeight < mViewSize.getHeight()) {
            translateY = (mViewSize.getHeight() - scaleHeight) / 2f;
        } else {
            translateY = totalTranslateY * deltaScale + lastMovePoint.y * (1 - deltaScale);
            if (translateY > initTranslateY) {
                translateY = initTranslateY;
            } else if (mViewSize.getHeight() - initTranslateY - translateY > scaleHeight) {
                translateY = mViewSize.getHeight() - initTranslateY - scaleHeight;
            }
        }

        matrix.postTranslate(translateX, translateY);
        totalTranslateX = translateX;
        totalTranslateY = translateY;
        currentBitmapWidth = scaleWidth;
        currentBitmapHeight = scaleHeight;
    }

    // 计算两指之间的距离
    private double distanceBetweenFingers(MotionEvent event) {
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    // 计算双指移动的中点坐标
    private void centerMovePointBetweenFingers(MotionEvent event) {
        float xPoint0 = event.getX(0);
        float yPoint0 = event.getY(0);
        float xPoint1 = event.getX(1);
        float yPoint1 = event.getY(1);
        lastMovePoint.x = (xPoint0 + xPoint1) / 2;
        lastMovePoint.y = (yPoint0 + yPoint1) / 2;
    }

    /**
     * DOWN records the touch point, and POINTER_DOWN records the finger spacing and midpoint. MOVE
     * pans by the change from lastMovePoint and, with two fingers, also zooms by the ratio of the
     * spacings. (-1,-1) means no reference point.
     */
    private void detectZoomAndMove(MotionEvent event) {
        boolean scaled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: // 单指按下事件
                if (event.getPointerCount() == 1) {// 确保单指操作
                    lastMovePoint.x = event.getX();
                    lastMovePoint.y = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 有非主要的手指按下(即按下之前已经有手指按在屏幕上)
                if (event.getPointerCount() > 1) {// 确保双指操作
                    lastFingerDis = distanceBetweenFingers(event);
                    centerMovePointBetweenFingers(event);
                }
                break;
            case MotionEvent.ACTION_MOVE: // 手指移动事件
                if (event.getPointerCount() > 1) {// 双指移动
                    // 计算双指移动的中点坐标
                    float xMove0 = event.getX(0);
                    float xMove1 = event.getX(1);
                    float yMove0 = event.getY(0);
                    float yMove1 = event.getY(1);
                    float xMove = (xMove0 + xMove1) / 2;
                    float yMove = (yMove0 + yMove1) / 2;
                    // After a finger lift clears the reference, the first two-finger move sets it
                    // here, so that step pans by zero.
                    if (lastMovePoint.x == -1 && lastMovePoint.y == -1) {
                        centerMovePointBetweenFingers(event); // 重新初始化最后位置
                    }
                    // 计算开始移动座标与当前移动坐标的距离
                    movedDistanceX = xMove - lastMovePoint.x;
                    movedDistanceY = yMove - lastMovePoint.y;
                    /*
                     * 防止移动超越图片
                     * */
                    if (totalTranslateX + movedDistanceX > initTranslateX) {// 视图位置大于原始值，暂停移动
                        movedDistanceX = 0;
                    } else if (mViewSize.getWidth() - initTranslateX - (totalTranslateX + movedDistanceX) > currentBitmapWidth) {
                        movedDistanceX = 0;
                    }

                    if (totalTranslateY + movedDistanceY > initTranslateY) {// 视图位置大于原始值，暂停移动
                        movedDistanceY = 0;
                    } else if (mViewSize.getHeight() - initTranslateY - (totalTranslateY + movedDistanceY) > currentBitmapHeight) {
                        movedDistanceY = 0;
                    }
                    move();

                    /*检查是否缩放*/
                    centerMovePointBetweenFingers(event);
                    double fingerDis = distanceBetweenFingers(event);
                    // Zoom runs only when the spread grows below 4x initRatio or shrinks above
                    // initRatio. deltaScale is recomputed from the clamped ratio so the focus math
                    // in zoom matches the real change. For example, initRatio 0.5, ratio 1.8 and
                    // spread 1.25 give 2.25, which is clamped to 2.0, so delta becomes 2.0/1.8.
                    if ((fingerDis > lastFingerDis && totalRatio < initRatio * 4)
                            || (fingerDis <= lastFingerDis && totalRatio > initRatio)) {
                        float deltaScale = (float) (fingerDis / lastFingerDis);
                        float lastRatio = totalRatio;
                        totalRatio *= deltaScale;
                        // 检查缩放上线与下线
                        if (totalRatio > initRatio * 4) {
                            totalRatio = initRatio * 4;
                        } else if (totalRatio < initRatio) {
                            totalRatio = initRatio;
                        }
                        deltaScale = totalRatio / lastRatio;
                        zoom(deltaScale);
                        scaled = true;
                    }
                    invalidate();
                    // When a limit blocks zooming, the spacing is kept, so later scaling is
                    // measured from the last zoom or POINTER_DOWN.
                    if (scaled)
                        lastFingerDis = fingerDis;
                } else if (lastMovePoint.x != -1 || lastMovePoint.y != -1) {// 单指移动
                    float moveX = event.getX();
                    float moveY = event.getY();
                    movedDistanceX = moveX - lastMovePoint.x;
                    movedDistanceY = moveY - lastMovePoint.y;
                    /*
                     * 防止移动超越图片
                     * */
                    if (totalTranslateX + movedDistanceX > 0) {// 视图位置大于原始值，暂停移动
                        movedDistanceX = 0;
                    } else if (mViewSize.getWidth() - (totalTranslateX + movedDistanceX) > currentBitmapWidth) {
                        movedDistanceX = 0;
                    }

                    if (totalTranslateY + movedDistanceY > 0) {// 视图位置大于原始值，暂停移动
                        movedDistanceY = 0;
                    } else if (mViewSize.getHeight() - (totalTranslateY + movedDistanceY) > currentBitmapHeight) {
                        movedDistanceY = 0;
                    }
                    move();
                    invalidate();

                    lastMovePoint.x = event.getX();
                    lastMovePoint.y = event.getY();
                }
                break;
        }
    }

    /**
     * Gestures run only after loading has finished and layout has produced a size. Returning true
     * keeps the rest of the gesture coming to this view even when it is ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // 处理拖动事件
        if (isEnabled() && mSourceReady && mViewSize != null && mImageWidth > 0 && mImageHeight > 0) {
            detectZoomAndMove(event);
         /*
         * 松开手指后重置上次移动的坐标
         * */
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                invalidate();
                // Any lift or cancel clears the reference point, so the next move has to establish
                // a new one.
                lastMovePoint.x = -1;
                lastMovePoint.y = -1;
            }
        }
        return true;
    }

    /**
     * The first draw reads the canvas bitmap limits and wakes setSrcPath. The bitmap is read once
     * into a local because reset can clear the field from another thread.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMaxWidth < 0 || mMaxHeight < 0) { // 首次绘制时获取可创建的BITMAP最大尺寸
            mMaxWidth = canvas.getMaximumBitmapWidth();
            mMaxHeight = canvas.getMaximumBitmapHeight();
            // 通知setSrcPath
            synchronized (mSourceLock) {
                mSourceLock.notifyAll();
            }
        }
        Bitmap bitmap = bmSrcLayer;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    /**
     * Does nothing until an image size is known. After that, the first layout or any bounds change
     * sets the size, recomputes the cover transform and wakes setSrcPath's second wait.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return;
        }
        if (mViewSize == null || changed) {
            mViewSize = new Size(r - l, b - t);
            resetMatrix();
            synchronized (mSourceLock) {
                mSourceLock.notifyAll(); // 通知setSrcPath mViewSize 已更新
            }
        }
    }

    /**
     * Takes the larger fit ratio so the image covers the view, with the overflow split evenly. For
     * example, a 2000x1000 image in a 1000x1000 view gives scale 1.0, deltaX -500 and deltaY 0.
     * These values become the references for the pan and zoom limits.
     */
    private void resetMatrix() {
        if (mImageWidth <= 0 || mImageHeight <= 0 || mViewSize == null) {
            return;
        }
        int viewWidth = mViewSize.getWidth();
        int viewHeight = mViewSize.getHeight();
        matrix.reset();
        // 取较大的缩放比率，使图片铺满视图并居中
        float scale = Math.max(viewWidth / (mImageWidth * 1f), viewHeight / (1f * mImageHeight));
        matrix.postScale(scale, scale);
        float deltaY = (viewHeight - mImageHeight * scale) / 2;
        float deltaX = (viewWidth - mImageWidth * scale) / 2;
        matrix.postTranslate(deltaX, deltaY);
        initRatio = scale;
        totalRatio = scale;
        initTranslateX = deltaX;
        totalTranslateX = deltaX;
        initTranslateY = deltaY;
        totalTranslateY = deltaY;
        currentBitmapWidth = mImageWidth * initRatio;
        currentBitmapHeight = mImageHeight * initRatio;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDetached = false;
    }

    /**
     * Ends setSrcPath's first wait and releases the bitmap.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDetached = true;
        reset();
    }
}
