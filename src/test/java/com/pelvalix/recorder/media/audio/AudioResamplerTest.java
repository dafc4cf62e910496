package com.pelvalix.recorder.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * PCM resampling keeps the rate ratio across calls, reads all of its input when the output buffer
 * is small, and saturates instead of wrapping.
 */
public class AudioResamplerTest {

    @Test
    public void upsamples44100To48000() {
        AudioResampler resampler = new AudioResampler(44100, 48000, 1, 4410 * 2);
        short[] in = new short[4410];
        for (int i = 0; i < in.length; i++) {
            in[i] = (short) (10000 * Math.sin(i * 2 * Math.PI * 441 / 44100.0));
        }
        short[] out = new short[8192];
        int total = 0;
        for (int block = 0; block < 10; block++) {
            total += resampler.processSamples(in, out, in.length, block == 9);
        }
        // 0.1 s ten times = 1 s of input gives about 48000 samples
        assertTrue("got " + total, Math.abs(total - 48000) < 100);
    }

    @Test
    public void outputBufferSmallerThanTheOutputLosesNoInput() {
        short[] in = new short[4410];
        for (int i = 0; i < in.length; i++) {
            in[i] = (short) (10000 * Math.sin(i * 2 * Math.PI * 441 / 44100.0));
        }
        // upsampling into buffers the size of the input: what does not fit comes with later calls
        assertArrayEquals(resampleAll(in, new short[8192]), resampleAll(in, new short[4410]));
    }

    /** Resamples in ten times at 44100 to 48000 Hz, then calls with no input until nothing comes. */
    private static short[] resampleAll(short[] in, short[] out) {
        AudioResampler resampler = new AudioResampler(44100, 48000, 1, in.length * 2);
        short[] all = new short[60000];
        int total = 0;
        int n;
        for (int block = 0; block < 10; block++) {
            n = resampler.processSamples(in, out, in.length, block == 9);
            System.arraycopy(out, 0, all, total, n);
            total += n;
        }
        while ((n = resampler.processSamples(in, out, 0, true)) > 0) {
            System.arraycopy(out, 0, all, total, n);
            total += n;
        }
        return Arrays.copyOf(all, total);
    }

    @Test
    public void fullScaleSamplesStayAtTheRails() {
        AudioResampler resampler = new AudioResampler(44100, 48000, 2, 4096);
        short[] in = new short[2048];
        for (int i = 0; i < in.length; i += 2) {
            in[i] = Short.MAX_VALUE;
            in[i + 1] = Short.MIN_VALUE;
        }
        short[] out = new short[4096];
        int n = resampler.processSamples(in, out, in.length, false);
        assertTrue(n > 0);
        // skip the start, where the zero history is interpolated in
        for (int i = 40; i < n - 40; i += 2) {
            assertTrue("left " + out[i], out[i] > 32000);
            assertTrue("right " + out[i + 1], out[i + 1] < -32000);
        }
        assertEquals(0, n % 2);
    }
}
