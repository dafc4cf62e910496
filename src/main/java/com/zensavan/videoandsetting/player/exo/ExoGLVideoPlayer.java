/*
 * Wraps a GL-backed video view and a media controller into one player view built on
 * BaseMediaPlayer. The inner listeners are registered on the video view once the layout is
 * inflated; each forwards its event to the listener the client set, if any, and the prepared and
 * seek-bar paths also update the controller first. Seek-bar drags from the user turn into seekTo
 * calls. mCompletedState, shared with the base class, is set to 3 on completion so
 * getCurrentPosition reports the full duration until a later seek or start changes it.
 */
package com.zensavan.videoandsetting.player.exo;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.zensavan.R;
import com.zensavan.videoandsetting.player.BaseMediaPlayer;
import com.zensavan.videoandsetting.player.controller.ExoGLMediaController;

public class ExoGLVideoPlayer extends BaseMediaPlayer {

    private static final String TAG = "ExoGLVideoPlayer";

    protected DuMediaPlayer.OnPreparedListener mOnPreparedListener;
    protected DuMediaPlayer.OnCompletionListener mOnCompletionListener;
    protected DuMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    protected DuExoGLVideoView.OnVideoViewSizeChangedListener mOnVideoViewSizeChangedListener;
    protected DuMediaPlayer.OnErrorListener mOnErrorListener;
    protected View.OnClickListener mOnPlayBtnClickListener;
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;

    private DuExoGLVideoView mVideoView;
    private ExoGLMediaController mMediaController;

    /**
     * On prepare, sizes the controller's seek range from the clip duration, makes it visible and
     * calls show(0) before the client hears about it, so a client callback already sees a ready
     * controller.
     */
    private DuMediaPlayer.OnPreparedListener mPreparedListener = new DuMediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(DuMediaPlayer mp) {
            if (mMediaController != null) {
                // The duration is cast to int, so the controller's maximum is whatever int that
                // cast yields.
                mMediaController.setMax(((int) mp.getDuration()));
                mMediaController.setVisibility(VISIBLE);
            }
            show(0);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
        }
    };

    /**
     * Marks the completed state before notifying the client, so a client calling
     * getCurrentPosition from its callback already gets the full duration.
     */
    private DuMediaPlayer.OnCompletionListener mCompletionListener = new DuMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(DuMediaPlayer mp) {
            // 3: playback completed
            mCompletedState = 3;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private DuMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new DuMediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(DuMediaPlayer mp, int width, int height, int rotationDegrees, float pixelRatio) {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, rotationDegrees, pixelRatio);
            }
        }
    };

    private DuExoGLVideoView.OnVideoViewSizeChangedListener mVideoViewSizeChangedListener = new DuExoGLVideoView.OnVideoViewSizeChangedListener() {

        @Override
        public void onVideoViewSizeChanged(int width, int height) {
            if (mOnVideoViewSizeChangedListener != null) {
                mOnVideoViewSizeChangedListener.onVideoViewSizeChanged(width, height);
            }
        }
    };


    /**
     * Reports the error as handled only when a client listener exists and returns true; with no
     * listener the result is false.
     */
    private DuMediaPlayer.OnErrorListener mErrorListener = new DuMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(DuMediaPlayer mp, Exception e) {
            return (mOnErrorListener != null) && mOnErrorListener.onError(mp, e);
        }
    };

    public ExoGLVideoPlayer(Context context) {
        this(context, null);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Order matters: the layout must be inflated before findViewById can find the video view and
     * controller, and the inner listeners are attached here so events go through this class before
     * reaching the client listeners.
     */
    private void initView() {
        inflate(getContext(), R.layout.durec_exo_gl_player, this);
        mVideoView = (DuExoGLVideoView) findViewById(R.id.local_player_video_view);
        mVideoView.setOnPreparedListener(mPreparedListener);
        mVideoView.setOnCompletionListener(mCompletionListener);
        mVideoView.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mVideoView.setOnVideoViewSizeChangedListener(mVideoViewSizeChangedListener);
        mVideoView.setOnErrorListener(mErrorListener);
        mMediaController = (ExoGLMediaController) findViewById(R.id.local_player_controller);
        mMediaController.setOnPauseClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are forwarded only while mControllerAnimator exists and is not running; a
                // tap during its animation, or before it is set, is dropped.
                if (mControllerAnimator != null && !mControllerAnimator.isRunning()) {
                    if (mOnPlayBtnClickListener != null) {
                        mOnPlayBtnClickListener.onClick(v);
                    }
                }
            }

        });
        mMediaController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; programmatic progress updates from setProgress come back
                // with fromUser false and must not seek again.
                if (fromUser) {
                    seekTo(progress);
                }
                if (mSeekBarChangeListener != null) {
                    mSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the controller stays shown via show(0) and pending handler
                // messages of type 2 are removed so they do not run mid-drag.
                show(0);
                mDragging = true;
                mHandler.removeMessages(2);
                if (mSeekBarChangeListener != null) {
                    mSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                // After the drag ends, show gets 3000 if playback is running and 0 if it is
                // paused.
                show(isPlaying() ? 3000 : 0);
                if (mSeekBarChangeListener != null) {
                    mSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });

    }

    @Override
    protected int getUpdatePlayTime() {
        return 20;
    }

    /**
     * A null or empty path is ignored, so the previously set source stays in place.
     */
    public void setVideoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        mVideoView.setVideoPath(path);
    }

    public void start() {
        // Sets the state to 2 before starting, which moves it off the completed value 3 so
        // positions are read from the view again.
        mCompletedState = 2;
        mVideoView.start();
        show();
    }

    public void pause() {
        mVideoView.pause();
        show(0);
    }

    /**
     * Pending type-2 messages are removed first so nothing scheduled by the base handler touches
     * the view after playback stops.
     */
    public void stop() {
        mHandler.removeMessages(2);
        mVideoView.pause();
        mVideoView.stopPlayback();
    }

    /**
     * Resumes the view and pauses it right away, leaving it ready but not playing.
     */
    public void resume() {
        mVideoView.resume();
        mVideoView.pause();
    }

    /**
     * Seeks to the given position between resume and pause, so the paused view shows that point,
     * then shows the controller.
     */
    public void resume(int position) {
        mVideoView.resume();
        seekTo(position);
        mVideoView.pause();
        show();
    }

    /**
     * After completion (state 3) the duration is returned instead of the view's position, so the
     * progress bar sits at its end.
     */
    public int getCurrentPosition() {
        int position = mVideoView.getCurrentPosition();
        return mCompletedState == 3 ? getDuration() : position;
    }

    public int getDuration() {
        return mVideoView.getDuration();
    }

    /**
     * A seek after completion changes state 3 to 4, so getCurrentPosition goes back to the view's
     * real position; the controller progress is then refreshed at once.
     */
    public void seekTo(int msec) {
        mVideoView.seekTo(msec);
        // seeking after completion leaves the completed state
        if (mCompletedState == 3) {
            mCompletedState = 4;
        }
        setProgress();
    }

    @Override
    public void updatePausePlay() {
        mMediaController.setPlayState(isPlaying());
    }

    /**
     * Sends position, duration and buffer percentage to the controller in one call; position
     * already reflects the completed-state rule in getCurrentPosition.
     */
    @Override
    protected void setProgress() {
        int position = getCurrentPosition();
        int duration = getDuration();
        int percent = mVideoView.getBufferPercentage();
        mMediaController.setProgress(position, duration, percent);
    }

    @Override
    protected View getMediaController() {
        return mMediaController;
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public void setOnPreparedListener(DuMediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    public void setOnCompletionListener(DuMediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnVideoSizeChangedListener(DuMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnVideoViewSizeChangedListener(DuExoGLVideoView.OnVideoViewSizeChangedListener listener) {
        mOnVideoViewSizeChangedListener = listener;
    }

    public void setOnErrorLietener(DuMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnPlayBtnClickListener(View.OnClickListener listener) {
        mOnPlayBtnClickListener = listener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        mSeekBarChangeListener = onSeekBarChangeListener;
    }

}
