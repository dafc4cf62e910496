package com.quick.gamebox.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.quick.gamebox.cloudgame.streaming.R;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * Base player of the video rows: the standard GSY controls plus an extra-view layer
 * (mExtraView) shown with the controls, and hideControls to take them off screen a while after
 * a tap during playback.
 */
public class GameVideoPlayer extends GSYBaseVideoPlayer {

    /** How long tapped-in controls stay on screen while playing. */
    private static final long CONTROLS_TIMEOUT_MS = 3000;

    protected ViewGroup mExtraView;

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                hideControls();
            }
        }
    };

    public GameVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public GameVideoPlayer(Context context) {
        super(context);
    }

    public GameVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_game_video_player;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mExtraView = findViewById(R.id.layout_extra);
    }

    @Override
    protected void onClickUiToggle() {
        super.onClickUiToggle();
        removeCallbacks(hideControlsTask);
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            postDelayed(hideControlsTask, CONTROLS_TIMEOUT_MS);
        }
    }

    /** Takes the bottom bar and the start button off screen, leaving the thin progress bar. */
    protected void hideControls() {
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, GONE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }
}
