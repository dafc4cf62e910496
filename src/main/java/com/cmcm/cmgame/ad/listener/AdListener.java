/*
 * Receives one ad's load, show, click and close, plus named events such as onLoadFailed.
 */
package com.cmcm.cmgame.ad.listener;

/** Events of one ad. */
public interface AdListener {
    void onAdLoaded();

    void onAdShow();

    void onAdClick();

    void onAdClose();

    void onEvent(String event, int code, String message);
}
