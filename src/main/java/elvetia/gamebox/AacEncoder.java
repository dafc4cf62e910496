/*
 * Encodes raw PCM into AAC through a platform MediaCodec encoder and delivers each encoded chunk
 * to an EncoderCallback. The constructor builds a fixed format: 44.1 kHz, 2 channels, AAC-LC, 96
 * kbps. start() creates and starts the codec and hands the drain loop to the caller's thread pool.
 * enqueueInput() feeds byte arrays under inputLock, while the drain loop pulls output under
 * outputLock and passes copies to the callback. stop() ends the loop and releases the codec under
 * both locks. It also nulls the format, so a later start() returns at once and a new instance is
 * needed to encode again.
 */
package elvetia.gamebox;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;

public class AacEncoder {

    private static final String TAG = "a";

    private final Object inputLock = new Object();
    private final Object outputLock = new Object();

    private EncoderCallback callback;
    private MediaCodec codec;
    private MediaFormat format;
    private MediaCodec.BufferInfo bufferInfo;

    private volatile boolean started = false;
    private volatile boolean stopped = false;

    public AacEncoder() {
        configureFormat();
    }

    /**
     * Copies size bytes from the buffer's current position into a new array, so the callback keeps
     * the data after the codec buffer is released. The callback is read into a local once, so a
     * concurrent release that nulls the field cannot strike between the check and the call.
     */
    private void emitOutput(ByteBuffer result, int size, long pts) {
        byte[] encoded = new byte[size];
        result.get(encoded);
        EncoderCallback cb = callback;
        if (cb != null) {
            cb.onEncodedData(encoded, pts);
        }
    }

    private void configureFormat() {
        int sampleRate = 44100;
        int channels = 2;
        int bitRate = 96000;
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 4096 bytes equals 1024 stereo 16-bit frames (1024 × 2 channels × 2 bytes). enqueueInput
        // puts each whole array into a single input buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 4);
    }

    /**
     * Takes inputLock and then outputLock. With both held, neither enqueueInput nor the drain loop
     * can be using the codec while it is stopped and released. The callback is cleared first, so
     * no further data reaches it.
     */
    private void releaseCodec() {
        synchronized (inputLock) {
            synchronized (outputLock) {
                callback = null;
                if (codec != null) {
                    codec.stop();
                    codec.release();
                    codec = null;
                }
            }
        }
        format = null;
        bufferInfo = null;
    }

    /**
     * stopped is set before the release, so the drain loop's while condition ends it. Clearing
     * started makes enqueueInput ignore any later input.
     */
    public void stop() {
        started = false;
        stopped = true;

        releaseCodec();
    }

    /**
     * Returns without effect if the encoder is already started or was stopped (format is null
     * then). An IOException from codec creation is printed and started stays false. Without a
     * pool, no drain loop runs and output is never dequeued.
     */
    public void start(ThreadPoolExecutor pool) {
        if (format == null || started) {
            return;
        }
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            bufferInfo = new MediaCodec.BufferInfo();

            if (pool != null) {
                pool.execute(outputRunnable);
            }
            started = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setCallback(EncoderCallback callback) {
        this.callback = callback;
    }

    /**
     * Waits at most 200 µs for a free input buffer, and drops the input if none is free. The
     * timestamp is in microseconds: a nanoTime of 5,000,000,000 gives 5,000,000. On API levels
     * below 21 the input is skipped.
     */
    public void enqueueInput(byte[] input) {
        synchronized (inputLock) {
            if (codec != null && started) {
                int decodeInputIndex = codec.dequeueInputBuffer(200);
                if (decodeInputIndex >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ByteBuffer inputBuf = codec.getInputBuffer(decodeInputIndex);

                    int length = input.length;
                    inputBuf.clear();
                    inputBuf.limit(length);
                    inputBuf.put(input);
                    codec.queueInputBuffer(decodeInputIndex, 0, length, System.nanoTime() / 1000, 0);
                }
            }
        }
    }

    /**
     * Polls the codec with a zero timeout until stop() sets stopped. While the codec is null, it
     * keeps looping without doing any work.
     */
    private Runnable outputRunnable = new Runnable() {
        @Override
        public void run() {
            while (!stopped) {
                synchronized (outputLock) {
                    if (codec == null) {
                        continue;
                    }
                    int status = codec.dequeueOutputBuffer(bufferInfo, 0);

                    MediaCodec encoder = codec;

                    // INFO_OUTPUT_FORMAT_CHANGED is negative, so this branch and the buffer branch
                    // never run for the same status. Other negative statuses, such as
                    // INFO_TRY_AGAIN_LATER, fall through both branches.
                    if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = codec.getOutputFormat();
                        EncoderCallback cb = callback;
                        if (cb != null) {
                            cb.onFormatChanged(newFormat);
                        }
                        Log.d(TAG, "format = " + newFormat);
                    }

                    // A non-negative status is an output buffer index. Position and limit restrict
                    // the buffer to the valid region. The position is reset after emitOutput
                    // advanced it, and the buffer is always returned to the codec.
                    if (status >= 0) {
                        int size = bufferInfo.size;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ByteBuffer outBuf = codec.getOutputBuffer(status);
                            outBuf.position(bufferInfo.offset);
                            outBuf.limit(bufferInfo.offset + size);

                            emitOutput(outBuf, size, bufferInfo.presentationTimeUs);

                            outBuf.position(bufferInfo.offset);
                        }

                        codec.releaseOutputBuffer(status, false);
                    }
                }
            }
        }
    };
}
