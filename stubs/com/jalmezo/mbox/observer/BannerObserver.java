package com.jalmezo.mbox.observer;

import android.view.View;

/**
 * Stand-in for the virtual-app runtime's banner slot inside a boxed app.
 */
public interface BannerObserver {
    void onBannerLoaded(View banner);
}
