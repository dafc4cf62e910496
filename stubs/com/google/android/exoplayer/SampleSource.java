package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer v1's SampleSource (not served): where a renderer reads its media from.
 */
public interface SampleSource {
}
