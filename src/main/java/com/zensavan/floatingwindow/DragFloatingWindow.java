/*
 * Extends BaseFloatingWindow with touch dragging, edge snapping and animated moves, all done by
 * rewriting layoutParams.x/y and calling refresh(). setContentView wraps the content in a
 * DraggableWrapper, whose touch handling moves the window and reports start, move and release to
 * the drag callback when one is set. The default release either defers to the close target or
 * calls back into stickToEdge(), which picks the nearest edge and runs a 200 ms ValueAnimator on
 * one coordinate. The dragging flag is set and cleared only by the wrapper; menuOpen is only
 * stored here for callers.
 */
package com.zensavan.floatingwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zensavan.floatingwindow.close.CloseFloatingWindow;

/**
 * A floating window the user can drag. The content is wrapped in a DraggableWrapper that moves
 * the window with the finger and reports the drag to a DragCallbackAdapter, whose default
 * behaviour shows the close target while dragging, quits when dropped on it, and otherwise
 * sticks the window to the nearest screen edge.
 */
public abstract class DragFloatingWindow extends BaseFloatingWindow {
    /**
     * While null, drags still move the window but no close target appears and no snapping happens
     * on release.
     */
    private DragCallbackAdapter dragCallback;
    /**
     * When false, a drag still starts and reports moves and the release, but the window stays
     * where it is.
     */
    private boolean moveEnabled = true;
    private boolean dragging;
    private boolean menuOpen;

    public DragFloatingWindow(Context context) {
        super(context);
    }

    protected DraggableWrapper createDraggableWrapper(Context context) {
        return new DraggableWrapper(context);
    }

    @Override
    public void setContentView(View view) {
        // Each call builds a new wrapper around the given view.
        DraggableWrapper wrapper = createDraggableWrapper(context);
        wrapper.addView(view);
        super.setContentView(wrapper);
    }

    public void setDragCallback(DragCallbackAdapter callback) {
        this.dragCallback = callback;
        if (callback != null) {
            // init() gives the callback its context and window before any drag can reach it.
            callback.init(context, this);
        }
    }

    public void setMoveEnabled(boolean enabled) {
        moveEnabled = enabled;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setMenuOpen(boolean open) {
        menuOpen = open;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public int getDisplayWidth() {
        return FloatingWindowUtils.getScreenWidth(context);
    }

    /** The screen edge nearest to the window: 1 left, 2 right, 0 top, 3 bottom. */
    public int getDockPosition() {
        return FloatingWindowUtils.getNearestEdge(context, getX(), getY());
    }

    public int getEdgeSide() {
        return getDockPosition();
    }

    /** Rotation that turns edge decorations toward the screen: 0 on the left edge. */
    public float getEdgeRotation() {
        switch (getDockPosition()) {
            case 0:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
            default:
                return 0;
        }
    }

    public void updateLayout() {
        refresh();
    }

    /** Moves the window onto the nearest edge, with the edge-snap callbacks around the move. */
    public void stickToEdge() {
        // Copied into a final local so the end listener notifies the same callback that got
        // onEdgeSnapStart, even if setDragCallback replaces it mid-animation.
        final DragCallbackAdapter callback = dragCallback;
        if (callback != null) {
            callback.onEdgeSnapStart();
        }
        DragAnimationEndListener end = new DragAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                if (callback != null) {
                    callback.onEdgeSnapEnd();
                }
            }
        };
        // Only one axis moves. For example, on edge 2 with a screen width of 1080, a window width
        // of 150 and an edge margin of 20, x animates to 910. Any value other than 0, 1 or 2 snaps
        // to the bottom.
        int edge = getDockPosition();
        if (edge == 1) {
            animateToX(getEdgeMargin(), end);
        } else if (edge == 2) {
            animateToX(FloatingWindowUtils.getScreenWidth(context) - getWidth() - getEdgeMargin(), end);
        } else if (edge == 0) {
            animateToY(getEdgeMargin(), end);
        } else {
            animateToY(FloatingWindowUtils.getScreenHeight(context) - getHeight() - getEdgeMargin(), end);
        }
    }

    public void animateToX(int x, DragAnimationEndListener listener) {
        animateTo(true, x, listener);
    }

    public void animateToY(int y, DragAnimationEndListener listener) {
        animateTo(false, y, listener);
    }

    private void animateTo(final boolean horizontal, int target, final DragAnimationEndListener listener) {
        // Animates from the current coordinate, so a window at x 600 snapping left with a margin
        // of 20 slides from 600 to 20.
        ValueAnimator animator = ValueAnimator.ofInt(horizontal ? layoutParams.x : layoutParams.y, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (horizontal) {
                    layoutParams.x = value;
                } else {
                    layoutParams.y = value;
                }
                // refresh() runs on every frame, the same way the drag handler applies its
                // changes.
                refresh();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDismiss() {
        // Dismissal is routed to onHide(), which does nothing unless a subclass overrides it.
        onHide();
    }

    protected void onHide() {
    }

    public interface DragAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Moves the window with the finger once the touch has travelled past the touch slop; shorter
     * touches reach the content as clicks.
     */
    protected class DraggableWrapper extends FrameLayout {
        /**
         * The distance in pixels a finger must travel before a touch counts as a drag rather than
         * a tap.
         */
        private final int touchSlop;
        private float downX;
        private float downY;
        /**
         * The window position at ACTION_DOWN. Moves are applied as offsets from it rather than
         * step by step, so skipped move events add no drift.
         */
        private int startX;
        private int startY;

        public DraggableWrapper(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Once dragging, the wrapper takes the gesture away from its children, which then
            // receive ACTION_CANCEL.
            return handleTouch(ev) || dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            handleTouch(ev);
            // Returning true keeps the rest of the gesture coming to the wrapper even when no
            // child consumed ACTION_DOWN.
            return true;
        }

        private boolean handleTouch(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are screen-based, so they stay valid while the window moves
                    // under the finger.
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    // For example, with a touch slop of 8, a move of dx 6 and dy 6 gives a
                    // hypotenuse of about 8.49, which starts the drag.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        if (dragCallback != null) {
                            // Both onDragStart overloads are called, the one with the layout
                            // parameters first.
                            dragCallback.onDragStart(layoutParams);
                            dragCallback.onDragStart();
                        }
                    }
                    if (dragging) {
                        if (moveEnabled) {
                            // For example, with a start x of 100 and a finger moved 50 px right, x
                            // becomes 150.
                            layoutParams.x = startX + (int) dx;
                            layoutParams.y = startY + (int) dy;
                            refresh();
                        }
                        if (dragCallback != null) {
                            dragCallback.onDragMove(ev.getRawX(), ev.getRawY());
                        }
                    }
                    return dragging;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release after a drag is consumed. A release without one returns false so
                    // the content still gets its click.
                    if (dragging) {
                        dragging = false;
                        if (dragCallback != null) {
                            dragCallback.onDragRelease(layoutParams);
                        }
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
    }

    /**
     * Drag callbacks with the default drag-to-close behaviour; subclasses override the steps.
     */
    public static class DragCallbackAdapter {
        protected Context context;
        protected DragFloatingWindow window;
        /**
         * Created on the first drag start and reused for later drags.
         */
        private CloseFloatingWindow closeWindow;

        public void init(Context context, DragFloatingWindow window) {
            this.context = context;
            attach(window);
        }

        public void attach(DragFloatingWindow window) {
            this.window = window;
        }

        public void onDragStart(WindowManager.LayoutParams params) {
        }

        /** Shows the close target under the dragged window. */
        public void onDragStart() {
            // Only init() sets the context, so a callback that was only attached shows no close
            // target.
            if (context == null || window == null) {
                return;
            }
            if (closeWindow == null) {
                closeWindow = new CloseFloatingWindow(context);
            }
            closeWindow.attach(window);
        }

        public void onDragMove(float rawX, float rawY) {
            if (closeWindow != null && window != null) {
                // Hands the close target the window's current position after each move.
                closeWindow.onWindowMoved(window.getLayoutParams());
            }
        }

        /** Dropped on the close target: quit; elsewhere: stick to the edge and end the drag. */
        public void onDragRelease(final WindowManager.LayoutParams params) {
            // Snaps, then runs onDragEnd(params). That means onPositionSaveRequest fires right
            // after the snap starts, before its animation ends.
            Runnable settle = new Runnable() {
                @Override
                public void run() {
                    if (window != null) {
                        window.stickToEdge();
                    }
                    onDragEnd(params);
                }
            };
            if (closeWindow == null) {
                settle.run();
                return;
            }
            // The close window chooses between the two runnables; the first hides it toward the
            // bottom and asks to quit, and the second settles the window.
            closeWindow.runWhenShown(new Runnable() {
                @Override
                public void run() {
                    closeWindow.hideToBottom();
                    onQuitRequested();
                }
            }, settle);
        }

        public void onDragEnd(WindowManager.LayoutParams params) {
            // Calls the plain onDragEnd() hook first, then requests the position save.
            onDragEnd();
            onPositionSaveRequest();
        }

        public void onDragEnd() {
        }

        public void onEdgeSnapStart() {
        }

        public void onEdgeSnapEnd() {
        }

        public void onPositionSaveRequest() {
        }

        public void onQuitRequested() {
            // By default, quitting just calls onClose(), which is empty.
            onClose();
        }

        public void onClose() {
        }

        public void hideMenuOnDrag() {
        }
    }
}
