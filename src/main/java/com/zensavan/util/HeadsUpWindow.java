/*
 * Shows a full-width floating notification that closes itself after a delay and responds to taps
 * and swipes on its content. setContentView installs a touch listener that classifies each gesture
 * as a tap, a horizontal drag or an upward swipe. Drags move and fade the content through
 * animateSettle, whose end listener either dismisses the window or rearms the timer. show
 * registers the window with NotificationRegistry under windowId and dismiss cancels that entry, so
 * windowId must be set before show.
 */
package com.zensavan.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zensavan.R;
import com.zensavan.floatingwindow.BaseFloatingWindow;
import com.zensavan.notification.view.NotificationRegistry;

public abstract class HeadsUpWindow extends BaseFloatingWindow {

    protected int windowId;
    private float rawX = 0, rawY = 0; // 当前坐标;
    private float downX = 0, downY = 0; // 按下坐标;
    /**
     * Set on the first MOVE that passes 20 pixels and reset to NONE on release, so a touch
     * sequence is classified once.
     */
    private SwipeDirection swipeState = SwipeDirection.NONE;
    private int dragOffset;
    private VelocityTracker velocityTracker;
    private int activePointerId;
    private float dismissDistance;
    public int screenWidth;
    private View contentView2;
    private int autoDismissDelay;
    private int maxFlingVelocity;

    private Runnable autoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            rawX = event.getRawX();
            rawY = event.getRawY();

            // Every event feeds the tracker. It is obtained lazily here and released after a tap,
            // an upward swipe or a fade-out, so the next touch gets a fresh one.
            trackVelocity(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelAutoDismiss();
                    downX = event.getRawX();
                    downY = event.getRawY();
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:

                    switch (swipeState) {
                        case NONE://判断是否要出发滑动
                            // Horizontal movement wins when both axes pass 20 pixels. Only upward
                            // vertical movement counts, so a downward move leaves the state at
                            // NONE.
                            if (Math.abs(rawX - downX) > 20) {
                                swipeState = SwipeDirection.HORIZONTAL;
                            } else if ((downY - rawY) > 20) {
                                swipeState = SwipeDirection.VERTICAL;
                            }
                            break;
                        case HORIZONTAL:
                            dragTo((int) (rawX - downX));
                            break;
                        case VERTICAL:
                            // An upward swipe dismisses the window on the next MOVE that is still
                            // more than 20 pixels above the down point.
                            if ((downY - rawY) > 20) {
                                // 向上滑动则关闭窗口
                                resetGesture();
                            }
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:

                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity(activePointerId);
                    int newDragOffset;

                    // No drag started, so the touch counts as a tap: it is delivered to the
                    // content view's click handler and the window is dismissed.
                    if (swipeState == SwipeDirection.NONE) {
                        contentView2.performClick();
                        // user is not dragging.
                        resetGesture();
                        return false;
                    }

                    // Adds the fling speed in the direction of the current offset, with 0 treated
                    // as leftward. For example, on a 1080-pixel screen, offset 300 and speed 900
                    // give 1200, which is beyond dismissDistance, so the content slides out to the
                    // right.
                    newDragOffset = dragOffset > 0 ? dragOffset + Math.abs(velocityX) : dragOffset - Math.abs(velocityX);

                    if (newDragOffset <= -dismissDistance) {//向左滑出
                        // Alpha continues from the fade already shown, 1 - |offset| /
                        // dismissDistance; for example, offset 300 of 1080 gives about 0.72.
                        float targetAlpha = Math.max(0, 1 - Math.abs(dragOffset) / dismissDistance);
                        // Ending at alpha 0 makes the end listener dismiss the window, and the
                        // extra 10 pixels carry the content past the screen edge.
                        animateSettle(dragOffset, -(dismissDistance + 10), targetAlpha, 0);
                    } else if (newDragOffset <= dismissDistance) {//回到原位
                        float targetAlpha = Math.max(0, 1 - Math.abs(dragOffset) / dismissDistance);
                        animateSettle(dragOffset, 0, targetAlpha, 1);
                    } else {//向右滑出
                        float targetAlpha = Math.max(0, 1 - Math.abs(dragOffset) / dismissDistance);
                        animateSettle(dragOffset, dismissDistance + 10, targetAlpha, 0);
                    }
                    // 重置状态
                    dragOffset = 0;
                    swipeState = SwipeDirection.NONE;
                    break;
                default:
                    return false;
            }
            return true;
        }
    };
    private Handler handler = new Handler();

    public HeadsUpWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        autoDismissDelay = 5000;
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // With this value a drag fades to zero only at one full screen width, and a release
        // dismisses only when offset plus fling speed passes it.
        dismissDistance = (float) screenWidth;
    }

    @Override
    public void setContentView(View view) {
        contentView2 = view;
        contentView2.setOnTouchListener(touchListener);
        super.setContentView(contentView2);
    }

    public void show(int gravity) {
        // BOTTOM uses the bottom-sheet animation and places the window at a y equal to the screen
        // height. Every other gravity uses the heads-up animation at the default position.
        if (gravity != Gravity.BOTTOM) {
            layoutParams.windowAnimations = R.style.durec_heads_up_window_anim;
            show();
        } else {
            layoutParams.windowAnimations = R.style.durec_bottom_sheet_window_anim;
            setPosition(0, DeviceInfo.getScreenHeight(context));
            show();
        }
        // 5s后自动消失
        RecorderLog.logInfo("HeadsUpFloatingWindow", "Heads up window show:" + isShowing());
        // The timer is armed only by this overload; plain show() does not schedule it.
        scheduleAutoDismiss(autoDismissDelay);
    }

    @Override
    public void show() {
        super.show();
        registerWithManager();
    }

    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        RecorderLog.logInfo("HeadsUpFloatingWindow", "Heads up window dismiss:" + isShowing());
        // The cleanup below runs only when the window was showing before super.dismiss().
        if (wasShowing) {
            //重置透明度和位移
            resetContentPosition();
            handler.removeCallbacks(autoDismissRunnable);
            NotificationRegistry.getInstance().cancel(windowId);
        }
    }

    private void registerWithManager() {
        NotificationRegistry.Entry entry = new NotificationRegistry.Entry();
        entry.id = windowId;
        entry.view = HeadsUpWindow.this;
        NotificationRegistry.getInstance().register(entry);
    }

    private void resetContentPosition() {
        if (contentView != null) {
            contentView.setX(0);
            contentView.setY(0);
            contentView.setAlpha(1);
        }
    }

    private void scheduleAutoDismiss(int afterTimeMs) {
        handler.postDelayed(autoDismissRunnable, afterTimeMs);
    }

    private void cancelAutoDismiss() {
        handler.removeCallbacks(autoDismissRunnable);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Plays alpha and horizontal translation together. The end listener keys on endAlpha: 0
     * dismisses the window and releases the velocity tracker, 1 reschedules auto-dismiss, and any
     * other value does nothing.
     */
    private void animateSettle(float start, float end, float startAlpha, float endAlpha) {
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(contentView, View.ALPHA, startAlpha, endAlpha);
        final ObjectAnimator translate = ObjectAnimator.ofFloat(contentView, View.TRANSLATION_X, start, end);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha, translate);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endAlpha == 0) {
                    dismiss();
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                        // An IllegalStateException from recycle is ignored, and the field is
                        // nulled so the next touch obtains a new tracker.
                        try {
                            velocityTracker.recycle();
                        } catch (IllegalStateException e) {

                        }
                        velocityTracker = null;
                    }
                } else if (endAlpha == 1) {
                    scheduleAutoDismiss(autoDismissDelay);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    private void dragTo(int newOffset) {
        // Alpha follows distance, 1 - |offset| / dismissDistance floored at 0. Offset 540 of 1080
        // gives 0.5. A full screen width gives 0, so that step's end dismisses the window, and a
        // return to 0 gives 1, which rearms auto-dismiss.
        float startY = Math.max(0, 1 - Math.abs(dragOffset) / dismissDistance);
        float targetY = Math.max(0, 1 - Math.abs(newOffset) / dismissDistance);
        animateSettle(dragOffset, newOffset, startY, targetY);
        dragOffset = newOffset;
    }

    private void resetGesture() {
        dismiss();
        if (velocityTracker != null) {
            velocityTracker.clear();
            try {
                velocityTracker.recycle();
            } catch (IllegalStateException e) {

            }
            velocityTracker = null;
        }
    }

    enum SwipeDirection {
        VERTICAL,
        HORIZONTAL,
        NONE
    }

}
