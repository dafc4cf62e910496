/*
 * A two-state switch drawn as a track and a sliding thumb, both inflated into this frame. A click
 * on the frame or the thumb goes through onClick, where an Interceptor may stop it, and then the
 * private setChecked flips mIsChecked. onLayout measures the checked thumb offset, and both the
 * animated and the instant move read it. Before the first layout that offset is 0, so the thumb is
 * not moved, and onLayout applies a stored checked state afterwards.
 */
package com.zensavan.videoandsetting.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zensavan.R;

public class LpSwitchButton extends FrameLayout implements View.OnClickListener{

    private static final String TAG = "DuRecSwitchButton";
    /**
     * Holds the logical state. It is updated even when the thumb could not be moved yet.
     */
    private boolean mIsChecked;
    private View mSwitchThumb;
    private View mSwitchTrack;
    private static final int ANIMATE_DURATION = 250;

    private ObjectAnimator mPositionAnimator;
    private OnCheckedChangeListener mListener;
    private Interceptor mInterceptor;
    /**
     * The thumb's translationX when checked: frame width minus thumb width, e.g. 120 - 48 = 72 px.
     * It stays 0 until the first layout.
     */
    private float mCheckedPosition;

    public LpSwitchButton(Context context) {
        this(context, null);
    }

    public LpSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LpSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // No parent is passed to inflate, so the layout params on the XML root are not applied
        // from this frame.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.durec_switch_btn_layout, null);
        mSwitchTrack = view.findViewById(R.id.durec_switch_track);
        mSwitchThumb = view.findViewById(R.id.durec_switch_thumb);
        // The thumb and the frame share one handler, so a tap on either one toggles the switch
        // once.
        mSwitchThumb.setOnClickListener(this);
        setOnClickListener(this);
        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed on every layout, so the checked offset stays right after a size change.
        mCheckedPosition = getWidth() - mSwitchThumb.getWidth();
        // Applies a checked state that was set before the width was known, when the move helpers
        // returned early. An unchecked state needs no move because translation 0 is the default.
        if (mCheckedPosition != 0 && mIsChecked) {
            mSwitchThumb.setTranslationX(mCheckedPosition);
            setSwitchResource(mIsChecked);
        }
    }

    public interface Interceptor {

        /**
         * Return true to swallow the click. checked is the state before the toggle.
         */
        boolean intercept(boolean checked);
    }

    public interface OnCheckedChangeListener {
        void onChecked(LpSwitchButton button, boolean isChecked);
    }

    public void setClickInterceptor(Interceptor interceptor) {
        this.mInterceptor = interceptor;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The interceptor runs before the enabled check, so it is asked even when the switch is
        // disabled.
        if (mInterceptor != null && mInterceptor.intercept(mIsChecked)) {
            return;
        }
        if (isEnabled()) {
            setChecked(!mIsChecked, true);
        }
    }

    /**
     * The method is used to change checked status.
     *
     * @param isChecked       {@code true} to check, {@code false} to uncheck.
     * @param useAnimation    {@code true} to use animate when changing status, {@code false} otherwise.
     */
    private void setChecked(boolean isChecked, boolean useAnimation) {
        // Setting the current state again does nothing: no animation and no listener call.
        if (mIsChecked != isChecked) {
            // A slide that is still running is cancelled, so two animators never drive
            // translationX at once on quick taps.
            if (mPositionAnimator != null && mPositionAnimator.isStarted()) {
                mPositionAnimator.cancel();
            }
            if (useAnimation) {
                animateThumbToCheckedState(isChecked);
                // 回调
                if (mListener != null) {
                    // mIsChecked still holds the old value here, so !mIsChecked equals the new
                    // state. Only this animated path, which clicks use, notifies the listener.
                    mListener.onChecked(this, !mIsChecked);
                }
            } else {
                // The instant path, used by the public setter, jumps the thumb and swaps the
                // backgrounds without calling the listener.
                setThumbToCheckedState(isChecked);
                setSwitchResource(isChecked);
            }
            // Assigned last, because the listener call above reads the old value.
            mIsChecked = isChecked;
        }
    }

    /**
     * Programmatic change: no animation and no OnCheckedChangeListener callback.
     */
    public void setChecked(boolean isChecked) {
        setChecked(isChecked, false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The thumb is a separate clickable child, so it gets the same enabled state.
        mSwitchThumb.setEnabled(enabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        mSwitchThumb.setClickable(clickable);
    }

    public boolean getCheckStatus() {
        return mIsChecked;
    }

    private void animateThumbToCheckedState(final boolean newCheckedState) {
        // Before the first layout the end position is unknown. The caller still records the state,
        // and onLayout places a checked thumb later.
        if (mCheckedPosition == 0) {
            return;
        }
        final float targetPosition = newCheckedState ? mCheckedPosition : 0;
        // Starts from the thumb's current translationX, so a slide cancelled half-way goes on from
        // where it stopped.
        mPositionAnimator = ObjectAnimator.ofFloat(mSwitchThumb, View.TRANSLATION_X, targetPosition);
        mPositionAnimator.setDuration(ANIMATE_DURATION);
        mPositionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                // The backgrounds switch to the new state when the slide begins, not when it ends.
                setSwitchResource(newCheckedState);
            }
        });
        mPositionAnimator.start();
    }

    private void setThumbToCheckedState(boolean checked) {
        if (mCheckedPosition == 0) {
            return;
        }
        final float targetPosition = checked ? mCheckedPosition : 0;
        mSwitchThumb.setTranslationX(targetPosition);
    }

    private void setSwitchResource(boolean isChecked) {
        mSwitchTrack.setBackgroundResource(isChecked ? R.drawable.durec_switch_btn_track_checked : R.drawable.durec_switch_btn_track_normal);
        mSwitchThumb.setBackgroundResource(isChecked ? R.drawable.durec_switch_btn_thumb_checked : R.drawable.durec_switch_btn_thumb_normal);
    }
}
