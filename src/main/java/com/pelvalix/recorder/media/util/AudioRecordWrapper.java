/*
 * Wraps one AudioRecord and keeps a process-wide count of wrappers whose record was built and not
 * yet released. Each method forwards to the record while it exists. After release the field is
 * null: the getters return fixed fallbacks (-1, STATE_UNINITIALIZED, PCM 16-bit,
 * RECORDSTATE_STOPPED, ERROR_DEAD_OBJECT), and start and stop do nothing.
 */
package com.pelvalix.recorder.media.util;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecordWrapper {

    /**
     * Shared across threads; the atomic counter keeps concurrent increments and decrements exact.
     * It is only logged here.
     */
    private static AtomicInteger instanceCount = new AtomicInteger();

    private static void increaseInstanceCount() {
        instanceCount.incrementAndGet();
    }

    private static void decreaseInstanceCount() {
        instanceCount.decrementAndGet();
    }

    public static int getMinBufferSize(int frequency, int channelCount, int audioFormat) {
        return AudioRecord.getMinBufferSize(frequency, channelCount, audioFormat);
    }

    private AudioRecord audioRecord;

    public AudioRecordWrapper(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) throws IllegalArgumentException {
        // If the AudioRecord constructor throws, the count is left unchanged, since the increment
        // comes after it.
        audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        increaseInstanceCount();

        Logger.debug("ARWrapper", "after create instance count ar:" + instanceCount.get());

    }

    public int getSampleRate() {
        if (audioRecord != null) {
            return audioRecord.getSampleRate();
        }
        return -1;
    }

    public int getChannelCount() {
        if (audioRecord != null) {
            return audioRecord.getChannelCount();
        }
        return -1;
    }

    public int getState(){
        if (audioRecord != null) {
            return audioRecord.getState();
        }
        return AudioRecord.STATE_UNINITIALIZED;
    }

    public int getAudioFormat() {
        if (audioRecord != null) {
            return audioRecord.getAudioFormat();
        }
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public int getRecordingState() {
        if (audioRecord != null) {
            return audioRecord.getRecordingState();
        }
        return AudioRecord.RECORDSTATE_STOPPED;
    }

    public int read(ByteBuffer audioBuffer, int sizeInBytes) {
        if (audioRecord != null ) {
            return audioRecord.read(audioBuffer, sizeInBytes);
        }
        return AudioRecord.ERROR_DEAD_OBJECT;

    }

    public void startRecording() throws IllegalStateException {
        if (audioRecord != null) {
            audioRecord.startRecording();
        }
    }

    public void stop() throws IllegalStateException {
        if (audioRecord != null) {
            audioRecord.stop();
        }
    }

    /**
     * Decrements only while a record is held, then nulls the field, so a second call neither
     * releases twice nor lowers the count again.
     */
    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            if (instanceCount.get() > 0) {
                decreaseInstanceCount();
                Logger.debug("ARWrapper", "after release instance count ar:" + instanceCount.get());
            }
        }
        audioRecord = null;
    }
}
