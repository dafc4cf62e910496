/*
 * A controller bar that does not inflate anything itself. It expects to be used in an XML layout
 * that holds the child ids it looks up, and binds them in onFinishInflate. Until then every getter
 * returns null, so the base setters skip their work, while the methods here that lack a null check
 * need the binding done. The back, cut, share, delete and info buttons are each shown only while a
 * click listener is set for them. Times are shown without tenths.
 */
package com.zensavan.videoandsetting.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.R;

public class MediaController extends BaseMediaController {

    private static final String TAG = "MediaController";

    private View mBackButton;
    private View mDeleteButton;
    private View mShareButton;
    private View mCutButton;
    private TextView mTotalTime;
    private TextView mPlayTime;
    private SeekBar mProgress;
    private ImageView mPauseButton;
    private View mInfoButton;

    public MediaController(Context context) {
        this(context, null);
    }

    public MediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs after the XML children have been added, which is the earliest point these lookups can
     * find them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBackButton = findViewById(R.id.media_controller_back);
        mCutButton = findViewById(R.id.media_controller_cut);
        mShareButton = findViewById(R.id.media_controller_share);
        mDeleteButton = findViewById(R.id.media_controller_delete);
        mPauseButton = (ImageView) findViewById(R.id.media_controller_pause);
        mProgress = (SeekBar) findViewById(R.id.media_controller_progress);
        mPlayTime = (TextView) findViewById(R.id.media_controller_cur_time);
        mTotalTime = (TextView) findViewById(R.id.media_controller_total_time);
        mInfoButton = findViewById(R.id.media_controller_info);
    }

    /**
     * Depends on onFinishInflate having found the pause button, because this method does not check
     * it for null.
     */
    public void setPlayState(boolean isPlaying) {
        mPauseButton.setImageResource(isPlaying ? R.drawable.durec_media_controller_pause_selector : R.drawable.durec_media_controller_play_selector);
    }

    @Override
    protected boolean isNeed100Ms() {
        return false;
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike the GONE used to hide the action
     * buttons.
     */
    public void setPlayBtnVisibility(boolean visible) {
        if (mPauseButton != null) {
            mPauseButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A null listener hides the button and clears its click handler, and any other listener shows
     * it.
     */
    public void setOnInfoClickListener(OnClickListener onInfoClickListener) {
        mInfoButton.setVisibility(onInfoClickListener == null ? GONE : VISIBLE);
        mInfoButton.setOnClickListener(onInfoClickListener);
    }

    /**
     * The back, cut, share and delete buttons follow the same rule as the info button, and like it
     * they need onFinishInflate to have run first.
     */
    public void setOnBackClickListener(OnClickListener l) {
        mBackButton.setVisibility(l == null ? GONE : VISIBLE);
        mBackButton.setOnClickListener(l);
    }

    public void setOnCutClickListener(OnClickListener l) {
        mCutButton.setVisibility(l == null ? GONE : VISIBLE);
        mCutButton.setOnClickListener(l);
    }

    public void setOnShareClickListener(OnClickListener l) {
        mShareButton.setVisibility(l == null ? GONE : VISIBLE);
        mShareButton.setOnClickListener(l);
    }

    public void setOnDeleteClickListener(OnClickListener l) {
        mDeleteButton.setVisibility(l == null ? GONE : VISIBLE);
        mDeleteButton.setOnClickListener(l);
    }

    /**
     * These overrides are public, which widens the protected getters so code outside the class can
     * reach the bound views.
     */
    @Override
    public ImageView getPauseButton() {
        return mPauseButton;
    }

    @Override
    public TextView getTotalTimeTextView() {
        return mTotalTime;
    }

    @Override
    public TextView getPlayTimeTextView() {
        return mPlayTime;
    }

    @Override
    public SeekBar getProgressSeekBar() {
        return mProgress;
    }
}
