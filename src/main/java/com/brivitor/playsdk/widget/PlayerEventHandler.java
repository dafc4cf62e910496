package com.brivitor.playsdk.widget;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Local input to forward to the cloud device.
 */
public interface PlayerEventHandler {
    void setOnKeyDown(int keyCode, KeyEvent event);

    void setOnKeyUp(int keyCode, KeyEvent event);

    void setOnTouchEvent(MotionEvent event);
}
