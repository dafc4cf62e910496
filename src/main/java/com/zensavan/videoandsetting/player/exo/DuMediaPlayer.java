package com.zensavan.videoandsetting.player.exo;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * Player of the GL video views. A RendererBuilder hands over the renderers of one source (video at
 * index 0); their sample source is played by the framework's MediaPlayer. Callbacks arrive on the
 * main thread.
 */
public class DuMediaPlayer implements MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, TextRenderer {

    public interface RendererBuilder {
        void buildRenderers(DuMediaPlayer player);

        void cancel();
    }

    public interface OnPreparedListener {
        void onPrepared(DuMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(DuMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(DuMediaPlayer mp, int width, int height, int rotationDegrees, float pixelRatio);
    }

    public interface OnErrorListener {
        boolean onError(DuMediaPlayer mp, Exception e);
    }

    private final RendererBuilder mRendererBuilder;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private Surface mSurface;
    private float mVolume = 1f;
    private float mSpeed = 1f;
    private TrackRenderer[] mRenderers;
    private DefaultBandwidthMeter mBandwidthMeter;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;

    public DuMediaPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * Builds the renderers and starts preparing their source.
     */
    public void prepare() {
        mRendererBuilder.buildRenderers(this);
    }

    /**
     * Called by the RendererBuilder with the renderers of the source.
     */
    public void onRenderers(TrackRenderer[] renderers, DefaultBandwidthMeter bandwidthMeter) {
        mRenderers = renderers;
        mBandwidthMeter = bandwidthMeter;
        SampleSource source = renderers != null && renderers.length > 0 && renderers[0] != null
                ? renderers[0].getSource() : null;
        if (!(source instanceof FrameworkSampleSource)) {
            onRenderersError(new IllegalStateException("no video source"));
            return;
        }
        FrameworkSampleSource s = (FrameworkSampleSource) source;
        releasePlayer();
        mPlayer = new MediaPlayer();
        try {
            if (s.getUri() != null) {
                mPlayer.setDataSource(s.getContext(), s.getUri(), s.getHeaders());
            } else {
                mPlayer.setDataSource(s.getPath());
            }
        } catch (Exception e) {
            onRenderersError(e);
            return;
        }
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            mp.setVolume(mVolume, mVolume);
            if (mSpeed != 1f) {
                try {
                    // A non-zero speed starts a prepared player, so it is paused again; start()
                    // then plays at this speed.
                    mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(mSpeed));
                    mp.pause();
                } catch (RuntimeException e) {
                    mSpeed = 1f;
                }
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(DuMediaPlayer.this);
            }
        });
        mPlayer.setOnCompletionListener(mp -> {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(DuMediaPlayer.this);
            }
        });
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(DuMediaPlayer.this, width, height, 0, 1f);
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) ->
                mOnErrorListener != null && mOnErrorListener.onError(DuMediaPlayer.this,
                        new Exception("MediaPlayer error " + what + "/" + extra)));
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        mPlayer.prepareAsync();
    }

    public void onRenderersError(Exception e) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, e);
        }
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void start() {
        if (mPrepared) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void seekTo(long positionMs) {
        if (mPrepared) {
            mPlayer.seekTo((int) positionMs);
        }
    }

    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public int getBufferedPercentage() {
        return mPrepared ? 100 : 0;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mPrepared) {
            mPlayer.setVolume(volume, volume);
        }
    }

    public void setPlaybackSpeed(float speed) {
        float previous = mSpeed;
        mSpeed = speed;
        if (mPrepared) {
            try {
                boolean playing = mPlayer.isPlaying();
                PlaybackParams params = mPlayer.getPlaybackParams();
                mPlayer.setPlaybackParams(params.setSpeed(speed));
                // a non-zero speed starts a paused player, so it is paused again
                if (!playing) {
                    mPlayer.pause();
                }
            } catch (RuntimeException e) {
                // the player keeps its speed
                mSpeed = previous;
            }
        }
    }

    public float getPlaybackSpeed() {
        return mSpeed;
    }

    public void release() {
        mRendererBuilder.cancel();
        releasePlayer();
    }

    private void releasePlayer() {
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }
}
