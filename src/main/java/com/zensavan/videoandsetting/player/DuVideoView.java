/*
 * A VideoView whose error callback also receives a readable text built from the framework's
 * what/extra codes, so callers need not decode them.
 */
package com.zensavan.videoandsetting.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The framework's VideoView whose error callback also gets a short description of the error.
 */
public class DuVideoView extends VideoView {

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra, String desc);
    }

    public DuVideoView(Context context) {
        super(context);
    }

    public DuVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DuVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Wraps the caller's listener in a framework listener and passes its boolean result back
     * unchanged. A null listener clears the framework listener.
     */
    public void setOnErrorListener(final OnErrorListener listener) {
        if (listener == null) {
            super.setOnErrorListener(null);
            return;
        }
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(mp, what, extra, describe(what, extra));
            }
        });
    }

    /**
     * Known codes get a label and others get "unknown"; both raw codes are always appended. For
     * example, what=100 (MEDIA_ERROR_SERVER_DIED) and extra=0 give "server died (what=100,
     * extra=0)".
     */
    static String describe(int what, int extra) {
        String desc;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                desc = "server died";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                desc = "not valid for progressive playback";
                break;
            default:
                desc = "unknown";
                break;
        }
        return desc + " (what=" + what + ", extra=" + extra + ")";
    }
}
