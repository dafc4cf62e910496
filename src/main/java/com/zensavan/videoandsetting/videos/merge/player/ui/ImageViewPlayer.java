/*
 * Plays a still image as a timed clip. It shows the image through an ImagePlayerView and counts
 * wall-clock time with Handler messages every 50 ms until the set duration, then reports
 * completion. setPath loads the image and reports prepared or error. start records a seek offset
 * and a start time, which each tick combines into mCurProgress. setDuration must be called before
 * start, since a duration of 0 ends playback on the first tick.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class ImageViewPlayer extends FrameLayout {

    private long mDuration;
    private String mPath;
    private ImagePlayerView mImagePlayerView;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private boolean mIsPlaying = false;
    private long mStartTime = 0;
    private static final int MESSAGE_START = 0;
    private static final int MESSAGE_PROGRESS = 1;
    private Context mContext;
    private long mCurProgress;
    /**
     * Ticks run on the looper of the thread that creates the view; both message codes are handled
     * the same way.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Example: start(2000) with duration 5000 gives 3000 after one second, and completion
            // about three seconds after start.
            mCurProgress = System.currentTimeMillis() - mStartTime + mSeekProgress;
            if(mCurProgress < mDuration) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_PROGRESS, 50);
            } else {
                mSeekProgress = 0;
                mIsPlaying = false;
                if (null != mOnCompletionListener) {
                    mOnCompletionListener.onCompletion(mImagePlayerView);
                }
            }
        }
    };

    public ImageViewPlayer(Context context) {
        this(context, null);
    }

    public ImageViewPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mImagePlayerView = new ImagePlayerView(mContext);
        mImagePlayerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(mImagePlayerView);
    }

    public void setPath(String path) {
        // The same path skips reloading and keeps the bitmap, crop, rotation and seek offset, but
        // still reports prepared.
        if (TextUtils.equals(path, mPath)) {
            notifyPrepared();
            return;
        }
        mPath = path;
        mSeekProgress = 0;
        if (mImagePlayerView.setPath(path)) {
            notifyPrepared();
        } else {
            notifyError(new Exception("image " + path + " load fail.."));
        }
    }

    public String getPath() {
        return mPath;
    }

    private long mSeekProgress;

    public void start() {
        start(0);
    }

    public void start(long seekProgress) {
        seekTo((int) seekProgress);
        mIsPlaying = true;
        // The start time is taken after the offset is stored, so progress begins at exactly the
        // offset.
        mStartTime = System.currentTimeMillis();
        mHandler.sendEmptyMessage(MESSAGE_START);
    }

    public void setImageRotate(int rotate) {
        mImagePlayerView.setRotation(rotate);
    }

    public void setImageCrop(RectF cropRect) {
        mImagePlayerView.setCrop(cropRect);
    }

    /**
     * Pausing keeps the last computed progress. To resume from it, call
     * start(getCurrentPosition()), because start always resets the start time and offset.
     */
    public void pause() {
        mIsPlaying = false;
        mHandler.removeMessages(MESSAGE_START);
        mHandler.removeMessages(MESSAGE_PROGRESS);
    }

    /**
     * Also drops the prepared listener, so it must be set again before the next setPath.
     */
    public void stop() {
        mIsPlaying = false;
        mHandler.removeMessages(MESSAGE_START);
        mHandler.removeMessages(MESSAGE_PROGRESS);
        mCurProgress = 0;
        mStartTime = 0;
        mSeekProgress = 0;
        mOnPreparedListener = null;
    }

    /**
     * Only stores the offset. While playing, the next tick adds it to the time elapsed since
     * start, not to the time since the seek.
     */
    public void seekTo(int progress) {
        mSeekProgress = progress;
    }

    public void setDuration(long droidVideoDuration) {
        this.mDuration = droidVideoDuration;
    }

    /**
     * Clamped because the last tick can overshoot the duration.
     */
    public int getCurrentPosition() {
        return (int) Math.min(mCurProgress, mDuration);
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    private void notifyPrepared() {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    private void notifyError(Exception exception) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, exception);
        }
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion(View player);
    }

    public interface OnErrorListener {
        /**
         * The returned boolean is not used by this class.
         */
        boolean onError(ImageViewPlayer player, Exception exception);
    }

}
