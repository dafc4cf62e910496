// Stand-in for GSYVideoPlayer's GSYSampleCallBack (library not served): empty VideoAllCallBack to override.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Only eight events here; the library's callback adds resume, seek and small-window ones.
 */
public class GSYSampleCallBack implements VideoAllCallBack {
    @Override public void onStartPrepared(String url, Object... objects) { }
    @Override public void onPrepared(String url, Object... objects) { }
    @Override public void onClickStartIcon(String url, Object... objects) { }
    @Override public void onClickStartError(String url, Object... objects) { }
    @Override public void onAutoComplete(String url, Object... objects) { }
    @Override public void onEnterFullscreen(String url, Object... objects) { }
    @Override public void onQuitFullscreen(String url, Object... objects) { }
    @Override public void onPlayError(String url, Object... objects) { }
}
