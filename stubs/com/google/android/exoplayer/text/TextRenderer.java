package com.google.android.exoplayer.text;

/**
 * Stand-in for ExoPlayer v1's TextRenderer (not served): receives subtitle text.
 */
public interface TextRenderer {
}
