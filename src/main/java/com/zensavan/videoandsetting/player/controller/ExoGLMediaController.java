/*
 * A controller bar that builds itself: the constructor inflates a fixed layout into the view and
 * binds the play button, seek bar and both time labels, so the base setters work right after
 * construction. Times are always shown with tenths of a second, and setPlayState swaps the
 * play/pause image.
 */
package com.zensavan.videoandsetting.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.R;

public class ExoGLMediaController extends BaseMediaController {

    private TextView mTotalTime;
    private SeekBar mProgress;
    private TextView mPlayTime;
    private ImageView mPauseButton;

    public ExoGLMediaController(Context context) {
        this(context, null);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Passing this as the root attaches the inflated children to the controller itself, which
     * findViewById then searches.
     */
    private void initView() {
        View.inflate(mContext, R.layout.durec_exo_gl_controller, this);
        mPauseButton = (ImageView) findViewById(R.id.exo_gl_controller_play_btn);
        mProgress = (SeekBar) findViewById(R.id.exo_gl_controller_progress);
        mPlayTime = (TextView) findViewById(R.id.exo_gl_controller_cur_time);
        mTotalTime = (TextView) findViewById(R.id.exo_gl_controller_total_time);
    }

    /**
     * Relies on initView having found the play button, because this method does not check it for
     * null.
     */
    public void setPlayState(boolean isPlaying) {
        mPauseButton.setImageResource(isPlaying ? R.drawable.durec_video_edit_controller_pause_selector : R.drawable.durec_video_edit_controller_play_selector);
    }

    /**
     * With true, a time under an hour reads like "01:05.4".
     */
    @Override
    protected boolean isNeed100Ms() {
        return true;
    }

    @Override
    protected ImageView getPauseButton() {
        return mPauseButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return mTotalTime;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return mPlayTime;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return mProgress;
    }

}
