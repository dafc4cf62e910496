/*
 * Reads PCM on one background thread and hands each filled MediaBuffer, with a presentation time,
 * to an AudioCallback. prepare() must run before start(): it creates a recorder through
 * AudioRecordFactory when none was supplied and adopts its real rate and channel count. start()
 * runs AudioThread on a new single-thread executor. stop, pause, resume and the raw-output toggles
 * set volatile flags and call notifyAll on the task's monitor, which the loop waits on while
 * paused. MediaBuffers return to a pool through a recycler, timestamps come from the start time
 * plus bytes delivered, and the recorder is released when the loop ends.
 */
package com.pelvalix.recorder.media.encode.audio;

import com.pelvalix.recorder.media.audio.AudioBuffers;
import com.pelvalix.recorder.media.analytics.Analytics;
import com.pelvalix.recorder.media.util.AudioRecordFactory;
import com.pelvalix.recorder.media.util.AudioRecordWrapper;
import com.pelvalix.recorder.media.util.BufferRecycler;
import com.pelvalix.recorder.media.util.ExceptionUtil;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AudioRecordTask {

    private final AudioCallback callback;
    private AudioRecordWrapper audioRecord = null;
    /**
     * Volatile so the capture thread sees flag changes without locking each read; stopped stays
     * true until start().
     */
    private volatile boolean paused, rawOutput;
    private volatile boolean stopped = true;
    private ExecutorService executor;
    /**
     * bytesWritten and startTimeUs are written only by the capture thread and feed
     * nextPresentationTime.
     */
    private long bytesWritten = 0L;
    private long startTimeUs = -1L;
    /**
     * Requested read size. The capture thread compares its own copy with this field before each
     * read and reallocates when they differ.
     */
    private int bufferSize;
    private int sampleRate;
    private int channelCount;

    AudioRecordTask(int sampleRate, int channelCount, AudioCallback callback) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        bufferSize = 2048;
        this.callback = callback;
    }

    AudioRecordTask(AudioRecordWrapper record, AudioCallback callback) {
        audioRecord = record;
        bufferSize = 2048;
        this.callback = callback;
    }

    /**
     * A supplied wrapper is kept as is; otherwise the factory is asked for a recorder at the
     * requested rate and channels. Returns false only when no recorder is available.
     */
    public boolean prepare() {
        if (audioRecord == null) {
            audioRecord = AudioRecordFactory.createAvailableAudioRecord(sampleRate, channelCount, 2048, true);
        }
        if (audioRecord != null) {
            sampleRate = audioRecord.getSampleRate();
            channelCount = audioRecord.getChannelCount();
        }
        return audioRecord != null;
    }

    /**
     * Non-positive sizes, such as -1 for a missing max-input-size, fall back to 2048. The loop
     * picks up the change only at the top of its next iteration.
     */
    void setBufferSize(int bufferSize) {
        if (bufferSize <= 0) {
            bufferSize = 2048;
        }
        if (bufferSize != this.bufferSize) {
            this.bufferSize = bufferSize;
        }
    }

    public synchronized void start() {
        stopped = false;
        executor = Executors.newSingleThreadExecutor();
        executor.submit(new AudioThread());
    }

    /**
     * notifyAll wakes a loop parked in pause so it can see stopped and exit. shutdown() lets the
     * running loop finish instead of interrupting it.
     */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
        if (executor != null) {
            executor.shutdown();
        }
    }

    public synchronized void pause() {
        paused = true;
        notifyAll();
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void enableRawOutput() {
        rawOutput = true;
        notifyAll();
    }

    public synchronized void disableRawOutput() {
        rawOutput = false;
        notifyAll();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * sampleTime is half the real-time length of bufferSize bytes. At 44100 Hz mono the throughput
     * is 88200 bytes/s, so 2048 bytes gives 500000*2048/88200 = 11609 µs. A read that returns
     * sooner than that after the previous stamp is treated as stale backlog and dropped.
     */
    private boolean shouldDrop(long now, long stampTimeUs, int bufferSize, long throughput) {
        long sampleTime = 500000L * bufferSize / throughput;
        if (now - stampTimeUs > sampleTime) {
            Logger.debug("arta", "encode " + sampleTime + " " + (now - stampTimeUs));
            return false;
        }
        Logger.debug("arta", "drop " + sampleTime + " " + (now - stampTimeUs));
        return true;
    }

    /**
     * The stamp uses the bytes counted before this read, so the first buffer gets exactly
     * startTimeUs. At 88200 bytes/s, after 4096 bytes the next buffer is stamped startTimeUs +
     * 46439 µs.
     */
    private long nextPresentationTime(int readBytes, long throughput) {
        long result = startTimeUs + 1000000L * bytesWritten / throughput;
        bytesWritten += readBytes;
        return result;
    }

    private class AudioPTSNegativeException extends ExceptionUtil.PTSNegativeException {
        private AudioPTSNegativeException(String str) {
            super(str);
        }
    }

    private class AudioThread implements Runnable {
        /**
         * The recycler clears returned buffers and adds them back here, so steady capture needs no
         * new allocations.
         */
        final ConcurrentLinkedQueue<MediaBuffer> bufferPool;
        int bufferSize;
        int readSize;
        byte[] pcmBuffer;
        ByteBuffer conversionBuffer;
        BufferRecycler recycler;

        private AudioThread() {
            bufferPool = new ConcurrentLinkedQueue();
            recycler = new BufferRecycler() {
                @Override
                public void recycle(MediaBuffer mediaBuffer, boolean canceled) {
                    mediaBuffer.data.clear();
                    bufferPool.add(mediaBuffer);
                }
            };
        }

        /**
         * Copies the outer size so the loop can detect later changes. For audio format 3, reads go
         * into a direct conversionBuffer of bufferSize bytes and readSize is halved; with 2048
         * each read asks for 1024 bytes.
         */
        private void allocateBuffers() {
            Logger.debug("zsn", "mBufferSize:" + AudioRecordTask.this.bufferSize);
            bufferSize = AudioRecordTask.this.bufferSize;
            readSize = bufferSize;
            pcmBuffer = new byte[readSize];
            conversionBuffer = null;
            if (audioRecord.getAudioFormat() == 3) {
                readSize /= 2;
                conversionBuffer = ByteBuffer.allocateDirect(bufferSize);
            }
        }

        @Override
        public void run() {
            try {
                if (audioRecord != null) {
                    try {
                        allocateBuffers();
                        // A negative start time is only reported to Analytics; capture continues
                        // with it.
                        startTimeUs = System.nanoTime() / 1000L;
                        if (startTimeUs < 0L) {
                            Analytics.reportException(new AudioPTSNegativeException("audio start pts " + startTimeUs + " error"));
                        }
                        // Bytes per second at two bytes per sample per channel; for example, 44100
                        // Hz stereo gives 176400.
                        long throughput = sampleRate * channelCount * 2L;
                        long stampTimeUs = System.nanoTime() / 1000L;
                        boolean didAdjustInitialLag = false;
                        int dropCount = 0;
                        while (!stopped) {
                            // The flags are checked again under the monitor so a resume or stop
                            // between the first check and wait() is not missed. After waking, the
                            // stamp and lag tracking reset, so the burst after a resume is
                            // filtered again. An interrupt ends the loop.
                            if (!stopped && paused) {
                                synchronized (AudioRecordTask.this) {
                                    if (!stopped && paused) {
                                        try {
                                            AudioRecordTask.this.wait();
                                        } catch (InterruptedException interrupted) {
                                            break;
                                        }
                                        stampTimeUs = System.nanoTime() / 1000L;
                                        didAdjustInitialLag = false;
                                        dropCount = 0;
                                        continue;
                                    }
                                }
                            }
                            // This applies setBufferSize changes, such as one from the codec's
                            // format change, between reads.
                            if (bufferSize != AudioRecordTask.this.bufferSize) {
                                allocateBuffers();
                            }
                            MediaBuffer buffer = bufferPool.poll();
                            if (buffer == null) {
                                buffer = new MediaBuffer(recycler, ByteBuffer.allocateDirect(bufferSize), 0L);
                            }
                            // With conversion the recorder fills conversionBuffer; otherwise it
                            // writes straight into the outgoing buffer.
                            ByteBuffer audioBuffer = conversionBuffer != null ? conversionBuffer : buffer.data;
                            audioBuffer.clear();
                            int readBytes = audioRecord.read(audioBuffer, readSize);
                            // Data read after a pause or stop has taken effect is not delivered.
                            if (!paused && !stopped) {
                                // Right after start or resume, drop reads that arrive faster than real time
                                if (!didAdjustInitialLag) {
                                    long now = System.nanoTime() / 1000L;
                                    if (shouldDrop(now, stampTimeUs, readBytes, throughput)) {
                                        stampTimeUs = now;
                                        continue;
                                    }
                                    stampTimeUs = now;
                                    // dropCount counts reads that passed the check. Once two have
                                    // passed, filtering stops until the next resume.
                                    ++dropCount;
                                    if (dropCount >= 2) {
                                        didAdjustInitialLag = true;
                                    }
                                }
                                if (readBytes > 0) {
                                    ByteBuffer byteBuffer = buffer.data;
                                    // Raw output with conversion copies the unconverted bytes into
                                    // the outgoing buffer. Without conversion the bytes are
                                    // already in buffer.data. Otherwise convert writes into
                                    // buffer.data and its remaining() becomes the length.
                                    if (rawOutput) {
                                        if (conversionBuffer != null) {
                                            conversionBuffer.clear();
                                            conversionBuffer.limit(readBytes);
                                            byteBuffer.put(conversionBuffer);
                                        }
                                    } else if (conversionBuffer != null) {
                                        AudioBuffers.convert(conversionBuffer, byteBuffer, 0, readBytes);
                                        readBytes = byteBuffer.remaining();
                                    }
                                    // Resetting the position and setting the limit exposes bytes
                                    // 0..readBytes to the consumer.
                                    byteBuffer.clear();
                                    byteBuffer.limit(readBytes);
                                    buffer.timeUs = nextPresentationTime(readBytes, throughput);
                                    callback.onAudioBuffer(AudioRecordTask.this, buffer);
                                }
                            }
                        }
                    } finally {
                        // On every exit, including exceptions, the pool is cleared and the
                        // recorder released; the outer catch reports any exception through
                        // onError.
                        bufferPool.clear();
                        audioRecord.release();
                    }
                } else {
                    Logger.error("arta", "failed to initialize AudioRecord");
                    callback.onError(AudioRecordTask.this, new RuntimeException("failed to initialize AudioRecord"));
                }
            } catch (Exception e) {
                Logger.debug("arta", "AudioThread#run", e);
                callback.onError(AudioRecordTask.this, new RuntimeException("AudioThread#run error", e));
            }
            Logger.debug("arta", "AudioThread:finished");
        }
    }

    /**
     * Both methods are called on the capture thread.
     */
    public interface AudioCallback {
        void onAudioBuffer(AudioRecordTask task, MediaBuffer mediaBuffer);
        void onError(AudioRecordTask task, Exception e);
    }
}
