package com.zensavan.floatingwindow.menu;

import android.graphics.Point;

import com.zensavan.floatingwindow.BaseFloatingWindow;

/**
 * Ties a FloatingActionMenu to the floating window it opens from: the menu fans out around the
 * window's centre.
 */
public class MenuBehavior {
    private final BaseFloatingWindow anchor;

    public MenuBehavior(BaseFloatingWindow anchor) {
        this.anchor = anchor;
    }

    /** Centre of the anchor window for the given top-left corner. */
    public Point getCenter(int left, int top) {
        return new Point(left + anchor.getWidth() / 2, top + anchor.getHeight() / 2);
    }

    public Point getCenter() {
        return getCenter(anchor.getX(), anchor.getY());
    }
}
