/*
 * Draws a two-state switch from a track view and a thumb view inflated into this frame. A click on
 * the frame or the thumb flips the state, unless a ClickInterceptor vetoes it or the view is
 * disabled. A user flip slides the thumb over 250 ms and notifies the OnCheckedChangeListener,
 * while setChecked jumps to the new position without notifying. The thumb's travel distance is
 * known only after onLayout, so a checked state set before the first layout is applied there.
 */
package com.zensavan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zensavan.R;

public class DuSwitchButton extends FrameLayout implements View.OnClickListener {
    private View trackView;
    private View thumbView;
    private ObjectAnimator thumbAnimator;
    private boolean checked;
    /**
     * Horizontal distance the thumb moves between off and on; it is 0 until the first layout.
     */
    private float thumbTravel;
    private OnCheckedChangeListener checkedChangeListener;
    private ClickInterceptor clickInterceptor;

    public DuSwitchButton(Context context) {
        this(context, null);
    }

    public DuSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews();
    }

    private void initViews() {
        // The inflated layout becomes a child of this frame, and both the thumb and this frame
        // send clicks to onClick.
        View container = LayoutInflater.from(this.getContext()).inflate(R.layout.durec_switch_btn_layout, null);
        this.trackView = container.findViewById(R.id.durec_switch_track);
        this.thumbView = container.findViewById(R.id.durec_switch_thumb);
        this.thumbView.setOnClickListener(this);
        this.setOnClickListener(this);
        this.addView(container);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // For example, a 60 px wide switch with a 24 px thumb gives 36 px of travel.
        this.thumbTravel = (float) (this.getWidth() - this.thumbView.getWidth());
        // A setChecked(true) made before layout could not move the thumb, so the checked position
        // and drawables are applied here. The unchecked position is translation 0.
        if (this.thumbTravel != 0.0F && this.checked) {
            this.thumbView.setTranslationX(this.thumbTravel);
            this.setSwitchResource(this.checked);
        }

    }

    public void setClickInterceptor(ClickInterceptor interceptor) {
        this.clickInterceptor = interceptor;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public void onClick(View v) {
        // The interceptor sees the state before the flip, and returning true stops the toggle. It
        // is asked even when the view is disabled.
        if (this.clickInterceptor == null || !this.clickInterceptor.intercept(this.checked)) {
            if (this.isEnabled()) {
                this.setCheckedInternal(!this.checked, true);
            }

        }
    }

    private void setCheckedInternal(boolean checked, boolean notify) {
        // Setting the current state again does nothing and notifies no one.
        if (this.checked != checked) {
            // A running animation is cancelled first so that two animators never drive the thumb
            // at once.
            if (this.thumbAnimator != null && this.thumbAnimator.isStarted()) {
                this.thumbAnimator.cancel();
            }

            if (notify) {
                this.animateThumb(checked);
                if (this.checkedChangeListener != null) {
                    // The field is not updated yet, so !this.checked equals the new value the
                    // listener receives.
                    this.checkedChangeListener.onChecked(this, !this.checked);
                }
            } else {
                this.setThumbToCheckedState(checked);
                this.setSwitchResource(checked);
            }

            this.checked = checked;
        }

    }

    public void setChecked(boolean check) {
        this.setCheckedInternal(check, false);
    }

    /**
     * Mirrored onto the thumb because the thumb has its own click listener.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.thumbView.setEnabled(enabled);
    }

    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        this.thumbView.setClickable(clickable);
    }

    public boolean getCheckStatus() {
        return this.checked;
    }

    private void animateThumb(boolean showThumb) {
        if (this.thumbTravel != 0.0F) {
            float moveEnd = showThumb ? this.thumbTravel : 0.0F;
            // With a single value, the animator starts from the thumb's current translation, so a
            // flip cancelled midway continues from where the thumb stopped.
            this.thumbAnimator = ObjectAnimator.ofFloat(this.thumbView, View.TRANSLATION_X, new float[]{moveEnd});
            this.thumbAnimator.setDuration(250L);
            this.thumbAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The drawables change when the slide begins, not when it ends.
                    DuSwitchButton.this.setSwitchResource(showThumb);
                }
            });
            this.thumbAnimator.start();
        }
    }

    private void setThumbToCheckedState(boolean checked) {
        if (this.thumbTravel != 0.0F) {
            float targetX = checked ? this.thumbTravel : 0.0F;
            this.thumbView.setTranslationX(targetX);
        }
    }

    private void setSwitchResource(boolean checked) {
        this.trackView.setBackgroundResource(checked ? R.drawable.durec_switch_btn_track_checked : R.drawable.durec_switch_btn_track_normal);
        this.thumbView.setBackgroundResource(checked ? R.drawable.durec_switch_btn_thumb_checked : R.drawable.durec_switch_btn_thumb_normal);
    }

    public interface ClickInterceptor {
        boolean intercept(boolean checked);
    }

    public interface OnCheckedChangeListener {
        void onChecked(DuSwitchButton button, boolean checked);
    }
}
