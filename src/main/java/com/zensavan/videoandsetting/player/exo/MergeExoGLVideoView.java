/*
 * A FrameLayout holds two children, a DuExoGLVideoView and an ImageView, and shows only the one
 * for the current mode. setVideoPath, setImagePath and setImageBitmap switch the mode, reset the
 * end time and re-aim the transform. While playing, a main-thread tick polls the position every
 * TICK_MS against the end time and raises completion. In image mode the position is a clock kept
 * from SystemClock.uptimeMillis, so pause, seek and start behave the same in both modes. Filters
 * are only listed per layer here and destroyed on release; the scale-and-move flag and listener
 * are only stored.
 */
package com.zensavan.videoandsetting.player.exo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvalix.recorder.media.filter.BaseFilter;
import com.pelvalix.recorder.media.filter.ScaleAndMoveFilter;
import com.pelvalix.recorder.media.render.filter.type.DisplayType;
import com.pelvalix.recorder.media.render.filter.type.FilterLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Preview of the editor: plays the current clip, a video (DuExoGLVideoView) or a still image shown
 * for a set duration, up to an end time, and reports prepared / completion / error. Rotation, crop
 * zoom and volume apply to the shown layer; filters are kept per layer for the renderer.
 */
public class MergeExoGLVideoView extends FrameLayout {

    public interface OnPreparedListener {
        void onPrepared(boolean isImage, MergeExoGLVideoView player);
    }

    public interface OnCompletionListener {
        void onCompletion(boolean isImage, MergeExoGLVideoView player);
    }

    public interface OnErrorListener {
        boolean onError(boolean isImage, MergeExoGLVideoView player, Exception e);
    }

    public interface OnVideoChangeListener {
        void onVideoChange(int rotation, int srcWidth, int srcHeight);
    }

    /**
     * Completion can come up to about one tick after the end: with end 3000, a tick that reads
     * 2990 waits and the next one reads about 3010.
     */
    private static final int TICK_MS = 20;

    private final DuExoGLVideoView mVideoView;
    private final ImageView mImageView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BaseFilter> mBeforeFilters = new ArrayList<>();
    private final List<BaseFilter> mVideoFilters = new ArrayList<>();
    private final List<BaseFilter> mAfterFilters = new ArrayList<>();

    private boolean mIsImage;
    private boolean mPrepared;
    private String mPath;
    /**
     * Defaults to 0, so an image started with no end time completes on its first tick.
     */
    private long mImageDuration;
    /**
     * -1 means no end. start(long) sets it and each new clip resets it.
     */
    private long mEndTime = -1;
    // image clock: position at the last start/seek and when playback started (-1 = paused)
    private long mImagePosition;
    /**
     * -1 while paused. In image mode isPlaying is just this value being at least 0.
     */
    private long mImageStartUptime = -1;
    private int mRotation;
    private RectF mCropRect;
    private float mZoom = 1f;
    private boolean mScaleAndMoveEnabled;
    private ScaleAndMoveFilter.ZoomListener mScaleAndMoveListener;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnVideoChangeListener mOnVideoChangeListener;

    /**
     * The end is the explicit end time, else the image duration for images, else unlimited for
     * video, whose natural end comes from the player's completion. The tick stops re-posting once
     * playback is no longer running.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            long position = getCurrentPosition();
            long end = mEndTime >= 0 ? mEndTime : (mIsImage ? mImageDuration : Long.MAX_VALUE);
            if (position >= end) {
                // pause removes pending ticks and, for images, freezes the clock at the
                // overshooting position.
                pause();
                if (mIsImage) {
                    // Pins the image to the exact end: with duration 2000, a tick that reads 2015
                    // leaves the position at 2000.
                    mImagePosition = end;
                }
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mIsImage, MergeExoGLVideoView.this);
                }
                return;
            }
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    public MergeExoGLVideoView(Context context) {
        this(context, null);
    }

    public MergeExoGLVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MergeExoGLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The image view is added second, so it is drawn over the video view.
        mVideoView = new DuExoGLVideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mImageView = new ImageView(context);
        mImageView.setVisibility(GONE);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Covers only video; image readiness is reported from openImage.
        mVideoView.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(false, this);
            }
        });
        mVideoView.setOnCompletionListener(mp -> {
            // Stops polling so completion is not raised again by the tick.
            mHandler.removeCallbacks(mTick);
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(false, this);
            }
        });
        mVideoView.setOnVideoSizeChangedListener((mp, width, height, rotationDegrees, pixelRatio) -> {
            if (mOnVideoChangeListener != null) {
                // Passes this view's rotation setting, not the player's rotationDegrees.
                mOnVideoChangeListener.onVideoChange(mRotation, width, height);
            }
        });
        mVideoView.setOnErrorListener((mp, e) -> mOnErrorListener != null && mOnErrorListener.onError(false, this, e));
    }

    public void setVideoPath(String path) {
        // The tick is removed before switching so it does not test the new clip against the old
        // mode.
        mHandler.removeCallbacks(mTick);
        mIsImage = false;
        mPrepared = false;
        mPath = path;
        mEndTime = -1;
        mImageView.setVisibility(GONE);
        mVideoView.setVisibility(VISIBLE);
        // mIsImage is already false here, so the transform lands on the video view.
        applyTransform();
        mVideoView.setVideoPath(path);
    }

    public String getVideoPath() {
        return mPath;
    }

    public void setImagePath(String path, int maxPixels) {
        setImagePath(path, maxPixels, DisplayType.RATIO);
    }

    public void setImagePath(String path, int maxPixels, DisplayType displayType) {
        mPath = path;
        // A null path or an undecodable file leads to the error path.
        Bitmap bitmap = path == null ? null : decode(path, maxPixels);
        if (bitmap == null) {
            // The view still switches to image mode, showing no bitmap, before reporting the
            // error.
            openImage(null, displayType, new IllegalArgumentException("cannot decode " + path));
            return;
        }
        openImage(bitmap, displayType, null);
    }

    public void setImageBitmap(Bitmap bitmap, DisplayType displayType) {
        mPath = null;
        openImage(bitmap, displayType, bitmap == null ? new IllegalArgumentException("no bitmap") : null);
    }

    private void openImage(Bitmap bitmap, DisplayType displayType, Exception error) {
        mHandler.removeCallbacks(mTick);
        // Stops the video so it does not keep playing under the image.
        mVideoView.stopPlayback();
        mIsImage = true;
        mPrepared = false;
        mEndTime = -1;
        mImagePosition = 0;
        mImageStartUptime = -1;
        mVideoView.setVisibility(GONE);
        mImageView.setVisibility(VISIBLE);
        // CROP maps to CENTER_CROP; every other display type maps to FIT_CENTER.
        mImageView.setScaleType(displayType == DisplayType.CROP ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        mImageView.setImageBitmap(bitmap);
        applyTransform();
        if (error != null) {
            // The error is posted so the listener runs after this call returns, and mPrepared
            // stays false.
            mHandler.post(() -> {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(true, this, error);
                }
            });
            return;
        }
        // The image size is reported at once, while prepared is posted.
        if (mOnVideoChangeListener != null) {
            mOnVideoChangeListener.onVideoChange(mRotation, bitmap.getWidth(), bitmap.getHeight());
        }
        mPrepared = true;
        // The posted call fires only if the same listener is still set and the view is still in
        // image mode. A setVideoPath call made before the post runs therefore drops the stale
        // prepared event for the image.
        final OnPreparedListener listener = mOnPreparedListener;
        mHandler.post(() -> {
            if (listener != null && listener == mOnPreparedListener && mIsImage) {
                listener.onPrepared(true, this);
            }
        });
    }

    /**
     * Decodes with a sample size keeping width * height at most maxPixels.
     */
    private static Bitmap decode(String path, int maxPixels) {
        // Reads only the dimensions first, then doubles the sample size until the sampled area
        // fits. For example, 4000x3000 with maxPixels 2000000 gives 12M, then 3M at 2, then 750k
        // at 4, so sample is 4. The long cast keeps the product from overflowing int. When
        // maxPixels is 0 or less, or the bounds are unknown, the sample stays 1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (maxPixels > 0 && options.outWidth > 0 && options.outHeight > 0) {
            while ((long) (options.outWidth / sample) * (options.outHeight / sample) > maxPixels) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public void setImageDuration(long duration) {
        mImageDuration = duration;
    }

    public boolean isInPlaybackState() {
        // An image is in playback state as soon as openImage marks it prepared.
        return mIsImage ? mPrepared : mVideoView.isInPlaybackState();
    }

    /**
     * Plays up to endTime (ms of the clip), then pauses and reports completion.
     */
    public void start(long endTime) {
        // A negative end time falls back to the default end in the tick.
        mEndTime = endTime;
        start();
    }

    public void start() {
        if (mIsImage) {
            // Only a paused image clock is restarted; calling start twice does not reset the
            // elapsed time.
            if (mImageStartUptime < 0) {
                mImageStartUptime = SystemClock.uptimeMillis();
            }
        } else {
            mVideoView.start();
        }
        // Removing first keeps a single tick chain however often start is called.
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    public boolean isPlaying() {
        return mIsImage ? mImageStartUptime >= 0 : mVideoView.isPlaying();
    }

    public void pause() {
        mHandler.removeCallbacks(mTick);
        if (mIsImage) {
            // The elapsed time is folded into the stored position before the clock stops.
            mImagePosition = getCurrentPosition();
            mImageStartUptime = -1;
        } else {
            mVideoView.pause();
        }
    }

    public void resume(int position) {
        // Seeks before starting so the image clock or video begins at the new position.
        seekTo(position);
        start();
    }

    public void seekTo(int position) {
        if (mIsImage) {
            // Negative positions become 0. A running clock restarts now, so elapsed time counts
            // from the new position.
            mImagePosition = Math.max(0, position);
            if (mImageStartUptime >= 0) {
                mImageStartUptime = SystemClock.uptimeMillis();
            }
        } else {
            mVideoView.seekTo(position);
        }
    }

    public int getCurrentPosition() {
        if (mIsImage) {
            long position = mImagePosition;
            if (mImageStartUptime >= 0) {
                // For example, stored 1000 with a start at uptime 50000 read at 50750 gives 1750.
                position += SystemClock.uptimeMillis() - mImageStartUptime;
            }
            return (int) position;
        }
        return mVideoView.getCurrentPosition();
    }

    public void stopPlayback() {
        mHandler.removeCallbacks(mTick);
        // The shown image and its stored position stay, but isInPlaybackState turns false until a
        // clip is opened again.
        mPrepared = false;
        mImageStartUptime = -1;
        mVideoView.stopPlayback();
    }

    public void release() {
        stopPlayback();
        // Also drops posted prepared or error events that have not run yet.
        mHandler.removeCallbacksAndMessages(null);
        for (List<BaseFilter> filters : allLayers()) {
            for (BaseFilter filter : filters) {
                filter.destroy();
            }
            // Each filter is destroyed and the lists are emptied, so they must be added again
            // after release.
            filters.clear();
        }
    }

    public void showVideoPlayer() {
        setVisibility(VISIBLE);
    }

    public void hideVideoPlayer() {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        setVisibility(INVISIBLE);
    }

    public void setVolume(float volume) {
        // Only the video child is affected, and only while it has a player.
        mVideoView.setVolume(volume);
    }

    public void setPlaybackSpeed(float speed) {
        // Uses the package-visible player field; nothing happens when no player exists.
        if (mVideoView.mPlayer != null) {
            mVideoView.mPlayer.setPlaybackSpeed(speed);
        }
    }

    public void setRotation(int rotation, boolean animate) {
        mRotation = rotation;
        applyTransform();
    }

    public void setCropRect(RectF rect, boolean requestRender) {
        mCropRect = rect;
        applyTransform();
    }

    public void zoomVideoLayer(float zoom) {
        mZoom = zoom;
        applyTransform();
    }

    public void recoveryVideoLayer() {
        mZoom = 1f;
        applyTransform();
    }

    /**
     * The rotation goes straight to the visible child. The scale is the zoom divided by the
     * smaller side of the crop rectangle: a 0.5 x 0.8 crop at zoom 1 gives scale 2. An empty or
     * null rectangle leaves the scale equal to the zoom.
     */
    private void applyTransform() {
        View content = mIsImage ? mImageView : mVideoView;
        content.setRotation(mRotation);
        float scale = mZoom;
        if (mCropRect != null && mCropRect.width() > 0 && mCropRect.height() > 0) {
            scale *= 1f / Math.min(mCropRect.width(), mCropRect.height());
        }
        content.setScaleX(scale);
        content.setScaleY(scale);
    }

    public void setEnableScaleAndMove(boolean enabled) {
        mScaleAndMoveEnabled = enabled;
    }

    public void setOnScaleAndMoveListener(ScaleAndMoveFilter.ZoomListener listener) {
        mScaleAndMoveListener = listener;
    }

    public void addFilter(BaseFilter filter, FilterLayer layer) {
        // A null layer or a filter already present leaves the lists unchanged.
        List<BaseFilter> filters = filtersOf(layer);
        if (filters != null && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    public void removeFilter(BaseFilter filter, FilterLayer layer) {
        List<BaseFilter> filters = filtersOf(layer);
        if (filters != null) {
            filters.remove(filter);
        }
    }

    public List<BaseFilter> getFilters(FilterLayer layer) {
        // Returns the live internal list, or null for a null layer.
        return filtersOf(layer);
    }

    private List<BaseFilter> filtersOf(FilterLayer layer) {
        if (layer == null) {
            return null;
        }
        switch (layer) {
            case BEFORE:
                return mBeforeFilters;
            case VIDEO:
                return mVideoFilters;
            case AFTER:
                return mAfterFilters;
            default:
                return null;
        }
    }

    private List<List<BaseFilter>> allLayers() {
        // A fresh list holding the three layer lists in order BEFORE, VIDEO, AFTER.
        List<List<BaseFilter>> layers = new ArrayList<>();
        layers.add(mBeforeFilters);
        layers.add(mVideoFilters);
        layers.add(mAfterFilters);
        return layers;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        mOnVideoChangeListener = listener;
    }
}
