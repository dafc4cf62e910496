// Stand-in for GSYVideoPlayer's GSYVideoManager (library not served): tracks the one playing player, its list tag and position.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoManager {
    private static GSYVideoManager instance;

    private GSYBaseVideoPlayer listener;
    private String playTag = "";
    private int playPosition = -22;

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    public GSYBaseVideoPlayer listener() { return listener; }

    /** Makes player the current one; the previous one is released. */
    public void setListener(GSYBaseVideoPlayer player) {
        // Here switching the current player releases the old one unless both share a media player;
        // the library's manager only keeps a weak reference to the new listener, and its player
        // view completes the old one itself.
        if (listener != null && listener != player && !listener.sharesPlayerWith(player)) {
            listener.release();
        }
        listener = player;
    }

    public String getPlayTag() { return playTag; }
    public void setPlayTag(String playTag) { this.playTag = playTag == null ? "" : playTag; }
    public int getPlayPosition() { return playPosition; }
    public void setPlayPosition(int playPosition) { this.playPosition = playPosition; }

    /** Closes a fullscreen copy shown in context's activity; true if there was one. */
    public static boolean backFromWindowFull(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return false;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return false;
        }
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof GSYBaseVideoPlayer) {
                GSYBaseVideoPlayer full = (GSYBaseVideoPlayer) content.getChildAt(i);
                if (full.isIfCurrentIsFullscreen()) {
                    full.clearFullscreenLayout();
                    return true;
                }
            }
        }
        return false;
    }

    public static void releaseAllVideos() {
        GSYVideoManager manager = instance();
        if (manager.listener != null) {
            manager.listener.release();
            manager.listener = null;
        }
        manager.playTag = "";
        manager.playPosition = -22;
    }

    public static void onPause() {
        if (instance().listener != null) {
            instance().listener.onVideoPause();
        }
    }

    public static void onResume() {
        if (instance().listener != null) {
            instance().listener.onVideoResume();
        }
    }

    static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
