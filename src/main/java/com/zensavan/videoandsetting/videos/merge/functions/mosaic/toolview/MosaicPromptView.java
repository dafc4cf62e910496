/*
 * Foreground hint bubble shown over the merge player while mosaics are edited, in a zoom variant
 * and a slide variant. Each variant is shown only while its stored config flag is on. A display
 * call clears that flag, fills in the texts and icons, and adds the view to the player's
 * foreground. hidePrompt removes the view again, either on touch or when the optional three-second
 * timer ends. isShow guards both directions, so repeated shows or hides do nothing.
 */
package com.zensavan.videoandsetting.videos.merge.functions.mosaic.toolview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.R;
import com.zensavan.videoandsetting.videos.merge.config.VideoEditConfig;
import com.zensavan.videoandsetting.videos.merge.player.ui.MergeMediaPlayer;

/**
 * @desc : 操作马赛克时，缩放提示view
 */
public class MosaicPromptView extends FrameLayout {
    /**
     * Time in milliseconds before an auto-disappearing prompt hides itself.
     */
    private static final int DEFAULT_PROMPT_DURATION = 3000;

    private TextView mPromptTv;
    private TextView mPromptTvTwo;
    private ImageView mPromptIconOne;
    private ImageView mPromptIconTwo;

    private boolean isAutoDisappear;
    private boolean isZooming;
    private boolean isShow;
    private ValueAnimator mAnimator;
    private MergeMediaPlayer mMediaPlayer;

    public MosaicPromptView(Context context) {
        this(context, null);
    }

    public MosaicPromptView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MosaicPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.durec_mosaic_prompt_view_layout, this);
        mPromptTv = findViewById(R.id.durec_mosaic_prompt_view_prompt_tv);
        mPromptTvTwo = findViewById(R.id.durec_mosaic_prompt_view_prompt_tv_two);
        mPromptIconOne = findViewById(R.id.durec_mosaic_prompt_view_prompt_iv_one);
        mPromptIconTwo = findViewById(R.id.durec_mosaic_prompt_view_prompt_iv_two);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cancelling fires the animator's listener, which may already hide the prompt. The direct
        // hidePrompt that follows then returns early on isShow, and it still covers prompts that
        // have no timer.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        hidePrompt();
        return super.onTouchEvent(event);
    }

    public void setAutoDisappear(boolean autoDisappear) {
        isAutoDisappear = autoDisappear;
    }

    public void displayZoomingPromptIfNecessary(MergeMediaPlayer mediaPlayer, boolean isAutoDisappear) {
        if (isShow || mediaPlayer == null || !VideoEditConfig.getInstance(getContext()).isShowMosaicZoomingPrompt()) {
            return; //如果显示了 或者未起用 都不弹出提示气泡
        }
        VideoEditConfig.getInstance(getContext()).setShowMosaicZoomingPrompt(false); //已经提示过了 存本地 所以在第一次以后就不提示了
        // Must run before initAnimator, which reads this flag to decide whether to start the
        // timer.
        setAutoDisappear(isAutoDisappear);
        initAnimator();
        mMediaPlayer = mediaPlayer;
        mPromptTv.setText(R.string.durec_merge_mosaic_zoom_bubble_text);
        mPromptTvTwo.setVisibility(GONE);
        mPromptIconOne.setImageResource(R.drawable.durec_mosaic_prompt_zoom_out_icon);
        mPromptIconTwo.setImageResource(R.drawable.durec_mosaic_prompt_zoom_in_icon);
        mMediaPlayer.addViewToForeground(this);
        // Records which variant is showing, so hidePrompt picks the matching hide path.
        isZooming = true;
        isShow = true;
    }

    public void displaySlidePromptIfNecessary(MergeMediaPlayer mediaPlayer, boolean isAutoDisappear) {
        if (isShow || mediaPlayer == null || !VideoEditConfig.getInstance(getContext()).isShowMosaicSlidePrompt()) {
            return; //如果显示了 或者未起用 都不弹出提示气泡
        }
        VideoEditConfig.getInstance(getContext()).setShowMosaicSlidePrompt(false); //已经提示过了 存本地 所以在第一次以后就不提示了
        setAutoDisappear(isAutoDisappear);
        initAnimator();
        mMediaPlayer = mediaPlayer;
        mPromptTv.setText(R.string.durec_merge_mosaic_slide_bubble_text);
        mPromptTvTwo.setText(R.string.durec_merge_mosaic_two_finger_move_guide);
        mPromptTvTwo.setVisibility(VISIBLE);
        mPromptIconOne.setImageResource(R.drawable.durec_mosaic_prompt_slide_icon);
        mPromptIconTwo.setImageResource(R.drawable.durec_mosaic_prompt_two_finglers_move);
        mMediaPlayer.addViewToForeground(this);
        isZooming = false;
        isShow = true;
    }

    private void initAnimator() {
        // A leftover animator is cancelled first; isShow is still false at this point, so the
        // hidePrompt in its listener has no effect.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (isAutoDisappear) {
            // The 0 to 1 value is never read; the animator only serves as a 3000 ms timer whose
            // end hides the prompt.
            mAnimator = ValueAnimator.ofInt(0, 1).setDuration(DEFAULT_PROMPT_DURATION);
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // The flag is read again when the callback runs, so switching auto disappear
                    // off after the prompt is shown keeps it up.
                    if (!isAutoDisappear) {
                        return;
                    }
                    hidePrompt();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!isAutoDisappear) {
                        return;
                    }
                    hidePrompt();
                }
            });
            mAnimator.start();
        }
    }

    public void hidePrompt() {
        if (!isShow) {
            return;
        }
        // Cleared before removal, so a second call, such as cancel followed by end from the
        // animator, stops at the guard.
        isShow = false;
        if (isZooming) {
            hideZoomingPrompt();
        } else {
            hideSlidePrompt();
        }
    }

    private void hideZoomingPrompt() {
        if (mMediaPlayer != null) {
            mMediaPlayer.removeViewFromForeground(this);
        }
        // Dropping the player reference lets the next display call supply a new one.
        mMediaPlayer = null;
    }

    private void hideSlidePrompt() {
        if (mMediaPlayer != null) {
            mMediaPlayer.removeViewFromForeground(this);
        }
        mMediaPlayer = null;
    }
}
