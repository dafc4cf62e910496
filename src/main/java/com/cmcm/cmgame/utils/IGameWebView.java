/*
 * Contract the game screen uses to set up, load, script, pause, resume and destroy its WebView;
 * isX5 tells which engine backs it.
 */
package com.cmcm.cmgame.utils;

import android.view.View;

import com.cmcm.cmgame.activity.BaseH5GameActivity;

/**
 * The game page's WebView as the game screen drives it.
 */
public interface IGameWebView {
    boolean isX5();

    void initView(BaseH5GameActivity activity);

    View getWebView();

    void loadUrl(String url);

    void reload();

    void setVisibility(int visibility);

    void androidCallJs(String js);

    void lowOnPause();

    void lowOnResume();

    void pauseWebView();

    void resumeWebview();

    void destroyWebView();
}
