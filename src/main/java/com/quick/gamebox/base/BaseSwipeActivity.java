/*
 * Swipe-back variant of the base activity: onCreate sets the subclass layout and the permissive
 * thread policy, and onDestroy releases the presenter if one is set. It has no push, logging or
 * background tracking.
 */
package com.quick.gamebox.base;

import android.os.Bundle;
import android.os.StrictMode;

import com.zh.swipebacklib.BaseSwipeBackActivity;

public abstract class BaseSwipeActivity<T extends WeakViewHolder<? extends BaseView>> extends BaseSwipeBackActivity {

    private T presenter;
    public static  String className;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = getClass().getCanonicalName();
        setContentView(getLayoutId());
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());


    }

    @Override
    protected void onDestroy() {
        if (null != presenter) {
            presenter.release();
        }
        super.onDestroy();
    }

    protected abstract int getLayoutId();
}
