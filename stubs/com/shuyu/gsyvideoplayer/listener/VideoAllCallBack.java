// Stand-in for GSYVideoPlayer's VideoAllCallBack (library not served): the player events its callers override.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    void onStartPrepared(String url, Object... objects);

    void onPrepared(String url, Object... objects);

    void onClickStartIcon(String url, Object... objects);

    void onClickStartError(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
