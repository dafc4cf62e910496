package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Stand-in for ExoPlayer v1's subtitle renderer (not served): keeps its source and output.
 */
public class TextTrackRenderer extends TrackRenderer {
    private final TextRenderer textRenderer;

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        super(source);
        this.textRenderer = textRenderer;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }
}
