package com.zensavan.floatingwindow.menu;

/**
 * Open/close progress of a FloatingActionMenu.
 */
public interface MenuStateListener {
    void onMenuOpening();

    void onMenuOpened();

    void onMenuClosing();

    void onMenuClosed();
}
