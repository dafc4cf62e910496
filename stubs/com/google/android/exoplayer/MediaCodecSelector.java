package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer v1's MediaCodecSelector (not served): only the default selector.
 */
public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
