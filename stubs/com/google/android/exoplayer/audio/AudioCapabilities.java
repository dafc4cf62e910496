/*
 * The context is ignored: it always gives 16-bit PCM stereo, where ExoPlayer reads the current
 * HDMI audio state.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.media.AudioFormat;

/**
 * Stand-in for ExoPlayer v1's AudioCapabilities (not served): plain PCM stereo output.
 */
public final class AudioCapabilities {
    private final int[] supportedEncodings;
    private final int maxChannelCount;

    private AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings;
        this.maxChannelCount = maxChannelCount;
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 2);
    }

    public boolean supportsEncoding(int encoding) {
        for (int e : supportedEncodings) {
            if (e == encoding) {
                return true;
            }
        }
        return false;
    }

    public int getMaxChannelCount() {
        return maxChannelCount;
    }
}
