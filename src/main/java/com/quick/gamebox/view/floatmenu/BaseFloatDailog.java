/*
 * Builds, on the first show(), a full-size frame over the activity's content holding a horizontal
 * panel of the logo and, when open, the menu for the side the logo is on. Side and open state
 * drive layoutPanel, which rebuilds the panel: on the left the menu follows the logo, on the right
 * it comes first, so it always opens toward the middle. The shared drag listener moves the panel
 * vertically and on release picks the side, while subclass hooks handle sizing, shrinking, opening
 * and closing.
 */
package com.quick.gamebox.view.floatmenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A floating logo over the activity's content that can be dragged and snaps to the left or right
 * edge. A tap opens the menu view of that side next to the logo; openOrCloseMenu toggles it.
 * Subclasses supply the logo and the two menu views and get told of state changes.
 */
public abstract class BaseFloatDailog {
    /**
     * Size states passed to resetLogoViewSize: normal on show and on each toggle, shrink after a
     * drag ends.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_SHRINK = 1;

    private final Activity activity;
    /**
     * Panel size in pixels; zero or less means wrap content.
     */
    private final int width;
    private final int height;
    private FrameLayout root;
    private LinearLayout panel;
    private View logoView;
    private View leftView;
    private View rightView;
    private boolean onLeft = true;
    private boolean menuOpen;
    private boolean showing;

    public BaseFloatDailog(Activity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
    }

    protected abstract View getLeftView(LayoutInflater inflater, View.OnTouchListener listener);

    protected abstract View getRightView(LayoutInflater inflater, View.OnTouchListener listener);

    protected abstract View getLogoView(LayoutInflater inflater);

    protected abstract void resetLogoViewSize(int state, View logo);

    public abstract void shrinkLeftLogoView(View view);

    public abstract void shrinkRightLogoView(View view);

    public abstract void leftViewOpened(View view);

    public abstract void rightViewOpened(View view);

    public abstract void leftOrRightViewClosed(View view);

    protected abstract void dragingLogoViewOffset(View logo, boolean isLeft, boolean isRight, float offset);

    protected abstract void onDestoryed();

    public Context getContext() {
        return activity;
    }

    /** The window belongs to an activity (not the application), so it goes with it. */
    public boolean isApplictionDialog() {
        return true;
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void build() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The same listener is given to the menu builders, so subclasses can let their menus drag
        // the panel too; its fields hold the state of one gesture at a time.
        View.OnTouchListener dragListener = new DragListener();
        logoView = getLogoView(inflater);
        leftView = getLeftView(inflater, dragListener);
        rightView = getRightView(inflater, dragListener);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        root = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL);
        // The panel gets its layout params here, before layoutPanel runs, which needs them to set
        // the gravity.
        root.addView(panel, params);
        logoView.setOnTouchListener(dragListener);
        // The tap reaches this click listener only when the drag listener leaves the event
        // unconsumed, that is, when no drag happened.
        logoView.setOnClickListener(v -> openOrCloseMenu());
        layoutPanel();
    }

    private void layoutPanel() {
        // Every view is removed and re-added in order, so changing side or open state needs only
        // this call.
        panel.removeAllViews();
        if (onLeft) {
            panel.addView(logoView);
            if (menuOpen && leftView != null) {
                panel.addView(leftView);
            }
        } else {
            if (menuOpen && rightView != null) {
                panel.addView(rightView);
            }
            panel.addView(logoView);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (params != null) {
            params.gravity = (onLeft ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
            panel.setLayoutParams(params);
        }
    }

    public void show() {
        if (showing || activity.isFinishing()) {
            return;
        }
        if (root == null) {
            build();
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The frame spans the whole content but is not clickable, so touches outside the panel
        // pass to the views below.
        root.setClickable(false);
        showing = true;
        resetLogoViewSize(STATE_NORMAL, logoView);
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        showing = false;
        // Closing the menu here means the next show() starts with just the logo.
        menuOpen = false;
        layoutPanel();
    }

    /** Opens the menu of the side the logo is on, or closes an open one. */
    public void openOrCloseMenu() {
        // Nothing is built before the first show(), so a toggle then does nothing.
        if (root == null) {
            return;
        }
        menuOpen = !menuOpen;
        layoutPanel();
        resetLogoViewSize(STATE_NORMAL, logoView);
        if (menuOpen) {
            if (onLeft) {
                leftViewOpened(leftView);
            } else {
                rightViewOpened(rightView);
            }
        } else {
            leftOrRightViewClosed(onLeft ? leftView : rightView);
        }
    }

    public void onDestroy() {
        dismiss();
        onDestoryed();
    }

    /** Drags the logo vertically and to either side; on release it sticks to the nearer edge, half hidden. */
    private class DragListener implements View.OnTouchListener {
        private float downRawX;
        private float downRawY;
        private float startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startY = panel.getTranslationY();
                    dragging = false;
                    // Returning false lets the logo's own touch handling see the down, so the
                    // gesture can still become a click.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    // A 10-pixel move on either axis separates a drag from a tap; below that the
                    // gesture stays a possible click.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        dragging = true;
                        // Only the vertical move is applied to the panel; the horizontal offset is
                        // handed to the subclass.
                        panel.setTranslationY(startY + dy);
                        dragingLogoViewOffset(logoView, onLeft, !onLeft, dx);
                    }
                    // Once dragging, the moves are consumed so the logo's own handling does not
                    // get them.
                    return dragging;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        // The side is chosen by where the finger lifts relative to half the
                        // frame's width: on a 1080-wide frame, a release at x 700 moves the panel
                        // to the right.
                        boolean left = event.getRawX() < root.getWidth() / 2f;
                        if (left != onLeft) {
                            onLeft = left;
                            // Changing side closes the menu and re-lays the panel in the other
                            // order.
                            menuOpen = false;
                            layoutPanel();
                        }
                        if (onLeft) {
                            shrinkLeftLogoView(logoView);
                        } else {
                            shrinkRightLogoView(logoView);
                        }
                        resetLogoViewSize(STATE_SHRINK, logoView);
                        // Consuming the release stops the drag from also counting as a click.
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
    }
}
