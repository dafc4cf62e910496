package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer v1's TrackRenderer (not served): a renderer reading one SampleSource.
 * Playback itself is done by the framework's MediaPlayer in the app's DuMediaPlayer.
 */
public abstract class TrackRenderer {
    private final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    public SampleSource getSource() {
        return source;
    }
}
