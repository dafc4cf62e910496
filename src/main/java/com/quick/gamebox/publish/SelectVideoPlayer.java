/*
 * Wraps a DuVideoView inflated from its own layout, sizes it to the file's aspect ratio, and keeps
 * a SelecctVideoController's button and seek bar in step with playback. The host must call
 * setVideoControl before initialize, because inflateView hooks up the seek bar only when a
 * controller is present. Internal listeners on the video view handle prepare, info, completion and
 * error first, then pass each event on to any callback the host has set. Completion is tracked in
 * the inherited mCompletedState (2 playing, 3 completed, 4 dragged after completion). play,
 * seekTo, getCurrentPosition and isPlaying all read or change that value.
 */
package com.quick.gamebox.publish;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.ConstraintHelper;
import com.quick.gamebox.utils.Logger;
import com.zensavan.profile.model.ShareVideoInfo;
import com.zensavan.util.Size;
import com.zensavan.util.FileUtils;
import com.zensavan.videoandsetting.player.BaseMediaPlayer;
import com.zensavan.videoandsetting.player.DuVideoView;
import com.pelvalix.recorder.media.util.CodecUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class SelectVideoPlayer extends BaseMediaPlayer {
    private String TAG = "SelectVideoPlayer";
    private ConstraintLayout controlLayout;
    private DuVideoView videoView;
    private SelecctVideoController videoControl;
    /**
     * Kept for fitVideoToView and getVideoMetaData, which both read the file at this path.
     */
    private String videoPath;
    private Uri videoUri;
    /**
     * Optional host callbacks, each invoked only after the internal listener has done its own
     * work; a null callback is skipped.
     */
    private MediaPlayer.OnPreparedListener preparedCallback;
    private MediaPlayer.OnCompletionListener completionCallback;
    private DuVideoView.OnErrorListener errorCallback;
    private MediaPlayer.OnInfoListener infoCallback;

    public SelectVideoPlayer(Context context) {
        super(context);
    }

    public SelectVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after setVideoControl and before any path is set, since videoView is created here.
     */
    public void initialize(Context context) {
        inflateView(context);
    }

    public void setVideoPath(String path) {
        // An empty path is ignored and the current video stays loaded.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoPath = path;
        // The view is hidden while its ratio constraint changes and shown again once the new
        // source is set.
        videoView.setVisibility(View.GONE);
        fitVideoToView();
        videoView.setVideoPath(path);
        videoView.setVisibility(View.VISIBLE);
    }

    public void fitVideoToView() {
        if (!TextUtils.isEmpty(videoPath)) {
            long startTime = System.currentTimeMillis();

            // Reads the pixel size from the file itself before any decoding starts.
            Size size = FileUtils.getVideoSize(videoPath);
            int width = size.getWidth();
            int height = size.getHeight();
            ConstraintHelper.ConstraintEditor editor = new ConstraintHelper(controlLayout).edit();
            // Portrait clips take the w-prefixed ratio, while landscape and square ones take the h
            // prefix: 1080x1920 gives "w,1080:1920" and 1920x1080 gives "h,1920:1080".
            if (height > width) {
                editor.setRatio(R.id.select_video_view, "w,"+width+":"+height);
            } else {
                editor.setRatio(R.id.select_video_view, "h,"+width+":"+height);
            }
            editor.apply();

            Logger.logDebug(TAG, "fitVideoWithAndheight runtime == " + (System.currentTimeMillis() - startTime) + "  and width = " + width + " and height is == " + height);
        }
    }

    /**
     * Unlike setVideoPath, this does not refit the aspect ratio or record a path.
     */
    public void setVideoURI(Uri uri) {
        if (uri == null) {
            return;
        }
        videoUri = uri;
        videoView.setVideoURI(uri);
    }

    private void inflateView(Context context) {
        // The layout is inflated directly into this view as its parent.
        View view = LayoutInflater.from(context).inflate(R.layout.video_player_view,
                this);
        controlLayout = view.findViewById(R.id.constrainlayout);
        videoView = view.findViewById(R.id.select_video_view);
        videoView.setOnPreparedListener(internalPreparedListener);
        videoView.setOnCompletionListener(internalCompletionListener);
        videoView.setOnInfoListener(internalInfoListener);
        videoView.setOnErrorListener(internalErrorListener);

        if (videoControl != null) {
            videoControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the value goes straight to seekTo as milliseconds,
                    // which holds because onPrepared sets the bar's max to the duration.
                    if (fromUser) {
                        // 这是拖动进度条时回调的progress值
                        seekTo(progress);
                        setProgress();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    // mCompletedState: 2 播放中, 3 播放完成, 4 播放完成后拖动
    protected void play() {
        // Resumes in place unless playback has completed (3), in which case it restarts at 0.
        // After a drag following completion (4), playback starts from the dragged position.
        if (mCompletedState == 3) {
            seekTo(0);
        }
        videoView.start();

        show(3000);
        // Marks playing; isPlaying requires this value in addition to the view's own state.
        mCompletedState = 2;
    }

    /**
     * Pausing leaves mCompletedState untouched, so a paused clip resumes in place.
     */
    protected void pause() {
        videoView.pause();

        show(0);
    }

    public void seekTo(int progress) {
        videoView.seekTo(progress);

        // A seek after completion moves the state to 4, so the next play starts from the dragged
        // point instead of rewinding to 0.
        if (mCompletedState == 3) {
            mCompletedState = 4;
        }
    }

    protected int getCurrentPosition() {
        int currentPosition = videoView.getCurrentPosition();
        // While completed, reports the full duration so the bar stays at its end: for a 30000 ms
        // clip this returns 30000 whatever the view reports.
        return mCompletedState == 3 ? getDuration() : currentPosition;
    }

    protected int getDuration() {
        return videoView.getDuration();
    }

    @Override
    protected View getMediaController() {
        return videoControl;
    }

    public void setVideoControl(SelecctVideoController videoControl) {
        this.videoControl = videoControl;
    }

    @Override
    protected void updatePausePlay() {
        // Assumes setVideoControl has already supplied a controller.
        videoControl.setPlayState(isPlaying());
    }

    @Override
    protected void setProgress() {
        // Passes position, length and buffered percentage to the controller in one call so all
        // three stay consistent.
        int duration = getDuration() ;
        int current = getCurrentPosition();
        int percentage = getBufferPercentage();
        videoControl.setProgress(current, duration, percentage);
    }

    protected int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    protected boolean isPlaying() {
        // A finished clip (state 3) reads as not playing even if the view still says it is.
        return videoView.isPlaying()&&this.mCompletedState == 2;
    }

    private Map<String, String> getVideoMetaData() {
        // Starts from the codec metadata, then adds fields from ShareVideoInfo when the file
        // provides it; an IOException leaves only the codec entries.
        Map<String, String> meta = CodecUtil.readMetaData(videoPath);
        try {
            ShareVideoInfo info = ShareVideoInfo.loadFromFile(new File(videoPath));
            if (info != null) {
                String oriBrokenFileName = info.getFileName();
                if (!TextUtils.isEmpty(oriBrokenFileName)) {
                    meta.put("oriBrokenFileName", oriBrokenFileName);
                }
                com.pelvalix.recorder.media.util.Size frameSize = info.getFrameSize();
                if (frameSize != null) meta.put("firstRepairSize", frameSize.toString());
                com.pelvalix.recorder.media.util.Size lastSize = info.getLastSize();
                if (lastSize != null) meta.put("lastRepairSize", lastSize.toString());
                meta.put("firstRepairFrameRate", "" + info.getFrameRate());
                // A recommend value of 0 or less maps to "advanced"; any positive value maps to
                // "basic".
                meta.put("recordMode", info.getRecommend() <= 0 ? "advanced" : "basic");
                meta.put("vEncoderBR", "" + info.getVideoBitrate());
                meta.put("vEncoderFR", "" + info.getVideoFrameRate());
                meta.put("vEncoderName", info.getVideoEncoder());
            }
        } catch (IOException e) {
        }
        return meta;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedCallback = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionCallback = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        infoCallback = l;
    }

    public void setOnErrorListener(DuVideoView.OnErrorListener l) {
        errorCallback = l;
    }

    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.logDebug(TAG, "onPrepared");
            if (videoControl != null) {
                // Sets the seek bar maximum to the duration in milliseconds, so bar progress and
                // seek positions share one scale.
                videoControl.setMax(mp.getDuration());
            }
            show();
            if (preparedCallback != null) {
                preparedCallback.onPrepared(mp);
            }
        }
    };

    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.logDebug(TAG, "onInfo: what=" + what + " extra=" + extra);
            show();
            if (infoCallback != null) {
                infoCallback.onInfo(mp, what, extra);
            }
            return false;
        }
    };


    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.logDebug(TAG, "onCompletion");
            // The state is set before the host callback runs, so a host calling updatePausePlay
            // already sees isPlaying as false.
            mCompletedState = 3;
            if (completionCallback != null) {
                completionCallback.onCompletion(mp);
            }
        }
    };

    private DuVideoView.OnErrorListener internalErrorListener = new DuVideoView.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra, String msg) {
            Logger.logDebug(TAG, "onError");
            // Returns true whatever the host callback returns, so the host's result has no effect
            // on the view.
            hide();
            if (errorCallback != null) {
                errorCallback.onError(mp, what, extra, msg);
            }
            return true;
        }
    };
}
