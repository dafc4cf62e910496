/*
 * Places a set of item views on an arc around a centre point and shows them in a full-screen
 * overlay window added through WindowManager. open() attaches the container and recomputes
 * positions. It then either places the items directly or starts them at the centre and hands them
 * to a ScaleRotateMenuAnimator. The animator's opened and closed callbacks clear opening and run
 * finishClose(), which hides the items, removes the window and notifies the listener. State lives
 * in the open, opening, closing and attached flags. Items come from FloatingActionMenuBuilder,
 * which starts them hidden, and can later be hidden or re-inserted by index.
 */
package com.zensavan.floatingwindow.menu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zensavan.floatingwindow.menu.animation.BaseMenuAnimator;
import com.zensavan.floatingwindow.menu.animation.ScaleRotateMenuAnimator;
import com.zensavan.util.permission.AppPermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * A radial menu of item views that fans out from a centre point over the screen, in an overlay
 * window of its own. A tap outside the items closes it.
 */
public class FloatingActionMenu {
    private final Context context;
    private final WindowManager windowManager;
    /**
     * Order matters: index 0 sits at startAngle and the last item at endAngle.
     */
    private final List<MenuItemConfig> items = new ArrayList<>();
    private final BaseMenuAnimator animator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MenuStateListener stateListener;
    private MenuBehavior behavior;
    private FrameLayout container;
    /**
     * Set to true only after addView succeeds, and back to false in detach().
     */
    private boolean attached;
    /**
     * Angles are in degrees. Because screen y grows downward, 90 places an item straight below the
     * centre.
     */
    private int startAngle;
    private int endAngle;
    private int radius;
    private final Point center = new Point();
    private boolean open;
    private boolean opening;
    private boolean closing;

    private FloatingActionMenu(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.animator = new ScaleRotateMenuAnimator();
        // An internal listener updates the menu's own flags before forwarding. The opening and
        // closing events stay empty because open() and close() already report them.
        this.animator.setListener(new MenuStateListener() {
            @Override
            public void onMenuOpening() {
            }

            @Override
            public void onMenuOpened() {
                opening = false;
                // When the fan-out ends, the items are pinned to their computed places.
                layoutItems(false);
                if (stateListener != null) {
                    stateListener.onMenuOpened();
                }
            }

            @Override
            public void onMenuClosing() {
            }

            @Override
            public void onMenuClosed() {
                finishClose();
            }
        });
    }

    public void setStartAngle(int angle) {
        startAngle = angle;
    }

    public void setEndAngle(int angle) {
        endAngle = angle;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getItemCount() {
        return items.size();
    }

    /** The anchor's top-left corner; the menu centre is the anchor's centre. */
    public void setCenter(int left, int top) {
        // Without a behavior, the given point itself becomes the centre.
        Point p = behavior != null ? behavior.getCenter(left, top) : new Point(left, top);
        center.set(p.x, p.y);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isOpening() {
        return opening;
    }

    public boolean isMenuAnimating() {
        return opening || closing;
    }

    public void hideItem(MenuItemConfig item) {
        // The view leaves the arc but stays in the container; the remaining items are re-spread.
        items.remove(item);
        item.view.setVisibility(View.GONE);
        relayout();
    }

    public void showItem(int index, MenuItemConfig item) {
        if (!items.contains(item)) {
            // The index is clamped, so with 3 items an index of 5 appends at position 3. An item
            // already present keeps its place.
            items.add(Math.min(index, items.size()), item);
        }
        relayout();
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** Recomputes the item positions around the current centre; shown items move there. */
    public void relayout() {
        if (behavior != null) {
            // With a behavior, every relayout takes the centre from it, overriding setCenter().
            Point p = behavior.getCenter();
            center.set(p.x, p.y);
        }
        computePositions();
        // During an animation, positions are only computed; the opened callback applies them
        // later.
        if (open && !opening && !closing) {
            layoutItems(false);
        }
    }

    /** Opens the menu; with open false nothing happens. */
    public void open(boolean open, boolean animated) {
        if (!open || this.open) {
            return;
        }
        // attach() must come first: it gives the views the FrameLayout parameters that
        // layoutItems() needs.
        attach();
        relayout();
        this.open = true;
        if (stateListener != null) {
            stateListener.onMenuOpening();
        }
        for (MenuItemConfig item : items) {
            item.view.setVisibility(View.VISIBLE);
        }
        if (animated) {
            opening = true;
            // Items start at the centre so the animator can fan them out to their places.
            layoutItems(true);
            animator.show(center, items);
        } else {
            layoutItems(false);
            if (stateListener != null) {
                stateListener.onMenuOpened();
            }
        }
    }

    /** Closes the menu, with the item animation when animated. */
    public void close(boolean animated) {
        // A second close during closing is ignored, but a close during opening goes ahead and
        // clears opening.
        if (!open || closing) {
            return;
        }
        open = false;
        opening = false;
        if (stateListener != null) {
            stateListener.onMenuClosing();
        }
        // With no window attached there is nothing to animate, so the close finishes at once.
        if (animated && attached) {
            closing = true;
            animator.hide(center, items, true);
        } else {
            finishClose();
        }
    }

    public void dismiss(boolean immediately, boolean notify) {
        // Passing immediately as true skips the close animation.
        close(!immediately);
    }

    /** Removes the menu's overlay window. */
    public void detach() {
        if (attached) {
            attached = false;
            try {
                // attached is already false, so a failed removal is only logged and is not
                // retried.
                windowManager.removeViewImmediate(container);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishClose() {
        closing = false;
        for (MenuItemConfig item : items) {
            item.view.setVisibility(View.GONE);
        }
        detach();
        if (stateListener != null) {
            stateListener.onMenuClosed();
        }
    }

    private void attach() {
        // The container is created once and reused across opens. A tap on its background, outside
        // the items, closes the menu with animation.
        if (container == null) {
            container = new FrameLayout(context);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(true);
                }
            });
            for (MenuItemConfig item : items) {
                addToContainer(item);
            }
        }
        // Re-adds any item whose view has no parent, such as an item added by showItem() after the
        // container was built.
        for (MenuItemConfig item : items) {
            if (item.view.getParent() == null) {
                addToContainer(item);
            }
        }
        if (!attached) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.type = AppPermissionChecker.getInstance().getOverlayType(context);
            // FLAG_NOT_FOCUSABLE keeps key input away from the overlay, and FLAG_LAYOUT_IN_SCREEN
            // lets the item margins line up with screen coordinates.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.LEFT | Gravity.TOP;
            try {
                windowManager.addView(container, params);
                attached = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void addToContainer(MenuItemConfig item) {
        container.addView(item.view, new FrameLayout.LayoutParams(item.width, item.height));
    }

    private void computePositions() {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            // For example, 3 items from 180 to 270 degrees get 180, 225 and 270. A single item
            // gets startAngle, and no items means no work.
            float angle = count == 1 ? startAngle
                    : startAngle + (endAngle - startAngle) * i / (float) (count - 1);
            double rad = Math.toRadians(angle);
            MenuItemConfig item = items.get(i);
            // For example, with a centre of (500, 800), a radius of 200, an angle of 180 and a
            // width of 100, x is 500 − 200 − 50 = 250.
            item.x = (int) (center.x + radius * Math.cos(rad)) - item.width / 2;
            item.y = (int) (center.y + radius * Math.sin(rad)) - item.height / 2;
        }
    }

    /** Puts each item at the centre (before the fan-out animation) or at its place in the fan. */
    private void layoutItems(boolean atCenter) {
        for (MenuItemConfig item : items) {
            ViewGroup.LayoutParams lp = item.view.getLayoutParams();
            // Items whose view has no FrameLayout parameters yet, meaning it is not in the
            // container, are skipped.
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.leftMargin = atCenter ? center.x - item.width / 2 : item.x;
                flp.topMargin = atCenter ? center.y - item.height / 2 : item.y;
                item.view.setLayoutParams(flp);
            }
        }
    }

    /** One view of the menu, its size and its place (top-left, screen coordinates). */
    public static class MenuItemConfig {
        public View view;
        public int width;
        public int height;
        public int x;
        public int y;

        public MenuItemConfig(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
        }
    }

    public static class FloatingActionMenuBuilder {
        private final FloatingActionMenu menu;

        public FloatingActionMenuBuilder(Context context) {
            menu = new FloatingActionMenu(context);
        }

        public FloatingActionMenuBuilder addMainItem(MenuItemConfig item) {
            // Each main item is inserted at index 0, so it takes startAngle and pushes earlier
            // items one step along the arc.
            menu.items.add(0, item);
            return this;
        }

        public FloatingActionMenuBuilder addItem(View view, int width, int height) {
            menu.items.add(new MenuItemConfig(view, width, height));
            return this;
        }

        public FloatingActionMenuBuilder setStartAngle(int angle) {
            menu.startAngle = angle;
            return this;
        }

        public FloatingActionMenuBuilder setEndAngle(int angle) {
            menu.endAngle = angle;
            return this;
        }

        public FloatingActionMenuBuilder setStateListener(MenuStateListener listener) {
            menu.stateListener = listener;
            return this;
        }

        public FloatingActionMenuBuilder setBehavior(MenuBehavior behavior) {
            menu.behavior = behavior;
            return this;
        }

        public FloatingActionMenu build() {
            for (MenuItemConfig item : menu.items) {
                // Items start hidden; open() makes them visible.
                item.view.setVisibility(View.GONE);
            }
            return menu;
        }
    }
}
