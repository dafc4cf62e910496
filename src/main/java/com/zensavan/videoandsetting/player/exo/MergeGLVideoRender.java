/*
 * Renders a preview surface that shows a decoded video or an opened image together with user
 * filters arranged in three layers: BEFORE, VIDEO and AFTER. A SurfaceTexture backed by the merge
 * filter's video texture receives frames, and each onDrawFrame draws that source and then runs the
 * layer groups in order. When the AFTER layer has a param filter, the BEFORE and VIDEO output is
 * merged into one texture that feeds AFTER. Public setters hand their work to the GL thread
 * through Callback.queueEvent. The first render error sets a flag that stops drawing and most
 * later calls.
 */
package com.zensavan.videoandsetting.player.exo;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.BitmapUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.player.filter.MergeVideoFilter;
import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.render.filter.type.DisplayType;
import com.pelvalix.recorder.media.render.filter.type.FilterLayer;
import com.pelvalix.recorder.media.filter.FilterMotionEvent;
import com.pelvalix.recorder.media.filter.GroupFilter;
import com.pelvalix.recorder.media.filter.MergeGroupFilter;
import com.pelvalix.recorder.media.filter.RenderHost;
import com.pelvalix.recorder.media.filter.ErrorListener;
import com.pelvalix.recorder.media.filter.ScaleAndMoveFilter;
import com.pelvalix.recorder.media.filter.PassThroughFilter2;
import com.pelvalix.recorder.media.filter.VideoGroupFilter;
import com.pelvalix.recorder.media.render.filter.type.DrawType;
import com.pelvalix.recorder.media.render.filter.type.VideoType;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 此类为预览界面视频播放和画面预览一体的 renderer
 */
public class MergeGLVideoRender implements
        SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

    private static final String TAG = "MergeGLVideoRender";
    private Callback mCallback;

    private MergeVideoFilter mMergeVideoFilter;
    private MergeGroupFilter mMergeGroupFilter;
    private GroupFilter mBeforeGroupFilter;
    private PassThroughFilter2 mShowFiler;
    private VideoGroupFilter mVideoGroupFilter;
    private GroupFilter mAfterGroupFilter;

    /**
     * Holds the groups bottom to top (BEFORE, VIDEO, AFTER); touch hit-testing walks this list in
     * reverse so the topmost layer gets the first chance at a touch.
     */
    private List<GroupFilter> mGroupFilters;
    private int mGroupCount;
    private int mSurfaceWidth, mSurfaceHeight;

    /**
     * The group that accepted the last ACTION_DOWN, and whether it still accepts the gesture; both
     * are read and written only inside queued touch runnables.
     */
    private GroupFilter mTouchFilter;
    private boolean mTouchResult;

    private OnVideoChangeListener mVideoChangeListener;
    private RenderErrorListener mErrorListener;
    private SurfaceTexture mSurfaceTexture;
    /**
     * isInitialized becomes true only after a successful onSurfaceCreated. Nothing in this class
     * clears isRenderError, so one failure disables drawing and most later calls.
     */
    private boolean isInitialized;
    private boolean isRenderError;

    public MergeGLVideoRender(Callback callback) {
        mCallback = callback;
        // The change listener and RenderHost fields are set by their initializers before this body
        // runs, so they are non-null when passed here.
        mMergeVideoFilter = new MergeVideoFilter();
        mMergeVideoFilter.setOnVideoChangeListener(mMergeVideoChangeListener);
        mShowFiler = new PassThroughFilter2();
        mBeforeGroupFilter = new GroupFilter();
        mVideoGroupFilter = new VideoGroupFilter();
        mAfterGroupFilter = new GroupFilter();
        mMergeGroupFilter = new MergeGroupFilter();
        mBeforeGroupFilter.setRenderHost(mNotifyListener);
        mVideoGroupFilter.setRenderHost(mNotifyListener);
        mAfterGroupFilter.setRenderHost(mNotifyListener);
        // Only BEFORE and VIDEO are merged; AFTER instead takes the merged texture as its input in
        // drawAfter.
        mMergeGroupFilter.addGroup(mBeforeGroupFilter);
        mMergeGroupFilter.addGroup(mVideoGroupFilter);
        mGroupFilters = new ArrayList<>(3);
        mGroupFilters.add(mBeforeGroupFilter);
        mGroupFilters.add(mVideoGroupFilter);
        mGroupFilters.add(mAfterGroupFilter);
        mGroupCount = mGroupFilters.size();
        // Each filter gets its own listener instance, but every instance logs the message and
        // forwards it to whatever mErrorListener is set when the error happens.
        mMergeVideoFilter.setOnErrorListener(createFilterErrorListener());
        mShowFiler.setOnErrorListener(createFilterErrorListener());
        mBeforeGroupFilter.setErrorListener(createFilterErrorListener());
        mVideoGroupFilter.setErrorListener(createFilterErrorListener());
        mMergeGroupFilter.setErrorListener(createFilterErrorListener());
        mAfterGroupFilter.setErrorListener(createFilterErrorListener());
    }

    private ErrorListener createFilterErrorListener() {
        return message -> {
            RecorderLog.logError(TAG, message);
            if (mErrorListener != null) {
                mErrorListener.onError(message);
            }
        };
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // If the source filter fails to initialize, the method returns before creating the
        // SurfaceTexture. mSurfaceTexture then stays null and isInitialized stays false, so
        // onDrawFrame, openImage and openVideo all do nothing.
        mMergeVideoFilter.init();
        mVideoGroupFilter.invalidate();
        mShowFiler.init();
        mBeforeGroupFilter.invalidate();
        mMergeGroupFilter.init();
        mAfterGroupFilter.invalidate();
        if (mMergeVideoFilter.isError()) {
            isRenderError = true;
            return;
        }
        // The Surface handed to the callback writes into this texture, and each new frame comes
        // back through onFrameAvailable.
        mSurfaceTexture = new SurfaceTexture(mMergeVideoFilter.getTextureId(VideoType.VIDEO));
        mSurfaceTexture.setOnFrameAvailableListener(this);
        if (mCallback != null) {
            mCallback.onSurfaceCreated(new Surface(mSurfaceTexture));
        }
        isInitialized = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The size is stored before the error check because onDrawFrame and the viewport resets
        // depend on it.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (isRenderError) {
            return;
        }
        mVideoGroupFilter.setSize(width, height);
        mShowFiler.setSurfaceSize(width, height);
        mBeforeGroupFilter.setSize(width, height);
        mMergeGroupFilter.setSize(width, height);
        mAfterGroupFilter.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mSurfaceTexture == null || mMergeVideoFilter.getVideoType() == null || isRenderError) {
            return;
        }
        // Only video mode latches a new frame from the SurfaceTexture. An opened image is already
        // held by the merge filter, so there is nothing to update.
        if (VideoType.VIDEO == mMergeVideoFilter.getVideoType()) {
            mSurfaceTexture.updateTexImage();
        }
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mMergeVideoFilter.draw(mSurfaceTexture);
        if (mMergeVideoFilter.isError()) {
            isRenderError = true;
            return;
        }
        // Draw order is BEFORE, then VIDEO, then AFTER. When AFTER holds a param filter, the first
        // two render offscreen and draw merges them into one texture, which becomes AFTER's input
        // in drawAfter.
        drawBeforeOrVideo(mBeforeGroupFilter);
        drawBeforeOrVideo(mVideoGroupFilter);
        if (mAfterGroupFilter.hasParamFilter()) {
            mMergeGroupFilter.draw();
            // If merging fails, AFTER is skipped for this frame, because its input would be the
            // merge output.
            if (mMergeGroupFilter.hasError()) return;
        }
        drawAfter();
    }

    private void drawBeforeOrVideo(GroupFilter group) {
        if (!group.hasDrawableFilter()) {
            return;
        }
        // In merge mode the group is forced to render as PARAM, and nothing is shown here; the
        // output reaches the screen only through the merged texture.
        if (mAfterGroupFilter.hasParamFilter()) {//后层参数滤镜（合并拷贝）
            group.process(DrawType.PARAM);
        } else {
            DrawType drawType = group.process();
            // A null draw type means the group produced nothing for this frame.
            if (drawType == null) {
                return;
            }
            // A PARAM result lives in the group's output texture, so mShowFiler copies it into the
            // group's viewport, or into the full surface when there is no viewport.
            if (drawType == DrawType.PARAM) {
                Rect rect = group.getViewport();
                if (rect == null) {
                    GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
                } else {
                    GLES20.glViewport(rect.left, rect.top, rect.width(), rect.height());
                }
                if (!group.isError()) {
                    mShowFiler.setInputTexture(group.getOutputTexture());
                    mShowFiler.draw();
                }
                // The full-surface viewport is restored even after an error, so the next group and
                // drawAfter start from the whole surface.
                GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            }
        }
    }

    private void drawAfter() {
        if (!mAfterGroupFilter.hasDrawableFilter()) {
            return;
        }
        if (mAfterGroupFilter.hasParamFilter()) {
            mAfterGroupFilter.setInputTexture(mMergeGroupFilter.getOutputTexture());
        }
        DrawType drawType = mAfterGroupFilter.process();
        // Any other draw type is not copied through mShowFiler here.
        if (drawType == DrawType.PARAM && !mAfterGroupFilter.isError()) {
            mShowFiler.setInputTexture(mAfterGroupFilter.getOutputTexture());
            mShowFiler.draw();
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mCallback != null) {
            mCallback.onFrameAvailable();
        }
    }

    /**
     * 打开图片
     */
    public boolean openImage(String path, int maxSize) {
        // The bitmap is decoded on the calling thread. If loading returns null, the overload below
        // returns false.
        if (path == null || isRenderError) {
            return false;
        }

        Bitmap bitmap = BitmapUtils.loadBitmap(path, maxSize);
        return openImage(bitmap, true);
    }

    public boolean openImage(final Bitmap bitmap, final boolean recycle) {
        // Returning true only means the upload was queued; the image is uploaded later on the GL
        // thread.
        if (bitmap == null || isRenderError || !isInitialized) {
            return false;
        }
        mCallback.queueEvent(() -> {//需要放在gl线程里
            mMergeVideoFilter.openImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
            mVideoGroupFilter.createFramebuffer(bitmap.getWidth(), bitmap.getHeight());
            RecorderLog.logInfo(TAG, "bitmap:" + bitmap.getWidth() + "  " + bitmap.getHeight());
            // The bitmap is recycled only after its pixels and size have been used in the lines
            // above.
            if (recycle) {
                bitmap.recycle();
            }
            // There is no camera or decoder frame for an image, so a synthetic frame-available
            // call on the main thread makes the callback schedule a redraw.
            ThreadHelper.runOnMain(() -> MergeGLVideoRender.this.onFrameAvailable(mSurfaceTexture));
        });
        return true;
    }

    /**
     * 切换到视频模式
     */
    public void openVideo(final int width, final int height) {
        if (isRenderError || !isInitialized) {
            return;
        }
        mCallback.queueEvent(() -> {//需要放在gl线程里
            // The video group's framebuffer is sized to the new source before the redraw request
            // is posted.
            mMergeVideoFilter.openVideo(width, height);
            mVideoGroupFilter.createFramebuffer(width, height);
            ThreadHelper.runOnMain(() -> MergeGLVideoRender.this.onFrameAvailable(mSurfaceTexture));
        });
    }

    /**
     * 设置视频播放角度
     *
     * @param rotate 旋转角度
     */
    public void setVideoRotate(final int rotate) {
        if (isRenderError) return;
        mCallback.queueEvent(() -> mVideoGroupFilter.rotate(rotate));
    }

    /**
     * 裁剪视频
     */
    public void setVideoCrop(RectF rectF) {
        if (isRenderError) return;
        // Unlike most setters, this runs on the caller's thread rather than through queueEvent.
        mVideoGroupFilter.crop(rectF);
    }

    /**
     * 缩放视频画面
     */
    public void zoomVideoLayer(final float zoom) {
        if (isRenderError) return;
        mCallback.queueEvent(() -> mVideoGroupFilter.setZoom(zoom));
    }

    public void setDisplayType(final DisplayType displays) {
        if (isRenderError) return;
        mCallback.queueEvent(() -> mVideoGroupFilter.setScaleMode(displays));
    }

    /**
     * 渲染错误监听
     */
    public void setErrorListener(RenderErrorListener listener) {
        mErrorListener = listener;
    }

    public void dispatchTouchEvent(MotionEvent event) {
        if (isRenderError) return;
        // The event is wrapped here, before the runnable is queued.
        final FilterMotionEvent filterEvent = new FilterMotionEvent(event);
        mCallback.queueEvent(() -> {
            if (filterEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchFilter = null;
                mTouchResult = false;
                // On ACTION_DOWN the groups are tried from AFTER down to BEFORE. Coordinates are
                // shifted into the group's viewport, and shifted back if the group declines so the
                // next group sees the original point. For example, with a viewport at left 100 and
                // top 50, a touch at (150, 80) reaches the group as (50, 30).
                for (int i = mGroupCount - 1; i >= 0; i--) {
                    GroupFilter group = mGroupFilters.get(i);
                    Rect rect = group.getViewport();
                    if (rect != null && rect.contains((int) filterEvent.getFirstX(),
                            (int) filterEvent.getFirstY())) {
                        filterEvent.offset(-rect.left, -rect.top);
                        if (group.onTouchEvent(filterEvent)) {
                            mTouchFilter = group;
                            mTouchResult = true;
                            break;
                        } else {
                            filterEvent.offset(rect.left, rect.top);
                        }
                    }
                }
            } else {
                // Later events go only to the group that took the DOWN, and only while it keeps
                // returning true. Once it declines, the rest of the gesture is dropped until the
                // next ACTION_DOWN.
                if (!mTouchResult) {
                    return;
                }
                if (mTouchFilter != null) {
                    Rect rect = mTouchFilter.getViewport();
                    filterEvent.offset(-rect.left, -rect.top);
                    mTouchResult = mTouchFilter.onTouchEvent(filterEvent);
                }
            }
            // A redraw is requested after every ACTION_DOWN, whether or not any group took it, and
            // after every forwarded event.
            mCallback.requestRender();
        });
    }

    /**
     * 是否允许缩放和移动
     */
    public void setEnableScaleAndMove(boolean enable) {
        if (isRenderError) return;
        // This also runs on the caller's thread rather than through queueEvent.
        mVideoGroupFilter.updateFilters(enable);
    }

    /**
     * 图片或视频发生变化
     */
    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        mVideoChangeListener = listener;
    }

    /**
     * 复位视频画面
     */
    public void recoveryVideoLayer() {
        if (isRenderError) return;
        mCallback.queueEvent(() -> mVideoGroupFilter.releaseFramebuffer());
    }

    public void setOnScaleAndMoveListener(ScaleAndMoveFilter.ZoomListener listener) {
        mVideoGroupFilter.setZoomListener(listener);
    }

    /**
     * 添加滤镜
     *
     * @param filter 滤镜
     * @param layer  所在图层
     */
    public void addFilter(final BaseFilter filter, final FilterLayer layer) {
        // Adding, inserting and removing filters is not blocked by isRenderError. The change is
        // queued so the group's filter list is only changed on the GL thread. A layer the switch
        // does not match is ignored.
        mCallback.queueEvent(() -> {
            switch (layer) {
                case BEFORE:
                    mBeforeGroupFilter.addFilter(filter);
                    break;
                case VIDEO:
                    mVideoGroupFilter.addFilter(filter);
                    break;
                case AFTER:
                    mAfterGroupFilter.addFilter(filter);
                    break;
            }
        });
    }

    /**
     * 添加滤镜
     *
     * @param filter 滤镜
     * @param layer  所在图层
     * @param idx    添加到指定位置
     */
    public void addFilter(final BaseFilter filter, final FilterLayer layer, final int idx) {
        mCallback.queueEvent(() -> {
            switch (layer) {
                case BEFORE:
                    mBeforeGroupFilter.addFilter(filter, idx);
                    break;
                case VIDEO:
                    mVideoGroupFilter.addFilter(filter, idx);
                    break;
                case AFTER:
                    mAfterGroupFilter.addFilter(filter, idx);
                    break;
            }
        });
    }

    /**
     * 移除滤镜
     *
     * @param filter 滤镜
     * @param layer  所在图层
     */
    public void removeFilter(final BaseFilter filter, final FilterLayer layer) {
        mCallback.queueEvent(() -> {
            switch (layer) {
                case BEFORE:
                    mBeforeGroupFilter.removeFilter(filter);
                    break;
                case VIDEO:
                    mVideoGroupFilter.removeFilter(filter);
                    break;
                case AFTER:
                    mAfterGroupFilter.removeFilter(filter);
                    break;
            }
        });
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * When the source switches between video and image or changes size, the video group's
     * framebuffer is resized and its input texture rebound before the outside listener is told.
     */
    private MergeVideoFilter.OnVideoChangeListener mMergeVideoChangeListener =
            (videoType, width, height) -> {
        mVideoGroupFilter.createFramebuffer(width, height);
        mVideoGroupFilter.setInputTexture(videoType);
        if (mVideoChangeListener != null) {
            mVideoChangeListener.onVideoChange(videoType, width, height);
        }
    };
    /**
     * This host is given to the BEFORE, VIDEO and AFTER groups. Redraw requests are posted to the
     * main thread, and both calls are dropped once a render error has occurred.
     */
    private RenderHost mNotifyListener = new RenderHost() {
        @Override
        public void requestRender() {
            if (isRenderError) return;
            ThreadHelper.runOnMain(() -> mCallback.requestRender());
        }

        @Override
        public void queueEvent(Runnable runnable) {
            if (isRenderError) return;
            mCallback.queueEvent(runnable);
        }
    };

    /**
     * 释放资源
     */
    public void release() {
        // Cleanup is queued so GL objects are freed on the GL thread. isInitialized is not reset
        // here, so isInitialized() still returns true after release.
        mCallback.queueEvent(() -> {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            mMergeVideoFilter.destroy();
            mBeforeGroupFilter.release();
            mVideoGroupFilter.release();
            mMergeGroupFilter.destroy();
            mAfterGroupFilter.release();
            mShowFiler.destroy();
        });
    }

    /**
     * 视频/图片切换监听
     */
    public interface OnVideoChangeListener {
        /**
         * videoType is passed on unchanged from MergeVideoFilter.
         */
        void onVideoChange(int videoType, int width, int height);
    }

    /**
     * 渲染回调
     */
    public interface Callback {
        void onSurfaceCreated(Surface surface);

        void requestRender();

        void onFrameAvailable();

        /**
         * Work passed here is expected to run on the GL thread; every queued runnable in this
         * class relies on that.
         */
        void queueEvent(Runnable runnable);
    }

    /**
     * 渲染错误监听器
     */
    public interface RenderErrorListener {
        /**
         * Receives the same message that was logged by the filter error listener.
         */
        void onError(String msg);
    }
}
