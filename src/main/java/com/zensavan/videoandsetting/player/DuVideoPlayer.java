/*
 * Joins a DuVideoView and a MediaController, both looked up by id in onFinishInflate, into one
 * touchable player view, so it must be inflated from a layout holding those children before other
 * methods are used. Playback callbacks from the video view first update the controller (seek bar
 * maximum, visibility) and then go to listeners set from outside. Controller input goes the other
 * way: seek bar drags seek the video and pause the progress loop. mCompletedState tracks the end
 * of playback so the progress bar, the play state and the next start behave correctly after
 * completion.
 */
package com.zensavan.videoandsetting.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zensavan.R;
import com.zensavan.profile.model.ShareVideoInfo;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.videoandsetting.player.controller.MediaController;
import com.zensavan.view.CustomDialog;
import com.pelvalix.recorder.media.util.CodecUtil;
import com.pelvalix.recorder.media.util.Size;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DuVideoPlayer extends BaseMediaPlayer {
    private static final String TAG = "LocalVideoPlayer";

    private DuVideoView mVideoView;
    private MediaController mMediaController;

    private Uri mVideoUri;
    private String mVideoPath;

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            RecorderLog.logInfo(TAG, "onPrepared");
            // The seek bar range is the duration in milliseconds, matching the positions later
            // passed to seekTo and setProgress.
            if (mMediaController != null) {
                mMediaController.setMax(mp.getDuration());
            }

            show();

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }

        }
    };
    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
            RecorderLog.logInfo(TAG, "onInfo: what=" + what + " extra=" + extra);
            // Each info event re-shows the controller and restarts its hide timer; returning false
            // reports the event as unhandled whatever the outer listener returns.
            show();
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            }
            return false;
        }
    };
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mp) {
            RecorderLog.logInfo(TAG, "onCompletion");
            // From here isPlaying is false, so the refresh loop stops after its next pass and show
            // keeps the controller up with no timeout.
            mCompletedState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };
    private DuVideoView.OnErrorListener mErrorListener = new DuVideoView.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra,
                final String desc) {
            // Handle an error
            RecorderLog.logInfo(TAG, "onError");
            hide();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra, desc);
            }
            // Returns true regardless of what the outer listener returns.
            return true;
        }
    };
    /**
     * Listeners supplied from outside; each stays null until set and is called after this class's
     * own handling.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private DuVideoView.OnErrorListener mOnErrorListener;

    public DuVideoPlayer(final Context context) {
        this(context, null);
    }

    public DuVideoPlayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuVideoPlayer(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only ACTION_DOWN is examined, so each press toggles the controller exactly once.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mShowing) {
                hide();
            } else {
                show();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children must exist under these ids in the inflated layout; the casts and listener
        // setup depend on it.
        mVideoView = (DuVideoView) findViewById(R.id.local_player_video_view);
        mVideoView.setOnPreparedListener(mPreparedListener);
        mVideoView.setOnCompletionListener(mCompletionListener);
        mVideoView.setOnInfoListener(mInfoListener);
        mVideoView.setOnErrorListener(mErrorListener);

        mMediaController = (MediaController) findViewById(R.id.local_player_controller);
        mMediaController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                    final boolean fromUser) {
                // Only user drags seek, so the progress that setProgress writes to the bar does
                // not feed back into seekTo.
                if (fromUser) {
                    seekTo(progress);
                    setProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // show(0) keeps the controller up with no timeout during the drag but also posts a
                // refresh 50 ms out; setting mDragging and removing that message stop the loop
                // while the finger is down.
                show(0);
                mDragging = true;
                mHandler.removeMessages(SHOW_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // The flag is cleared before show so the refresh that show posts keeps
                // rescheduling.
                mDragging = false;
                show();
            }
        });

    }

    public void enableVideoInfo() {
        // The dialog appears only when mVideoPath names an existing file; otherwise the click does
        // nothing. Keys missing from the metadata map appear as the text null.
        mMediaController.setOnInfoClickListener(v -> {
            final CustomDialog dialog = new CustomDialog(getContext());
            dialog.setTitle("视频参数 DEBUG");
            if (FileUtils.fileExists(mVideoPath)) {
                Map<String, String> meta = getVideoMetaData();
                String message = "Bitrate: " + meta.get("bitrate")
                        + "\n Resolution: " + meta.get("width") + " x " + meta.get("height")
                        + "\n FPS: " + meta.get("fps")
                        + "\n Date: " + meta.get("date")
                        + "\n Duration: " + meta.get("duration")
                        + "\n Type: " + meta.get("type")
                        + "\n RecordMode: " + meta.get("recordMode")
                        + "\n OriBrokenFileName: " + meta.get("oriBrokenFileName")
                        + "\n FirstRepairSize: " + meta.get("firstRepairSize")
                        + "\n LastRepairSize: " + meta.get("lastRepairSize")
                        + "\n FirstRepairFrameRate: " + meta.get("firstRepairFrameRate")
                        + "\n videoEncoderBR: " + meta.get("vEncoderBR")
                        + "\n videoEncoderFR: " + meta.get("vEncoderFR")
                        + "\n videoEncoderName: " + meta.get("vEncoderName");
                dialog.setMessage(message);
                dialog.setPositiveButton("OK", null);
                dialog.show();
            }
        });
    }

    private Map<String, String> getVideoMetaData() {
        // Starts from the codec metadata and adds the fields stored for the file by
        // ShareVideoInfo; an IOException while loading leaves only the codec metadata.
        Map<String, String> meta = CodecUtil.getMetaData(mVideoPath);
        try {
            final ShareVideoInfo shareVideoInfo = ShareVideoInfo.loadFromFile(new File(mVideoPath));
            if (shareVideoInfo != null) {
                String oriBrokenFileName = shareVideoInfo.getFileName();
                if (!TextUtils.isEmpty(oriBrokenFileName)) {
                    meta.put("oriBrokenFileName", oriBrokenFileName);
                }
                Size mSize = shareVideoInfo.getFrameSize();
                if (mSize != null) {
                    meta.put("firstRepairSize", mSize.toString());
                }
                Size mLastSize = shareVideoInfo.getLastSize();
                if (mLastSize != null) {
                    meta.put("lastRepairSize", mLastSize.toString());
                }
                meta.put("firstRepairFrameRate", "" + shareVideoInfo.getFrameRate());
                // A value of 0 or below is shown as advanced and anything above as basic; for
                // example 1 gives basic.
                meta.put("recordMode", shareVideoInfo.getRecommend() <= 0 ? "advanced" : "basic");
                meta.put("vEncoderBR", "" + shareVideoInfo.getVideoBitrate());
                meta.put("vEncoderFR", "" + shareVideoInfo.getVideoFrameRate());
                meta.put("vEncoderName", shareVideoInfo.getVideoEncoder());
            }
        } catch (IOException ignored) {
        }
        return meta;
    }

    public void setPlayBtnVisibility(boolean visibility) {
        if (mMediaController != null) {
            mMediaController.setPlayBtnVisibility(visibility);
        }

    }

    public void setVideoPath(final String path) {
        // Null or empty paths are ignored, keeping the previous path and video.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        mVideoPath = path;
        mVideoView.setVideoPath(path);
    }

    public void setVideoURI(final Uri uri) {
        if (uri == null) {
            return;
        }
        mVideoUri = uri;
        mVideoView.setVideoURI(uri);
    }

    protected void start() {
        // Playback restarts from 0 once it has completed; after a seek made after completion it
        // starts from the chosen position.
        if (mCompletedState == STATE_PLAYBACK_COMPLETED) {
            // This seek moves the state to STATE_COMPLETED_SEEK; the reset after show returns it
            // to STATE_IDLE in every case.
            seekTo(0);
        }
        mVideoView.start();
        show(DEFAULT_TIME_OUT);
        mCompletedState = STATE_IDLE;
    }

    protected void pause() {
        mVideoView.pause();
        // A timeout of 0 keeps the controller visible while paused.
        show(0);
    }

    public void resume() {
        // Resumes and then pauses at once, so the video is restored but left paused.
        mVideoView.resume();
        mVideoView.pause();
        show();
    }

    public void resume(int position) {
        mVideoView.resume();
        // The seek sits between resume and pause so the paused video rests at the given position,
        // in milliseconds.
        seekTo(position);
        mVideoView.pause();
        show();
    }

    protected void seekTo(int millis) {
        mVideoView.seekTo(millis);
        // Marks a seek made after the end, so getCurrentPosition reports the real position again
        // and start no longer rewinds to 0.
        if (mCompletedState == STATE_PLAYBACK_COMPLETED) {
            mCompletedState = STATE_COMPLETED_SEEK;
        }
    }

    protected int getCurrentPosition() {
        int pos = mVideoView.getCurrentPosition();
        // While completed, this reports the duration instead of the view's position so the bar
        // reads full; for example a view position of 9800 with a duration of 10000 returns 10000.
        if (mCompletedState == STATE_PLAYBACK_COMPLETED) {
            return getDuration();
        } else {
            return pos;
        }
    }

    protected int getDuration() {
        return mVideoView.getDuration();
    }

    protected int getBufferPercentage() {
        return mVideoView.getBufferPercentage();
    }

    public void stop() {
        mVideoView.pause();
        mVideoView.stopPlayback();
    }

    @Override
    protected boolean isPlaying() {
        // True only while the view plays and no completion state is set; in STATE_COMPLETED_SEEK
        // it is false even if the view reports playing.
        return mVideoView.isPlaying() && mCompletedState == STATE_IDLE;
    }

    public boolean isCompleted() {
        // Both completed states count, and a view that reports playing never counts as completed.
        return !mVideoView.isPlaying() && mCompletedState != STATE_IDLE;
    }

    @Override
    protected void setProgress() {
        final int position = getCurrentPosition();
        final int duration = getDuration();
        final int bufferPercentage = getBufferPercentage();
        // Position comes from getCurrentPosition, so a video in STATE_PLAYBACK_COMPLETED is drawn
        // at its end.
        mMediaController.setProgress(position, duration, bufferPercentage);
    }

    @Override
    protected void updatePausePlay() {
        mMediaController.setPlayState(isPlaying());
    }

    @Override
    protected View getMediaController() {
        return mMediaController;
    }

    @Override
    protected void showMediaController() {
        super.showMediaController();
        // The listener receives VISIBLE here and INVISIBLE on hide, the same values the controller
        // view ends with.
        if (mControllerVisibilityChangeListener != null) {
            mControllerVisibilityChangeListener.onControllerVisibilityChange(VISIBLE);
        }
    }

    @Override
    protected void hideMediaController() {
        super.hideMediaController();
        if (mControllerVisibilityChangeListener != null) {
            mControllerVisibilityChangeListener.onControllerVisibilityChange(INVISIBLE);
        }
    }

    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        this.mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        this.mOnCompletionListener = listener;
    }

    public void setOnInfoListener(final MediaPlayer.OnInfoListener listener) {
        this.mOnInfoListener = listener;
    }

    public void setOnErrorListener(final DuVideoView.OnErrorListener listener) {
        this.mOnErrorListener = listener;
    }

    /**
     * These setters delegate to the controller, which exists only after onFinishInflate.
     */
    public void setOnBackClickListener(final OnClickListener listener) {
        mMediaController.setOnBackClickListener(listener);
    }

    public void setOnCutClickListener(final OnClickListener listener) {
        mMediaController.setOnCutClickListener(listener);
    }

    public void setOnShareClickListener(final OnClickListener listener) {
        mMediaController.setOnShareClickListener(listener);
    }

    public void setOnDeleteClickListener(final OnClickListener listener) {
        mMediaController.setOnDeleteClickListener(listener);
    }

    public void setOnPauseClickListener(final OnClickListener listener) {
        mMediaController.setOnPauseClickListener(listener);
    }

}
