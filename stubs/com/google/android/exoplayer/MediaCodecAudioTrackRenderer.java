/*
 * Keeps the source and stream type only; it decodes nothing and drops every other argument.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Stand-in for ExoPlayer v1's audio renderer (not served): keeps its source and stream type.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public interface EventListener {
    }

    private final int streamType;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                        Handler eventHandler, EventListener eventListener,
                                        AudioCapabilities audioCapabilities, int streamType) {
        super(source);
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }
}
