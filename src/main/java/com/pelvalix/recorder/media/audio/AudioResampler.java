package com.pelvalix.recorder.media.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Resamples interleaved 16-bit PCM by linear interpolation. Each channel keeps its own window and
 * fixed-point position across calls, so consecutive buffers join without a gap or a repeated
 * sample.
 */
public class AudioResampler {

    /**
     * Per-channel resampling state. All channels share one ratio, block size and capacity, but
     * each has its own window and position.
     */
    private class ChannelState {

        /** derived sampling ratio = target rate / source rate */
        double ratio;

        /** filter length */
        int filterTaps;

        /** next write index into inWindow */
        int writeIndex;

        /** number of saved final samples at input window start */
        int keepStart;

        /** position to read next src sample from */
        int[] position;

        /** the samples number to process at time for filter */
        int blockSize;

        /** the maximum output of one block in samples number */
        int outCapacity;

        /** cached input samples */
        short[] inWindow;

        /** still pending outWindow samples count */
        int pendingOut;

        /** samples count consumed from the input stream */
        int inputConsumed;

        /** output window */
        short[] outWindow;
    }

    /** Conversion factors */
    private final static int RATIO_BITS = 15; // fraction bits of the fixed-point position
    private final static int FILTER_TAPS = 10;// Windowed filter length of source

    private ChannelState[] channelStates;

    private int channels;

    // temporary buffer in resampler
    private short[] inBuffer = null;
    private short[] outBuffer = null;

    /**
     * @param inSampleRate audio source sample rate
     * @param outSampleRate  audio output sample rate
     * @param channels the count of channels
     * @param bufferSize the bytes count for each process buffer(bufIn)
     *
     */
    public AudioResampler(int inSampleRate, int outSampleRate, int channels, int bufferSize) {
        if ( inSampleRate <= 0 || outSampleRate <= 0 || channels <= 0) {
            throw new IllegalArgumentException("inSampleRate <= 0 || outSampleRate <= 0 || inChannels <= 0");
        }
        initChannels(inSampleRate, outSampleRate, channels, bufferSize);
    }

    private void initChannels(int inSamplingRate, int outSampleRate, int channels, int bufferSize) {
        this.channels = channels;
        channelStates = new ChannelState[this.channels];

        for (int i = 0; i < this.channels; i++) {
            ChannelState resampler = new ChannelState();
            resampler.ratio = (double) outSampleRate / inSamplingRate;
            resampler.filterTaps = FILTER_TAPS;
            resampler.keepStart = resampler.filterTaps;
            resampler.writeIndex = resampler.filterTaps;
            // The position is fixed-point with RATIO_BITS fraction bits and starts at filterTaps.
            // The first filterTaps zero slots act as history before the first real sample, so the
            // start value is 10 << 15 = 327680.
            resampler.position = new int[] {(resampler.filterTaps << RATIO_BITS)};

            // init process buffers for each channel
            resampler.blockSize = (bufferSize > 0) ? (bufferSize / 2 / channels) : 4096;
            // The output for one block of n input samples is about n * ratio, and the +2 covers
            // rounding in the interpolation loop. Example: bufferSize 8192 bytes, 2 channels and
            // 44100 to 48000 Hz give blockSize 2048 and outCapacity (int)(2048 * 1.0884 + 2) =
            // 2231.
            resampler.outCapacity = (int) ((double) resampler.blockSize * resampler.ratio + 2.0);
            // The window holds blockSize new samples plus filterTaps history. At end of input,
            // filterTaps zeros are written after writeIndex, and writeIndex never exceeds
            // blockSize, so the padding fits.
            resampler.inWindow = new short[resampler.blockSize + resampler.filterTaps];
            resampler.outWindow = new short[resampler.outCapacity];

            Arrays.fill(resampler.inWindow, (short) 0);
            channelStates[i] = resampler;
        }
    }

    /**
     * Get the output buffer size of resampler
     * <Br> 此计算出来的数值可能会比真实的输出数量要大
     * @return 进行此条件的音频资源nb样本暂存区大小(bytes)
     */
    public int getOutputSize(int bytesSrc){
        if (channelStates == null) {
            return -1;
        }
        double dInRatio = channelStates[0].ratio;
        int nb = (int) (bytesSrc * dInRatio);
        int factor = channels * 2;

        // nb is rounded up to a whole frame of channels * 2 bytes, plus four frames of slack. The
        // mask rounds correctly only when factor is a power of two. Example: 4096 bytes at ratio
        // 1.0884 give nb 4458, which becomes 4460 + 16 = 4476.
        return ((nb + (factor) - 1) & ~(factor - 1)) + 4 * (factor);
    }

    /**
     * @param inSize bufIn中可用的数据字节数
     * @param isEndOfInput 当数组递送数据结束时
     * @return 进行重采样之后输出的字节数量
     */
    public int processBuffers(ByteBuffer bufIn, ByteBuffer bufOut, int inSize, boolean isEndOfInput) {
        if (bufIn == null || bufOut == null) {
            throw new IllegalArgumentException("inBuf == null || outBuf == null");
        }
        if (bufIn.remaining() < inSize) {
            throw new IllegalArgumentException("inBuf.remaining() < inBufSize");
        }
        if (bufOut.isReadOnly())  {
            throw new IllegalArgumentException("outBuf is read only");
        }

        // This changes the caller's limit so the short view covers only inSize bytes from the
        // current position.
        bufIn.limit(bufIn.position() + inSize); // only process the valid data in this buffer
        // The view has its own position, so reading from it does not advance bufIn's position.
        ShortBuffer bufInShort = bufIn.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The input scratch array is reused and only ever grows; the output one matches bufOut.
        if (inBuffer == null || inBuffer.length < inSize / 2) {
            inBuffer = new short[inSize / 2];
        }
        bufInShort.get(inBuffer, 0, inSize / 2);

        if (outBuffer == null || outBuffer.length != (bufOut.capacity() / 2)) {
            outBuffer = new short[bufOut.capacity() / 2];
        }

        int outProcessed = processSamples(inBuffer, outBuffer, inSize / 2, isEndOfInput);
        // After the put, bufOut's position is still 0, so with the limit set below it is ready to
        // read exactly outBytes bytes.
        bufOut.clear(); // clear the destination buffer to write new data from beginning
        ShortBuffer bufOutShort = bufOut.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        bufOutShort.put(outBuffer, 0, outProcessed);
        int outBytes = outProcessed * 2;
        bufOut.limit(outBytes); // only process the valid samples of the destination buffer
        return outBytes;
    }

    /**
     * Takes inBufSize interleaved samples and returns the interleaved samples written across all
     * channels. All of the input is read. Output that does not fit in outBuf stays in pendingOut,
     * and the next call drains it first.
     */
    public int processSamples(short[] inBuf, short[] outBuf, int inBufSize, boolean isEndOfInput) {
        if (channelStates == null)
            return -1;

        // the number of input samples per channel
        int inSamples = inBufSize / channels;
        // the output capacity per channel in samples
        int outBufSize = outBuf.length / channels;
        int outPtr;
        int outputSize = 0; // the total number of output samples of all channels

        // channel deinterleaving and resampling
        for (int iChannel = 0; iChannel < channels; ++iChannel) {

            ChannelState ca = channelStates[iChannel];
            // inputConsumed counts only within this call's inBuf.
            ca.inputConsumed = 0;
            outPtr = 0;

            do {
                int n;
                int nOut;

                if (ca.pendingOut > 0) {
                    nOut = Math.min(outBufSize - outPtr, ca.pendingOut);
                    int i;

                    for (i = 0; i < nOut; ++i)
                        outBuf[iChannel + channels * (outPtr + i)] = ca.outWindow[i];
                    outPtr += nOut;

                    System.arraycopy(ca.outWindow, nOut, ca.outWindow, 0, ca.pendingOut - nOut);
                    ca.pendingOut -= nOut;

                    if (ca.pendingOut > 0 && ca.inputConsumed == inSamples)
                        break;
                }

                // n is the free space left in the window, clamped below to the unread input.
                n = ca.blockSize - ca.writeIndex;

                if (n >= (inSamples - ca.inputConsumed))
                    n = inSamples - ca.inputConsumed;

                int i;
                for (i = 0; i < n; ++i)
                    ca.inWindow[ca.writeIndex + i] = inBuf[iChannel + channels * (ca.inputConsumed + i)];

                ca.inputConsumed += n;
                ca.writeIndex += n;

                // Zero padding gives the last real samples a right-hand neighbour, so every sample
                // written past the history can be processed.
                if (isEndOfInput && (ca.inputConsumed == inSamples)) {

                    n = ca.writeIndex - ca.filterTaps;

                    for (i = 0; i < ca.filterTaps; ++i)
                        ca.inWindow[ca.writeIndex + i] = 0;

                } else {

                    // Otherwise filterTaps samples at each end are held back so the next block
                    // interpolates continuously. Example: writeIndex 2048 leaves n = 2028.
                    n = ca.writeIndex - 2 * ca.filterTaps;
                }

                // There are not enough samples beyond the margins, so the loop waits for more
                // input.
                if (n <= 0)
                    break;

                // The block's output goes after the output still pending; the window grows to
                // hold both.
                if (ca.outWindow.length < ca.pendingOut + ca.outCapacity)
                    ca.outWindow = Arrays.copyOf(ca.outWindow, ca.pendingOut + ca.outCapacity);

                // interpolate advances position[0] in place.
                nOut = AudioResampler.interpolate(ca.inWindow, ca.outWindow, ca.pendingOut, ca.ratio, ca.position, n);

                // Rebase the position so it stays relative to the window start after n samples are
                // dropped.
                ca.position[0] -= n << RATIO_BITS;
                ca.keepStart     += n;

                // If the position stepped further than filterTaps into the window, those extra
                // samples are dropped as well.
                n = (ca.position[0] >> RATIO_BITS) - ca.filterTaps;

                if (n > 0) {
                    ca.position[0] -= n << RATIO_BITS;
                    ca.keepStart     += n;
                }

                // Shift the window so filterTaps samples remain before the read position; new
                // input is appended after them.
                n = ca.writeIndex       - (ca.keepStart - ca.filterTaps);
                System.arraycopy(ca.inWindow, ca.keepStart - ca.filterTaps, ca.inWindow, 0, n);
                ca.writeIndex    = n;
                ca.keepStart = ca.filterTaps;

                // Whatever part of the pending samples does not fit in outBuf this call stays
                // pending.
                ca.pendingOut += nOut;

                if (ca.pendingOut > 0) {
                    nOut = outBufSize - outPtr;
                    if (nOut > 0) {
                        nOut = Math.min(nOut, ca.pendingOut);

                        for (i = 0; i < nOut; ++i)
                            outBuf[iChannel + channels * (outPtr + i)] = ca.outWindow[i];
                        outPtr += nOut;

                        System.arraycopy(ca.outWindow, nOut,
                                ca.outWindow, 0, ca.pendingOut - nOut);
                        ca.pendingOut -= nOut;
                    }
                }

            } while (ca.pendingOut <= 0 || ca.inputConsumed < inSamples);

            outputSize += outPtr;
        }

        return outputSize;
    }

    /**
     * Writes one output sample per step, from outOffset on, until the position has moved count
     * input samples. It returns the number written and leaves the advanced position in
     * position[0].
     */
    private static int interpolate(
            short[] inWindow,
            short[] outWindow,
            int outOffset,
            double ratio,
            int[] position,
            int count) {
        // Linear interpolation with a fixed-point position of 15 fraction bits.

        final int stepFp = (int) (1.0 / ratio * 32768.0 + 0.5);
        int nOut = 0;
        short fractFp;
        int x;
        // The step is round(32768 / ratio). Example: 44100 to 48000 Hz gives 0.91875 * 32768 +
        // 0.5, so the step is 30106.
        final int end = position[0] + count * 32768;

        for (; position[0] < end; ) {
            fractFp = (short) (position[0] & 0x7fff);
            x = position[0] >> RATIO_BITS;

            // The two weights sum to 32768, and each product is at most 32768 * 32768 = 2^30, so
            // the sum fits in an int. Reading x + 1 relies on the held-back or zero-padded
            // samples.
            outWindow[outOffset + nOut] = roundAndSaturate(inWindow[x] * (32768 - fractFp) + inWindow[x + 1] * fractFp, 15);
            position[0] += stepFp;
            ++nOut;
        }
        return nOut;
    }

    private static short roundAndSaturate(int b, int r) {

        // Adding 2^(r-1) before the shift rounds to nearest rather than toward negative infinity.
        b = (b + (1 << (r - 1))) >> r;
        // Saturates to the 16-bit range instead of wrapping loud samples to the other sign.
        return (short) ((b > 32767) ? 32767 : (b < -32768) ? -32768 : b);
    }
}
