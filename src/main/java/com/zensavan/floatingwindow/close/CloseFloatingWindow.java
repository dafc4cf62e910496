/*
 * Full-width, non-touchable window along the bottom third of the screen that holds a close circle
 * for a dragged floating window. attach slides the circle into place and hideToBottom slides it
 * away. While a window is attached, onWindowMoved compares that window's layout rect with the
 * circle. Deep overlap locks dragging, snaps the window onto the circle's centre and vibrates;
 * leaving the circle unlocks it. The circle also drifts with a small parallax offset. runWhenShown
 * runs an action once the snap has finished, or hides the circle and runs a fallback. State shared
 * across calls is dragWindow, intersecting, animationDone and pendingAction.
 */
package com.zensavan.floatingwindow.close;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.zensavan.R;
import com.zensavan.floatingwindow.BaseFloatingWindow;
import com.zensavan.floatingwindow.DragFloatingWindow;
import com.zensavan.floatingwindow.FloatingWindowUtils;
import com.zensavan.theme.ThemeResourceManager;

public class CloseFloatingWindow extends BaseFloatingWindow {
    private View closeCircle;
    private ValueAnimator animator;
    private DragFloatingWindow dragWindow;
    private int offsetX;
    private int offsetY;
    private ThemeResourceManager styler;
    private Runnable pendingAction;
    private boolean animationDone;
    private boolean intersecting = false;

    public CloseFloatingWindow(Context context) {
        super(context);
        styler = ThemeResourceManager.getInstance();

        // -1 is MATCH_PARENT, so the window spans the full screen width.
        setWidth(-1);
        setHeight(FloatingWindowUtils.getScreenHeight(context) / 3);

        layoutParams.gravity = Gravity.BOTTOM;
        // Touches pass through this window to whatever lies beneath it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        setContentView(createCloseView());
    }

    private View createCloseView() {
        FrameLayout mCloseView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_float_window_close_view, null);
        closeCircle = mCloseView.findViewById(R.id.durec_close_circle);
        styler.applyAttribute(context, closeCircle, "background", R.drawable.durec_float_close_selector);
        return mCloseView;
    }

    private IntersectState checkIntersection(WindowManager.LayoutParams viewParams) {
        // A hidden circle, or one disabled during the attach slide, never counts as overlapping.
        if(closeCircle.isShown() && closeCircle.isEnabled()) {
            Rect windowFrame = new Rect(
                    viewParams.x,
                    viewParams.y,
                    viewParams.x + viewParams.width,
                    viewParams.y + viewParams.height
            );
            int[] locationOnScreen = new int[2];
            closeCircle.getLocationOnScreen(locationOnScreen);
            int inset = context.getResources().getDimensionPixelSize(R.dimen.durec_float_window_close_space);
            int circleWidth = closeCircle.getWidth();
            int circleHeight = closeCircle.getHeight();
            // 关闭按钮的触摸范围
            Rect closeIconFrame = new Rect(
                    locationOnScreen[0],
                    locationOnScreen[1],
                    locationOnScreen[0] + circleWidth,
                    locationOnScreen[1] + circleHeight
            );
            // 关闭图标的范围
            Rect closeBtnFrame = new Rect(
                    locationOnScreen[0] + inset,
                    locationOnScreen[1] + inset,
                    locationOnScreen[0] + circleWidth - inset,
                    locationOnScreen[1] + circleHeight - inset
            );
            // Rect.intersect shrinks the rect in place and returns false without changing it when
            // there is no overlap. Outer rect is the circle bounds, inner rect is the circle inset
            // by inset per side. With a 100 px circle and inset = 20 the inner rect is 60×60. Touching
            // only the outer rect gives INTERSECT, reaching the inner one gives INTERSECT_ENOUGH.
            if(!closeIconFrame.intersect(windowFrame)) {
                return IntersectState.NO_INTERSECT;
            }
            if(!closeBtnFrame.intersect(windowFrame)) {
                return IntersectState.INTERSECT;
            }
            return IntersectState.INTERSECT_ENOUGH;
        }
        return IntersectState.NO_INTERSECT;
    }

    /**
     * Ordered from deepest overlap to none.
     */
    public enum IntersectState {
        INTERSECT_ENOUGH,
        INTERSECT,
        NO_INTERSECT
    }

    public void show() {
        // show is routed to hide, so a plain show adds the window with its content invisible, and
        // only attach makes the content visible.
        hide();
    }

    public void hide() {
        // The height is recomputed from the current screen height on each call.
        setHeight(FloatingWindowUtils.getScreenHeight(context) / 3);
        showWindow();
        contentView.setVisibility(View.INVISIBLE);
    }

    public void showWindow() {
        super.show();
    }

    public void hideIfDetached() {
        // Only a circle that is not yet attached is added to the screen, and it is made fully
        // transparent.
        if(!closeCircle.isAttachedToWindow()) {
            showWindow();
            closeCircle.setAlpha(0);
        }
    }


    public void attach(DragFloatingWindow view) {
        dragWindow = view;

        showWindow();
        contentView.setVisibility(View.VISIBLE);

        // Example: with window height 600, circle height 100 and offsetY 0, the circle's
        // translation becomes -500; setOffset uses the same formula so parallax adds on top.
        int y = -getHeight() + closeCircle.getHeight() + offsetY;
        int x = offsetX;

        // Disabled for the 200 ms slide so checkIntersection cannot snap onto a moving circle.
        closeCircle.setEnabled(false);
        closeCircle.animate()
                .alpha(1.0f).translationY(y).translationX(x).setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        closeCircle.setEnabled(true);
                    }
                }).start();
    }

    private void moveTo(Point parallax) {
        setOffset(parallax.x, parallax.y);
    }

    private void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        closeCircle.setTranslationX(offsetX);
        closeCircle.setTranslationY(-getHeight() + closeCircle.getHeight() + offsetY);
    }

    public void hideToBottom() {
        closeCircle.animate().alpha(0f).translationY(closeCircle.getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Releasing the window also ends onWindowMoved tracking and routes runWhenShown to
                // its fallback.
                if(dragWindow != null) dragWindow.setMoveEnabled(true);
                dragWindow = null;
                contentView.setVisibility(View.INVISIBLE);
                // Resets the lock flag so the next attach starts unlocked.
                intersecting = false;
            }
        }).setDuration(200).start();
    }

    public Point getLocation() {
        return FloatingWindowUtils.getViewCenter(closeCircle);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void onWindowMoved(WindowManager.LayoutParams params) {
        if(dragWindow == null) return;

        IntersectState intersectState = checkIntersection(params);
        boolean intersect = (intersectState == IntersectState.INTERSECT_ENOUGH);
        boolean unintersect = (intersectState == IntersectState.NO_INTERSECT);

        // This is hysteresis: locking needs INTERSECT_ENOUGH and unlocking needs NO_INTERSECT, so
        // in the INTERSECT band the state stays as it is.
        if(intersecting && unintersect) {
            dragWindow.setMoveEnabled(true);
            // Stops a snap still in flight so it does not keep moving the released window.
            if (animator != null)
                animator.cancel();
            intersecting = !intersecting;
        } else if(!intersecting && intersect) {
            dragWindow.setMoveEnabled(false);
            animateToCenter();
            FloatingWindowUtils.vibrate(context);
            intersecting = !intersecting;
        }
        // Parallax follows only moves made by an actual drag.
        if(!dragWindow.isDragging()) return;
        Point parallax = computeParallax(params);
        moveTo(parallax);
    }

    public void runWhenShown(Runnable pending, Runnable fallback) {
        // With nothing attached, only the fallback runs.
        if(dragWindow == null) {
            if(fallback != null) fallback.run();
            return;
        }
        if(isIntersecting()) {
            // The action runs now if the snap has ended, otherwise it is stored and run at the end
            // of the snap animation.
            if(animationDone) {
                pending.run();
            } else {
                pendingAction = pending;
            }
        } else {
            hideToBottom();
            if(fallback != null) fallback.run();
        }
    }

    // 按窗口相对屏幕中心的偏移计算关闭按钮的视差位移
    private Point computeParallax(WindowManager.LayoutParams params) {
        final float fac = 0.04f;
        // Example: screen width 1080 and params.x 140 give (140 - 540) * 0.04 = -16; the int cast
        // truncates toward zero.
        int px = (int) ((params.x - FloatingWindowUtils.getScreenWidth(context) / 2f) * fac);
        int py = (int) ((params.y - FloatingWindowUtils.getScreenHeight(context) / 2f) * fac);
        return new Point(px, py);
    }

    private void animateToCenter() {
        Point center = getLocation();
        int dcx = center.x;
        int dcy = center.y;

        // The target is a top-left corner that puts the window's centre on the circle's centre,
        // e.g. centre (540, 1700) and a 100×100 window give (490, 1650).
        int dx = dcx - dragWindow.getWidth() / 2;
        int dy = dcy - dragWindow.getHeight() / 2;

        int sx = dragWindow.getX();
        int sy = dragWindow.getY();

        animateTo(new Point(sx, sy), new Point(dx, dy));
    }

    private void animateTo(Point start, Point end) {
        animator = ValueAnimator.ofObject(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object s, Object e) {
                return interpolate(fraction, (Point) s, (Point) e);
            }
            public Point interpolate(float fraction, Point s, Point e) {
                // Linear blend; the overshoot interpolator pushes the fraction past 1, so the
                // window passes the circle centre and settles back.
                int x = (int) (s.x + (e.x - s.x) * fraction);
                int y = (int) (s.y + (e.y - s.y) * fraction);
                return new Point(x, y);
            }
        }, start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point location = (Point) animation.getAnimatedValue();
                // hideToBottom may clear dragWindow mid-animation, so updates after that are
                // dropped.
                if(dragWindow != null) {
                    dragWindow.setPosition(location.x, location.y);
                    dragWindow.refresh();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(pendingAction != null) {
                    pendingAction.run();
                    // Cleared after running so a later snap does not run it again.
                    pendingAction = null;
                }
                animationDone = true;
            }
        });
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(100);
        animator.start();
        animationDone = false;
    }

    public boolean isIntersecting() {
        return intersecting;
    }
}
