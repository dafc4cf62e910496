/*
 * Shows a single video full screen from a path passed in the "video_path" intent extra. It reuses
 * SelectVideoPlayer with its controller, plays at once, and lets the play button toggle pause. The
 * close button finishes the screen.
 */
package com.quick.gamebox.publish;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.quick.gamebox.base.BaseActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.ToastUtils;
import com.quick.gamebox.utils.StatusBarUtils;
import com.zensavan.videoandsetting.player.DuVideoView;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView closeView;
    private SelectVideoPlayer videoPlayer;
    private SelecctVideoController videoController;
    private String videoPath;

    /**
     * The extra key must match the one read in onCreate.
     */
    public static void start(Context context, String videoPath) {
        Intent i = new Intent(context, VideoPreviewActivity.class);
        i.putExtra("video_path", videoPath);
        context.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarStyle(this, false, R.color.color_1a1a1a);
        initViews();
        videoPath = getIntent().getStringExtra("video_path");
        // With no path, only a toast is shown: the player stays idle and the screen stays open
        // until closed.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.showToast("视频出错，请稍后重试");
        } else {
            startPlayback();
        }
    }

    private void startPlayback() {
        // Progress updates are ignored; seeking is handled inside the player.
        videoController.setOnProgressListener(VideoPreviewActivity::onProgressChanged);
        videoController.setPlayBtnListener(this::togglePlayback);

        videoPlayer.enableAutoHide(false);
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Refreshes the play button after completion; by then the player already reports
                // isPlaying as false.
                videoPlayer.updatePausePlay();
            }
        });
        videoPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        videoPlayer.setOnErrorListener(new DuVideoView.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra, String msg) {
                return false;
            }
        });
        // The path must be set before play, since play starts whatever the view currently holds.
        videoPlayer.setVideoPath(videoPath);
        videoPlayer.play();
    }

    private void togglePlayback() {
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            } else {
                videoPlayer.play();
            }
        }
    }

    private void initViews() {
        closeView = findViewById(R.id.preview_close);
        closeView.setOnClickListener(this);
        videoPlayer = findViewById(R.id.preview_video);
        videoController = findViewById(R.id.preview_control);
        // The controller is attached before initialize so the player can hook up its seek bar.
        videoPlayer.setVideoControl(videoController);
        videoPlayer.initialize(this);
    }

    /**
     * Left empty on purpose: controller progress is not used on this screen.
     */
    private static void onProgressChanged(int progress, boolean fromUser) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.preview_close) {
            finish();
        }
    }
}
