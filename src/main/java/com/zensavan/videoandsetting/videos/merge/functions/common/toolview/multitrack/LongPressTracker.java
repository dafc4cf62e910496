/*
 * Decides, from the MotionEvents a caller feeds to addMovement, whether a press has lasted at
 * least the interval (500 by default, in currentTimeMillis units) before the finger strays past
 * the system touch slop. The check runs only on move events, not on a timer, so a finger that
 * stays still and sends no moves is never reported. Once isMoved is set, no long press can be
 * flagged until an up or cancel resets it. Callers read the outcome through isLongPressAvailable
 * and isMoved.
 */
package com.zensavan.videoandsetting.videos.merge.functions.common.toolview.multitrack;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zensavan.floatingwindow.FloatingWindowUtils;

public class LongPressTracker {

    /**
     * 0 means no press is in progress. Move events are ignored while it is 0.
     */
    private long mDownTime = 0;

    private static final long DEFAULT_PRESS_INTERVAL = 500;

    private long mInterval = DEFAULT_PRESS_INTERVAL;

    private boolean isLongPress;

    private boolean isMoved;

    private int mLastMotionX;
    private int mLastMotionY;

    public void addMovement(Context context, MotionEvent event) {
        final int TOUCH_SLOP = ViewConfiguration.get(context).getScaledTouchSlop(); //最小的滑动距离
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Down and pointer down record the start point and time and clear any earlier long-press
        // result.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mDownTime = System.currentTimeMillis();
                isLongPress = false;
                break;
            
            case MotionEvent.ACTION_MOVE:
                if(isMoved) {
                    return;
                }

                if(isLongPress) {
                    return;
                }

                if(mDownTime == 0) {
                    return;
                }

                // Example: down at t = 1000 and a move at t = 1520 with the 500 interval gives 520
                // >= 500, so the press is flagged and vibrate is called once, since later moves
                // return early.
                if(System.currentTimeMillis() - mDownTime >= mInterval) {
                    isLongPress = true;
                    FloatingWindowUtils.vibrate(context);
                    return;
                }
                // Example: with a slop of 8, a move 10 px from the down point sets isMoved, and
                // that blocks any later long-press check in this sequence.
                if (Math.abs(mLastMotionX - x) > TOUCH_SLOP
                        || Math.abs(mLastMotionY - y) > TOUCH_SLOP) {
                    isMoved = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // isLongPress is left as it is here, so it stays readable after the finger lifts
                // until the next down.
                isMoved = false;
                mDownTime = 0;
                break;
            /*默认状态 */
            default:
                break;
        }
    }


    void setLongPressInterval(long interval) {
        mInterval = interval;
    }

    boolean isLongPressAvailable() {
        return isLongPress;
    }

    boolean isMoved() {
        return isMoved;
    }
}
