package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer v1's DrmSessionManager (not served); the app passes none.
 */
public interface DrmSessionManager {
}
