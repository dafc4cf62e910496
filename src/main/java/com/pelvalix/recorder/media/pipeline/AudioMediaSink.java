/*
 * Forms the audio end of the pipeline. When encoding is on, it owns an AudioEncoder, feeds it raw
 * input buffers, and relays the encoder's formats, output buffers, errors and finish back through
 * the MediaSink callback. The encoder's reported max input size becomes the buffer size that
 * upstream processors read through getBufferSize.
 */
package com.pelvalix.recorder.media.pipeline;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.encode.audio.AudioEncoder;
import com.pelvalix.recorder.media.encode.core.MediaEncoder;
import com.pelvalix.recorder.media.util.MediaBuffer;

/**
 * 音频数据的管道封装
 */
public class AudioMediaSink extends MediaSink {

    /**
     * Stays 0 until the encoder reports a format, and stays 0 when there is no encoder.
     */
    private int bufferSize;
    private AudioEncoder audioEncoder;
    private MediaEncoder.EncoderListener encoderListener = new MediaEncoder.EncoderListener() {
        @Override
        public void onError(MediaEncoder encoder, boolean isAudioTrack, Exception e) {
            notifyError(e);
        }

        @Override
        public void onFormatSet(MediaEncoder encoder, boolean isAudioTrack, MediaFormat fmt) {
            // Falls back to 2048 when the format is null, lacks KEY_MAX_INPUT_SIZE, or gives 0 or
            // less; a max input size of 8192 is kept as is.
            int bufSize = 2048; // 默认buffer值
            if (null != fmt && fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int maxInputSize = fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                bufSize = maxInputSize <= 0 ? bufSize : maxInputSize;
            }
            bufferSize = bufSize;
        }

        @Override
        public void onStarted(MediaEncoder encoder, boolean isAudioTrack) {

        }

        @Override
        public void onStopped(MediaEncoder encoder, boolean isAudioTrack) {

        }

        @Override
        public int onFormatChanged(MediaEncoder encoder, boolean isAudioTrack, MediaFormat fmt) {
            notifyFormat(fmt);
            return 0;
        }

        @Override
        public void onBuffer(MediaEncoder encoder, boolean isAudioTrack, MediaBuffer buf) {
            // If no callback took the buffer, it is released here.
            if (!notifyBuffer(buf)) {
                buf.release();
            }
        }

        @Override
        public void onFinished(MediaEncoder encoder, boolean isAudioTrack) {
            // Encoder finish is reported as an error with null, which the callback treats as the
            // end of the stream.
            notifyError(null);
        }
    };

    /**
     * With encode false no encoder exists. In that case raw input throws, only buffers dispatched
     * as OUTPUT pass through, and finish passes the end of stream on itself.
     */
    public AudioMediaSink(int sampleRate, int channels, boolean encode, Callback cb) throws IllegalStateException {
        super(true, cb);
        if (encode) {
            audioEncoder = new AudioEncoder(sampleRate, channels, false);
            audioEncoder.setListener(encoderListener);
            // When prepare fails the constructor throws, so building the MediaPipeline that
            // creates this sink fails too.
            if (!audioEncoder.prepare()) {
                throw new IllegalStateException("AudioMediaEncoder prepare failed");
            }
            audioEncoder.start();
        }
    }

    @Override
    protected void onInputBuffer(MediaBuffer buf) {
        if (audioEncoder == null) {
            throw new IllegalStateException("This processor doesn't accept raw buffer!");
        }
        audioEncoder.encode(buf);
    }

    @Override
    public void finish() {
        // 送入结束标记
        MediaBuffer eos = new MediaBuffer(null, 0);
        // Zero offset, size and time, with only the END_OF_STREAM flag set.
        eos.info = new MediaCodec.BufferInfo();
        eos.info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        if (audioEncoder == null) {
            // Copied audio: the end goes on as an empty buffer, so the muxer ends the audio track.
            notifyBuffer(eos);
            return;
        }
        audioEncoder.encode(eos);
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public void release() {
        if (audioEncoder != null) {
            audioEncoder.release();
        }
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
