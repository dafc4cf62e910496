/*
 * Plays one video path into a TextureView through a DuMediaPlayer. Each setVideoPath or resume
 * call goes through openVideo, which discards any old player, builds a new one, wires its
 * callbacks to this view's listeners and starts preparing. The Surface comes from the texture
 * callbacks and is handed to whichever player exists, whether the texture or the player appears
 * first. start and seekTo calls made before preparation are stored in flags and replayed in the
 * prepared callback.
 */
package com.zensavan.videoandsetting.player.exo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Video view of ExoGLVideoPlayer: a TextureView showing a DuMediaPlayer built with an
 * ExtractorRendererBuilder for the given path. Reports its own size changes.
 */
public class DuExoGLVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface OnVideoViewSizeChangedListener {
        void onVideoViewSizeChanged(int width, int height);
    }

    /**
     * Null when no video is open or after stopPlayback. MergeExoGLVideoView reads it directly to
     * set the playback speed.
     */
    protected DuMediaPlayer mPlayer;
    protected String mPath;
    private Surface mSurface;
    /**
     * Records that the caller wants playback. start sets it; pause, completion and stopPlayback
     * clear it; the prepared callback honours it.
     */
    private boolean mStartWhenPrepared;
    /**
     * A seek requested before preparation; 0 means none is pending.
     */
    private int mSeekWhenPrepared;

    private DuMediaPlayer.OnPreparedListener mOnPreparedListener;
    private DuMediaPlayer.OnCompletionListener mOnCompletionListener;
    private DuMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private DuMediaPlayer.OnErrorListener mOnErrorListener;
    private OnVideoViewSizeChangedListener mOnVideoViewSizeChangedListener;

    public DuExoGLVideoView(Context context) {
        this(context, null);
    }

    public DuExoGLVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuExoGLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registers this view for its own texture callbacks; without this, no Surface is ever
        // created.
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        mPath = path;
        openVideo();
    }

    public String getVideoPath() {
        return mPath;
    }

    protected void openVideo() {
        // The old player is always released first, even when the new path is null, which leaves
        // the view with no player.
        releasePlayer();
        if (mPath == null) {
            return;
        }
        mPlayer = new DuMediaPlayer(new ExtractorRendererBuilder(getContext(), "DuRecorder", mPath));
        mPlayer.setOnPreparedListener(mp -> {
            // The pending seek runs before start and is then cleared so a later prepare does not
            // repeat it. For example, seekTo(5000) before preparation gives seek 5000, then the
            // listener, then start.
            if (mSeekWhenPrepared > 0) {
                mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // start runs after the caller's listener, so the listener sees the player still
            // paused.
            if (mStartWhenPrepared) {
                mp.start();
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            // Cleared so a later resume reopens the video without starting it automatically.
            mStartWhenPrepared = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        });
        mPlayer.setOnVideoSizeChangedListener((mp, width, height, rotationDegrees, pixelRatio) -> {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, rotationDegrees, pixelRatio);
            }
        });
        // Returns false, meaning not handled, when no listener is set.
        mPlayer.setOnErrorListener((mp, e) -> mOnErrorListener != null && mOnErrorListener.onError(mp, e));
        // Covers the case where the texture became available before the path was set; otherwise
        // onSurfaceTextureAvailable attaches the surface.
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        mPlayer.prepare();
    }

    public boolean isInPlaybackState() {
        return mPlayer != null && mPlayer.isPrepared();
    }

    public void start() {
        // Recorded even when not yet prepared, so a start issued right after setVideoPath takes
        // effect once preparation finishes.
        mStartWhenPrepared = true;
        if (isInPlaybackState()) {
            mPlayer.start();
        }
    }

    public void pause() {
        mStartWhenPrepared = false;
        if (isInPlaybackState()) {
            mPlayer.pause();
        }
    }

    /**
     * Reopens the last path after stopPlayback.
     */
    public void resume() {
        // Does nothing while a player exists, so it does not restart a paused player; mPath was
        // kept by stopPlayback.
        if (mPlayer == null) {
            openVideo();
        }
    }

    public void stopPlayback() {
        mStartWhenPrepared = false;
        releasePlayer();
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mPlayer.seekTo(msec);
        } else {
            // Held until the prepared callback applies it; a later call replaces an earlier one.
            mSeekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // Returns -1 when unprepared, while DuMediaPlayer itself returns 0 in that state.
        return isInPlaybackState() ? (int) mPlayer.getDuration() : -1;
    }

    public int getBufferPercentage() {
        // Asks the player even before preparation; only a missing player gives 0 here.
        return mPlayer == null ? 0 : mPlayer.getBufferedPercentage();
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }

    public void release() {
        stopPlayback();
    }

    protected void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            // Nulling the field is what makes isInPlaybackState false and lets resume reopen.
            mPlayer = null;
        }
    }

    public void setOnPreparedListener(DuMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(DuMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(DuMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(DuMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnVideoViewSizeChangedListener(OnVideoViewSizeChangedListener listener) {
        mOnVideoViewSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnVideoViewSizeChangedListener != null) {
            mOnVideoViewSizeChangedListener.onVideoViewSizeChanged(w, h);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface is kept so players created later can be attached to it.
        mSurface = new Surface(surface);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mPlayer != null) {
            // The player is detached before the Surface is released so it no longer renders into a
            // dead surface. Returning true lets the TextureView release the SurfaceTexture.
            mPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
