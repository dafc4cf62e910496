/*
 * Hosts an IntroOutroTemplateContainer and plays it as a timed clip. Show, hide, alpha and info
 * calls pass straight to the container. A Handler ticking every 50 ms adds the time since the
 * previous tick to mCurPosition until it reaches mDuration, then reports completion. Because
 * position accumulates per tick, seekTo takes effect at once even during playback. setDuration
 * must precede start, as a duration of 0 completes on the first tick.
 */
package com.zensavan.videoandsetting.videos.merge.player.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.IntroOutroTemplateContainer;

public class IntroOutroPlayer extends FrameLayout {

    private IntroOutroTemplateContainer mIntroOutroTemplateContainer;
    private OnCompletionListener mOnCompletionListener;
    private boolean mIsPlaying = false;
    private static final int MESSAGE_START = 0;
    private static final int MESSAGE_PROGRESS = 1;
    /**
     * Playback position in ms, advanced by each tick and set directly by seekTo.
     */
    private long mCurPosition;
    /**
     * Wall-clock time of the previous tick, used to measure each step.
     */
    private long mLastTime;
    private long mDuration;

    public IntroOutroPlayer(Context context) {
        this(context, null);
    }

    public IntroOutroPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mIntroOutroTemplateContainer = new IntroOutroTemplateContainer(context);
        mIntroOutroTemplateContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(mIntroOutroTemplateContainer);
    }

    public void setIntroOutroMode(IntroOutroTemplateContainer.DisplayMode mode) {
        mIntroOutroTemplateContainer.setDisplayMode(mode);
    }

    public void setIntroInfo(IntroOutroInfo introInfo) {
        mIntroOutroTemplateContainer.setIntroInfo(introInfo);
    }

    public void setOutroInfo(IntroOutroInfo outroInfo) {
        mIntroOutroTemplateContainer.setOutroInfo(outroInfo);
    }

    public void showIntro() {
        mIntroOutroTemplateContainer.showIntro();
    }

    public void hideIntro() {
        mIntroOutroTemplateContainer.hideIntro();
    }

    public void showOutro() {
        mIntroOutroTemplateContainer.showOutro();
    }

    public void hideOutro() {
        mIntroOutroTemplateContainer.hideOutro();
    }

    public void setIntroAlpha(float alpha) {
        mIntroOutroTemplateContainer.setIntroAlpha(alpha);
    }

    public void setOutroAlpha(float alpha) {
        mIntroOutroTemplateContainer.setOutroAlpha(alpha);
    }

    public void start() {
        start(0);
    }

    public void start(long seekProgress) {
        seekTo((int) seekProgress);
        mIsPlaying = true;
        // The reference time is taken after the seek, so the first tick adds only the time since
        // start.
        mLastTime = System.currentTimeMillis();
        mHandler.sendEmptyMessage(MESSAGE_START);
    }

    /**
     * Position is kept. Resume with start(getCurrentPosition()), since start() with no argument
     * seeks to 0.
     */
    public void pause() {
        mIsPlaying = false;
        mHandler.removeMessages(MESSAGE_START);
        mHandler.removeMessages(MESSAGE_PROGRESS);
    }

    /**
     * Unlike ImageViewPlayer.stop, this keeps the duration and the completion listener.
     */
    public void stop() {
        mIsPlaying = false;
        mHandler.removeMessages(MESSAGE_START);
        mHandler.removeMessages(MESSAGE_PROGRESS);
        mCurPosition = 0;
    }

    public IntroOutroTemplateContainer getIntroOutroTemplateContainer() {
        return mIntroOutroTemplateContainer;
    }

    public void seekTo(int progress) {
        mCurPosition = progress;
    }

    public void setDuration(long droidVideoDuration) {
        this.mDuration = droidVideoDuration;
    }

    public int getCurrentPosition() {
        return (int) Math.min(mCurPosition, mDuration);
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    /**
     * Created during construction on the constructing thread's looper; both message codes run the
     * same step.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            long currentTime = System.currentTimeMillis();
            // Example: at 1000 ms with ticks at T and T+60, position becomes 1060; late ticks
            // still count their full gap.
            mCurPosition += currentTime - mLastTime;
            mLastTime = currentTime;
            if(mCurPosition < mDuration) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_PROGRESS, 50);
            } else {
                // Position may end past the duration; getCurrentPosition clamps it.
                mIsPlaying = false;
                if (null != mOnCompletionListener) {
                    mOnCompletionListener.onCompletion(mIntroOutroTemplateContainer);
                }
            }
        }
    };

    public interface OnCompletionListener {
        void onCompletion(IntroOutroTemplateContainer container);
    }

}
