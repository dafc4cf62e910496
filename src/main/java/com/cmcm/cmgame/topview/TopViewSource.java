package com.cmcm.cmgame.topview;

import android.view.MotionEvent;
import android.view.View;

/**
 * A view the host floats over the game page, and who hears the page's touches.
 */
public interface TopViewSource {
    View getView();

    TouchListener getTouchListener();

    interface TouchListener {
        void onTouch(MotionEvent event);
    }
}
