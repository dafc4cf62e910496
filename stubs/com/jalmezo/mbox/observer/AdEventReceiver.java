package com.jalmezo.mbox.observer;

/**
 * Stand-in for the virtual-app runtime's receiver of ad events inside a boxed app.
 */
public interface AdEventReceiver {
    void onEvent(String spaceId, String eventCode, String subPkg);
}
