/*
 * Keeps the source, scaling mode, handler and listener only; it decodes nothing and never calls
 * the listener.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for ExoPlayer v1's video renderer (not served): keeps its source and settings.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    public interface EventListener {
    }

    private final int videoScalingMode;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
        this.videoScalingMode = videoScalingMode;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public EventListener getEventListener() {
        return eventListener;
    }
}
