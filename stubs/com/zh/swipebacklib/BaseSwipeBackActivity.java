// Stand-in for com.zh.swipebacklib (not served): a swipe-back activity base; the swipe gesture is
// left out, back still finishes the activity.
package com.zh.swipebacklib;

import com.trello.rxlifecycle3.components.support.RxFragmentActivity;

public class BaseSwipeBackActivity extends RxFragmentActivity {
    private boolean swipeBackEnable = true;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    public boolean isSwipeBackEnable() {
        return swipeBackEnable;
    }
}
