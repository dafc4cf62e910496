/*
 * Provides the shared show/hide and progress-refresh logic for a video player container whose
 * controls view is supplied by a subclass through getMediaController. One Handler runs two timed
 * jobs: FADE_OUT hides the controller, and SHOW_PROGRESS calls setProgress and keeps rescheduling
 * itself while playback runs and the user is not dragging. show arms both jobs, and hide starts a
 * 300 ms alpha fade. A single animator field guards both directions, so an animation in flight is
 * never interrupted. Subclasses keep mCompletedState, mDragging and mShowing current.
 */
package com.zensavan.videoandsetting.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zensavan.floatingwindow.FloatingWindowUtils;
import com.zensavan.util.DisplayUtils;

public abstract class BaseMediaPlayer extends FrameLayout {
    private static final String TAG = "BaseMediaPlayer";

    protected static final int DEFAULT_TIME_OUT = 3000;
    protected static final int TIME_UPDATE_PLAY_TIME = 50;

    protected final static int FADE_OUT = 1;
    protected final static int SHOW_PROGRESS = 2;

    protected final static int STATE_IDLE = 0x02;

    /**
     * Completion state shared with subclasses: STATE_IDLE during normal play,
     * STATE_PLAYBACK_COMPLETED once the end is reached, and STATE_COMPLETED_SEEK after a seek made
     * from the completed state.
     */
    protected int mCompletedState = STATE_IDLE;
    protected final static int STATE_PLAYBACK_COMPLETED = 0x03;
    protected final static int STATE_COMPLETED_SEEK = 0x04;


    /**
     * Set when a show animation starts and cleared when a hide animation starts, not when the
     * alpha or visibility actually changes.
     */
    protected boolean mShowing;
    private boolean mAutoHideEnabled = true;
    protected boolean mDragging;
    protected ObjectAnimator mControllerAnimator;

    protected OnControllerVisibilityChangeListener mControllerVisibilityChangeListener;

    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case FADE_OUT: {
                    hide();
                    break;
                }
                // Self-repeating refresh: each pass updates the progress bar and, while playing
                // and not dragged, posts the next pass getUpdatePlayTime() ms later (50 ms by
                // default), so the loop ends by itself on pause, completion or drag start.
                case SHOW_PROGRESS: {
                    setProgress();
                    if (!mDragging && isPlaying()) {
                        mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, getUpdatePlayTime());
                    }
                    break;
                }
                default:
            }
            return false;
        }
    });

    public BaseMediaPlayer(final Context context) {
        this(context, null);
    }

    public BaseMediaPlayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMediaPlayer(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaPlayerLayoutParams() {
        if (DisplayUtils.isViewValid(getMediaController())) {
            // Posted so the screen position is read after layout; a controller whose top edge is
            // at screen y 0 gets a top margin equal to the status bar height, otherwise its top
            // margin is set to 0.
            getMediaController().post(() -> {
                LayoutParams params = (LayoutParams) getMediaController().getLayoutParams();
                if (params != null) {
                    int top = 0;
                    Point location = FloatingWindowUtils.getScreenLocation(getMediaController());
                    if (location.y == 0) {
                        top = DisplayUtils.getStatusBarHeight(getMediaController());
                    }
                    params.setMargins(0, top, 0, 0);
                    getMediaController().setLayoutParams(params);
                }
            });

        }
    }

    protected abstract View getMediaController();


    /**
     * Uses 3000 ms only while really playing and in neither completed state; otherwise 0, which
     * leaves the controller up until hide is called.
     */
    public void show() {
        show(mCompletedState != STATE_PLAYBACK_COMPLETED && mCompletedState != STATE_COMPLETED_SEEK
                && isPlaying() ? DEFAULT_TIME_OUT : 0);
    }

    public void show(int timeout) {
        if (!mShowing) {
            showMediaController();
        }
        updatePausePlay();

        // A pending refresh is replaced by a single one 50 ms out, so repeated show calls never
        // stack refresh loops.
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 50);

        // Removing the old FADE_OUT restarts the countdown on each call; a timeout of 0 or
        // disabled auto-hide leaves no fade scheduled.
        mHandler.removeMessages(FADE_OUT);
        if (mAutoHideEnabled && timeout != 0) {
            final Message msg = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    protected abstract boolean isPlaying();

    protected abstract void setProgress();

    protected abstract void updatePausePlay();

    public void enableAutoHide(boolean enable) {
        mAutoHideEnabled = enable;
    }

    public void hide() {
        if (mShowing) {
            hideMediaController();
        }
    }

    protected void showMediaController() {
        // While either fade is running, this returns without change, so a request that arrives
        // mid-animation is dropped and mShowing keeps its value.
        if (mControllerAnimator != null && mControllerAnimator.isRunning()) {
            return;
        }
        if (getMediaController() == null) {
            return;
        }

        mShowing = true;
        getMediaController().setVisibility(VISIBLE);

        mControllerAnimator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 1);
        mControllerAnimator.setDuration(300);
        mControllerAnimator.start();
    }

    protected void hideMediaController() {
        if (mControllerAnimator != null && mControllerAnimator.isRunning()) {
            return;
        }
        // The flag flips at once, while the view stays visible until the fade ends.
        mShowing = false;

        mControllerAnimator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 0);
        mControllerAnimator.setDuration(300);
        mControllerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // 动画结束时改成 invisible，而非 gone
                getMediaController().setVisibility(INVISIBLE);
            }
        });
        mControllerAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        recycleAnimator();
        if (mHandler != null) {
            // Drops pending FADE_OUT and SHOW_PROGRESS messages so neither runs after the view is
            // detached.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private void recycleAnimator() {
        if (mControllerAnimator != null) {
            // Listeners are removed before end() so the end callback does not change visibility
            // while the view is being detached; end() jumps the alpha to its final value.
            mControllerAnimator.removeAllListeners();
            mControllerAnimator.end();
            mControllerAnimator.cancel();
            mControllerAnimator = null;
        }
    }

    protected int getUpdatePlayTime() {
        return TIME_UPDATE_PLAY_TIME;
    }

    /**
     * Only stored here; subclasses decide when to call it.
     */
    public void setOnControllerVisibilityChangeListener(
            final OnControllerVisibilityChangeListener listener) {
        this.mControllerVisibilityChangeListener = listener;
    }

    public interface OnControllerVisibilityChangeListener {
        void onControllerVisibilityChange(final int visibility);
    }
}
