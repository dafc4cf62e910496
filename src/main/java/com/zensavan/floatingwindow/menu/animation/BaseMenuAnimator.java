/*
 * Defines the contract for menu item animators and turns animator start and end events into menu
 * state callbacks. Subclasses build animators in show and hide and attach a ShowListener or
 * HideListener, which read the shared stateListener and call resetViews when an animation ends, so
 * resetViews must be ready by the time any attached animation finishes.
 */
package com.zensavan.floatingwindow.menu.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;

import com.zensavan.floatingwindow.menu.FloatingActionMenu;
import com.zensavan.floatingwindow.menu.MenuStateListener;

import java.util.List;

public abstract class BaseMenuAnimator {
    protected abstract void resetViews();

    public abstract void show(Point center, List<FloatingActionMenu.MenuItemConfig> menuItemViews);

    public abstract void hide(Point center, List<FloatingActionMenu.MenuItemConfig> menuItemViews, boolean callListener);

    /**
     * May stay null; every callback below checks it before calling.
     */
    private MenuStateListener stateListener;

    public void setListener(MenuStateListener listener) {
        this.stateListener = listener;
    }

    protected class ShowListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            if (stateListener != null) {
                stateListener.onMenuOpening();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Runs before onMenuOpened so the listener sees views already at rest; an Animator
            // also reaches onAnimationEnd when it is cancelled.
            resetViews();
            if (stateListener != null) {
                stateListener.onMenuOpened();
            }
        }
    }

    protected class HideListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            if (stateListener != null) {
                stateListener.onMenuClosing();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            resetViews();
            if (stateListener != null) {
                stateListener.onMenuClosed();
            }
        }
    }
}
