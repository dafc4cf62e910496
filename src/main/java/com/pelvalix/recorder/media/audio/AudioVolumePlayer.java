/*
 * Plays a local audio file by decoding it with an AudioDecoder and writing the PCM to an
 * AudioTrack from a background PlaybackThread, with adjustable volume, speed and a start/end
 * range. The public methods drive a small state machine: setDataSource and prepare must come
 * before start, and a seek made before playback is stored and applied once playing. Decoder
 * callbacks feed the thread: the output format builds the AudioTrack, each decoded buffer is
 * queued, and a decoder seek flushes the queue. The thread drains the queue one chunk at a time,
 * resampling or scaling volume as needed, updates the position, and reports completion or write
 * errors through the listeners.
 */
package com.pelvalix.recorder.media.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvalix.recorder.media.decoder.base.AudioDecoder;
import com.pelvalix.recorder.media.decoder.impl.AudioDecoderImpl;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.MediaFormatUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
    通过AudioTrack播放音频文件，支持音量、速度和播放区间控制。
 */
public class AudioVolumePlayer {

    /**
     * prepare sets READY (or IDLE on failure), start sets PLAYING, end of stream or a seek past
     * the range end sets COMPLETE, and release, also called on decoder error, resets to IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_COMPLETE = 3;

    /**
     * Playback window in microseconds; -1 in a field marks that bound as unset, and seekTo then
     * falls back to durationMs for the end.
     */
    private class TimeRange {
        long startUs; // start in us
        long endUs; // end in us
        TimeRange(long start, long end) {startUs = start; endUs = end;}
    }

    private int state = STATE_IDLE;
    private String filePath;
    private float volume = 1.0f;
    private float speed = 1.0f;
    private final TimeRange range = new TimeRange(-1, -1);
    /**
     * The requested play/pause intent, set by start and cleared by pause, release and completion;
     * isPlaying also requires a non-IDLE state.
     */
    private boolean playing = false;
    /**
     * A seek requested before playback began, applied by start; -1 means none.
     */
    private long pendingSeekMs = -1;

    /**
     * Written by seekTo and by the playback thread from the timestamp of the sample whose chunk is
     * about to be written.
     */
    private int position = 0; // current playing position in ms
    /**
     * Taken from the input format's KEY_DURATION in microseconds divided by 1000; stays 0 until
     * the decoder reports it or when the key is absent.
     */
    private int durationMs = 0;
    private CompletionListener completionListener;
    private ErrorListener errorListener;

    private AudioDecoder decoder;
    /**
     * Links the decoder to the playback thread; eos records whether the last buffer carried the
     * end-of-stream flag so onEnded does not queue a second one, and setupFailed carries an
     * AudioTrack setup failure from onOutputFormat to onStopped.
     */
    private AudioDecoder.DecoderListener decoderListener = new AudioDecoder.DecoderListener() {
        boolean eos = false;
        private boolean setupFailed = false;

        @Override
        public void onReady(AudioDecoder audioDecoder, boolean isVideo) {}

        @Override
        public void onStopped(AudioDecoder audioDecoder, boolean isVideo) {
            // Stopping the thread releases the AudioTrack and drops queued samples; the setup
            // failure is reported here because onOutputFormat stopped the decoder after the track
            // could not be built.
            playbackThread.stop();
            if (setupFailed && errorListener!=null) {
                errorListener.onError(AudioVolumePlayer.this, new RuntimeException("AudioTrack setup failed"));
            }
            // Cleared so a single failure is reported once.
            setupFailed = false;
        }
        @Override
        public void onError(AudioDecoder audioDecoder, boolean isVideo, Exception e) {
            playbackThread.stop();
            if (errorListener!=null) errorListener.onError(AudioVolumePlayer.this, e);
            // The whole player is released, so prepare must be called again before further
            // playback.
            release();
        }
        @Override
        public void onInputFormat(AudioDecoder audioDecoder, boolean isVideo, MediaFormat format) {
            durationMs = (int) (MediaFormatUtil.getLong(format, MediaFormat.KEY_DURATION, 0L)/1000);
        }

        @Override
        public void onOutputFormat(AudioDecoder audioDecoder, boolean isVideo, MediaFormat format) {
            int sampleRate = MediaFormatUtil.getInteger(format, MediaFormat.KEY_SAMPLE_RATE, 0);
            int channelCount = MediaFormatUtil.getInteger(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
            // A channel count missing from the format arrives as 0, and any count outside 1 to 8
            // makes start return false, which stops the decoder and leads to the error report in
            // onStopped.
            if (!playbackThread.start(sampleRate, channelCount)) {
                setupFailed = true;
                playbackThread.stop();
                audioDecoder.stop();
            }
        }

        /** Called for every generated sample */
        @Override
        public void onBuffer(AudioDecoder audioDecoder, boolean isVideo, MediaBuffer sample) {
            // The buffer is queued either way; its end-of-stream flag is what tells writeSample to
            // finish.
            eos = (sample.info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            playbackThread.enqueue(sample);
        }

        @Override
        public void onEnded(AudioDecoder audioDecoder, boolean isVideo) {
            // Paused rather than stopped, so the COMPLETE branch of start can seek and resume it;
            // the end-of-stream buffer is queued only if the decoder did not already deliver one,
            // so completion fires once.
            audioDecoder.pause();
            if (!eos) {
                eos = true;
                playbackThread.enqueue(MediaBuffer.createEndOfStream());
            }
        }
    };
    private AudioDecoder.DecoderSeekListener seekListener = new AudioDecoder.DecoderSeekListener() {
        @Override
        public void onSeek(AudioDecoder audioDecoder, boolean isVideo) {
            // Queued PCM from the old position is dropped so it is not played after the decoder
            // has moved.
            playbackThread.flush();
        }
    };

    /**
     * Created once with the player and reused across prepare calls; its AudioTrack is rebuilt on
     * each output format.
     */
    private final PlaybackThread playbackThread = new PlaybackThread();

    /**
     * Accepts only a non-empty path to an existing file and returns false otherwise, leaving any
     * earlier path in place; prepare checks the file again.
     */
    public boolean setDataSource(String path) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            this.filePath = path;
            return true;
        }
        return false;
    }

    public void setVolume(float volume) {
        // No upper bound: gains above AudioTrack.getMaxVolume are applied by scaling the samples
        // in software.
        if (volume<0.0f) throw new IllegalArgumentException("Make sure volume >= 0");
        // Only stored; the playback thread applies it to each chunk as that chunk is produced.
        this.volume = volume;
    }

    // 1.0 means not change current playing speed. > 1.0 will increase playing speed. 0.5 will slow down the playing speed
    public void setSpeed(float speed) {
        if (speed<=0.0f) throw new IllegalArgumentException("Make sure speed > 0");
        // Only stored; applyPlaybackRate reads it for every new chunk.
        this.speed = speed;

    }

    /**
     * pair.first: start in ms; pair.second: end in ms
     */
    public void setRange(Pair<Integer, Integer> rangeMs) {
        // Seeks to the new start only when not playing; while playing, the range goes to the
        // decoder without moving the playhead.
        setRange(rangeMs, !isPlaying());
    }

    /**
     * pair.first: start in ms; pair.second: end in ms
     */
    public void setRange(Pair<Integer, Integer> rangeMs, boolean seek) {
        // A null pair clears both bounds to -1 without passing anything to a running decoder.
        if (rangeMs == null) {
            range.startUs = -1;
            range.endUs = -1;
        } else setRange(rangeMs.first, rangeMs.second, seek);
    }

    /**
     * Start and end in ms
     */
    public void setRange(int startMs, int endMs, boolean seek) {
        // Milliseconds are widened to long before multiplying, so 3,000,000 ms becomes
        // 3,000,000,000 us without int overflow.
        range.startUs = startMs*1000L;
        range.endUs = endMs*1000L;
        if (seek) {
            // Before playback seekTo only records a pending seek, so position is set here directly
            // for getPosition.
            seekTo(startMs);
            position = startMs;
        } else if (decoder != null) {
            decoder.updateRange(range.startUs, range.endUs, true, false);
        }
    }

    /**
     * 设置结束播放的时间
     *
     * @param endMs 在endMs毫秒处结束播放
     */
    public void setEndTime(int endMs) {
        range.endUs = endMs*1000L;
        if (decoder != null) {
            // Keeps reading from the current position when it is still before the new end,
            // otherwise uses the range start; e.g. position 5000 ms with endMs 8000 gives a start
            // of 5,000,000 us.
            long startTimeUs = position< endMs ? position*1000L: range.startUs;
            decoder.updateRange(startTimeUs, range.endUs, true, false);
            // Resumed because onEnded pauses the decoder when it reaches the old end.
            if (isPlaying()) decoder.resume();
        }
    }

    /**
     * Builds a fresh decoder each time, releasing any previous one; if the decoder fails to
     * prepare the player drops to IDLE and returns false, while a missing file returns false
     * without touching state or the old decoder.
     */
    public boolean prepare() {
        Logger.log("avp", "prepare AudioVolumePlayer");
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            if (decoder != null) decoder.release();
            decoder = new AudioDecoderImpl();
            decoder.setDataSource(filePath);
            decoder.setListener(decoderListener);
            decoder.setSeekListener(seekListener);
            decoder.setLooping(false);
            if (decoder.prepare()) {
                // The range set before prepare is passed to the decoder here and again when start
                // leaves READY.
                decoder.setRange(range.startUs, range.endUs);
                state = STATE_READY;
                return true;
            } else {
                decoder.release();
                decoder = null;
                state = STATE_IDLE;
                return false;
            }
        }
        return false;
    }

    public boolean isPlaying() {
        return state!=STATE_IDLE && playing;
    }

    public void start() {
        Logger.log("avp", "start when state is " + stateName(state));
        // Ignored until prepare succeeds; from READY the decoder is started with the current
        // range, from COMPLETE it first seeks back to the range start (or 0) and then resumes, and
        // from PLAYING it only resumes.
        if (state == STATE_IDLE) return;
        if (decoder != null) {
            playing = true;
            if (state == STATE_READY) {
                decoder.setRange(range.startUs, range.endUs);
                decoder.start();
            } else {
                if (state == STATE_COMPLETE) {
                    // reach end, restart
                    seekTo(range.startUs>0 ? range.startUs/1000 : 0);
                }
                decoder.resume();
            }
            state = STATE_PLAYING;
            // A seek made before playback was only stored; with the state now PLAYING, seekTo
            // applies it and clears pendingSeekMs.
            if (pendingSeekMs != -1) {
                seekTo(pendingSeekMs);
            }
            // Wakes the playback thread, which waits while paused.
            playbackThread.resume();
        }
    }

    public void pause() {
        Logger.log("avp", "pause when state is " + stateName(state));
        if (state == STATE_IDLE) return;
        // Only the writer thread and the decoder are paused; the AudioTrack itself is not paused
        // here.
        playing = false;
        playbackThread.pause();
        if (decoder != null) {
            decoder.pause();
        }
    }

    /**
     * @param ms Position in millisecond
     */
    public void seekTo(long ms) {
        Logger.log("avp", "seek to "+ms+" ms when state is " + stateName(state));
        // Before playback the target is only remembered for start to apply.
        if (state == STATE_IDLE || state==STATE_READY || decoder == null) {
            pendingSeekMs = ms;
        } else {
            pendingSeekMs = -1;
            // Set at once so getPosition reports the target before any audio from it is written.
            position = (int) ms;
            // End bound in ms: the range end if set, otherwise the duration; e.g. endUs -1 and
            // durationMs 60000 gives 60000.
            int endMs = (int) (range.endUs >= 0 ? range.endUs/1000 : durationMs);
            if (state == STATE_PLAYING) {
                // Thread and decoder are paused and queued PCM flushed before the range changes,
                // so no audio from the old position is written afterwards; a target at or past the
                // end marks COMPLETE so a later start seeks back to the range start.
                playbackThread.pause();
                playbackThread.flush();
                decoder.pause();
                if (ms >= endMs) {
                    state = STATE_COMPLETE;
                }
            } else if (state == STATE_COMPLETE) {
                // Seeking back inside the range from COMPLETE makes the player PLAYING again, but
                // the decoder and thread resume only if the playing flag is still set.
                if (ms < endMs) {
                    state = STATE_PLAYING;
                }
            }
            // The decoder reads from the target, converted to microseconds, up to the unchanged
            // end.
            decoder.setRange(ms*1000, range.endUs);
            if (isPlaying()) {
                decoder.resume();
                playbackThread.resume();
            }
        }
    }

    public void release() {
        // Stopping the thread releases the AudioTrack and lets its loop exit; prepare is needed
        // before the player can start again.
        state = STATE_IDLE;
        playing = false;
        playbackThread.stop();
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return durationMs;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Used only to name states in log lines.
     */
    private String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_READY:
                return "STATE_READY";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_COMPLETE:
                return "STATE_COMPLETE";
            default:
                return "STATE_UNKNOWN";
        }
    }

    public interface CompletionListener {
        /**
         * Called when the playback completes.
         *
         * @param player the {@link AudioVolumePlayer} that completed playback.
         */
        void onCompletion(AudioVolumePlayer player);
    }

    public interface ErrorListener {
        /**
         * Called when the playback errors.
         *
         * @param player the {@link AudioVolumePlayer} that reached an error.
         */
        void onError(AudioVolumePlayer player, Exception e);
    }

    /**
     * Worker that blocks on this object's monitor until samples are queued and it is not paused,
     * then pushes PCM chunks to the AudioTrack. Queue and AudioTrack access, including enqueue,
     * flush, pause and writeSample, all happen under this same lock.
     */
    private class PlaybackThread implements Runnable {
        private AudioTrack audioTrack = null;
        private ByteBuffer scratchBuffer;
        private ByteBuffer inputBuffer;
        private ByteBuffer mixBuffer;
        private ByteBuffer stretchedBuffer;
        /**
         * Decoded buffers waiting to be written; each is released when consumed, flushed, dropped
         * or stopped.
         */
        private final List<MediaBuffer> pendingSamples = new ArrayList<>(6); // decoded PCM buffers;
        private int sampleRate;
        private int channels;
        /**
         * Set only below API 23 when speed is not 1.0; resamples inputBuffer into stretchedBuffer.
         */
        private AudioResampler stretcher;
        private boolean paused = false;
        /**
         * Output rate the stretcher and its buffers were built for; -1 until first set.
         */
        private int cachedRate = -1;
        /** remaining input size to be processed at previous turn */
        private int remainingBytes;
        /** remaining output size to be writen to AudioTrack at previous turn */
        private int chunkRemaining;

        /**
         * Maps a channel count to an AudioTrack output mask; counts outside 1 to 8 throw, which
         * start turns into a false return.
         */
        private int channelMask(int channelCount) {
            int channelCfg;
            switch (channelCount) {
                case 1:
                    channelCfg = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    channelCfg = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                case 3:
                    channelCfg = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 4:
                    channelCfg = AudioFormat.CHANNEL_OUT_QUAD;
                    break;
                case 5:
                    channelCfg = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                    break;
                case 6:
                    channelCfg = AudioFormat.CHANNEL_OUT_5POINT1;
                    break;
                case 7:
                    channelCfg = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                    break;
                case 8:
                    // Below API 23 an 8-channel mask is assembled from 5.1 plus the two
                    // front-of-centre channels.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        channelCfg = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER |
                                AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
                    } else {
                        // Only available from API 23
                        channelCfg = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported channel count: " + channelCount);
            }
            return channelCfg;
        }

        /**
         * Called on each output format: an existing track is released and replaced, and the worker
         * thread is spawned only when no track exists.
         */
        public synchronized boolean start(int sampleRate, int channels) {
            if (audioTrack != null) {
                audioTrack.release();
            } else {
                new Thread(this, "audio volume player").start();
            }
            try {
                // Leftover PCM from the previous format is discarded before the new track is
                // built.
                flush();
                this.sampleRate = sampleRate;
                this.channels = channels;
                int channelCfg = channelMask(channels);
                int bufferSize = computeBufferSize(sampleRate, channels);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelCfg,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
                // The track starts playing immediately and the writer is unpaused; any exception,
                // including an unsupported channel count, is printed and reported as false.
                audioTrack.play();
                resume();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Four times the platform minimum, capped at 750 ms of 16-bit PCM when that cap exceeds
         * the minimum; e.g. 44100 Hz stereo gives a cap of 44100*0.75*2*2 = 132300 bytes, so a
         * larger 4x minimum is cut to 132300.
         */
        private int computeBufferSize(int sampleRate, int channels) {
            int channelCfg = channelMask(channels);
            int minBuffer = AudioTrack.getMinBufferSize(sampleRate,
                    channelCfg,
                    AudioFormat.ENCODING_PCM_16BIT);
            int bufferSize = minBuffer*4;
            final int maxDurationUs = 750000; // 750ms
            int maxBufferSize = (int) ((sampleRate * (long)maxDurationUs * channels * 2L) / 1000000L);
            if (maxBufferSize > minBuffer && bufferSize > maxBufferSize)
                bufferSize = maxBufferSize;
            Logger.log("avp", "minBuffer:" + minBuffer + " maxBufferSize:" + maxBufferSize + " bufferSize:" + bufferSize);
            return bufferSize;
        }

        /**
         * Releases the track, drops the queue and wakes the worker, which then sees no track and
         * leaves its loop.
         */
        public synchronized void stop() {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            for (MediaBuffer buffer : pendingSamples) {
                buffer.release();
            }
            pendingSamples.clear();
            notifyAll();
        }

        /**
         * With no track (never started, stopped or setup failed) samples are released instead of
         * queued.
         */
        public synchronized void enqueue(MediaBuffer sample) {
            if (audioTrack!=null) {
                pendingSamples.add(sample);
                notifyAll();
            } else {
                sample.release();
            }
        }

        public synchronized void setVolume(float volume) {
            if (audioTrack != null) {
                audioTrack.setVolume(volume);
            }
        }

        /**
         * Drops queued samples and partly processed data and zeroes the carry-over counters, so
         * the next sample starts a fresh chunk.
         */
        public synchronized void flush() {
            for (MediaBuffer buffer : pendingSamples) {
                buffer.release();
            }
            pendingSamples.clear();
            if (inputBuffer != null) inputBuffer.clear();
            if (stretchedBuffer != null) stretchedBuffer.clear();
            if (mixBuffer != null) mixBuffer.clear();
            remainingBytes = 0;
            chunkRemaining = 0;
        }

        public synchronized void pause() {
            paused = true;
            notifyAll();
        }

        public synchronized void resume() {
            paused = false;
            notifyAll();
        }

        @Override
        public void run() {
            boolean writeError = false;
            outer:
            while (true) {
                synchronized (this) {
                    while (true) {
                        try {
                            // Waits while a track exists but there is nothing to write or the
                            // thread is paused; a null track ends the wait and then the loop.
                            if (audioTrack != null && (pendingSamples.isEmpty() || paused)) wait();
                            else break;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();  // restores interrupt flag
                            break outer;
                        }
                    }
                    if (audioTrack == null) {
                        break;
                    }
                    if (!pendingSamples.isEmpty()) {
                        // Only the head sample is handled per turn; a partly written sample stays
                        // at the head and is retried on the next turn.
                        MediaBuffer sample = pendingSamples.get(0);
                        if (sample != null) {
                            int ret = writeSample(sample);
                            if (ret == 1) {
                                pendingSamples.remove(sample);
                                sample.release();
                            } else if (ret == 3) {
                                pendingSamples.remove(sample);
                                sample.release();
                                // Completion is reported only when the end-of-stream sample leaves
                                // the queue empty; the listener runs on this thread while the lock
                                // is held.
                                if (pendingSamples.isEmpty()) {
                                    state = STATE_COMPLETE;
                                    playing = false;
                                    if (completionListener != null) {
                                        completionListener.onCompletion(AudioVolumePlayer.this);
                                    }
                                }
                            } else if (ret == 2) {
                                // A negative write result ends the loop; release and the error
                                // callback run after the lock has been dropped.
                                writeError = true;
                                break;
                            }
                        }
                    }
                }
                // Sleeps outside the lock so enqueue, pause and flush can get in; in other states
                // the loop goes straight back to waiting.
                if (state == STATE_PLAYING) {
                    try {
                        Thread.sleep(10); // avoid being busy
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (writeError) {
                release();
                if (errorListener != null) {
                    errorListener.onError(AudioVolumePlayer.this, new RuntimeException("AudioTrack write error"));
                }
            }
        }

        /** Returns 0: sample not fully consumed yet; 1: sample consumed; 2: write AudioTrack failed; 3: eos detected */
        private int writeSample(MediaBuffer sample) {
            boolean eos = (sample.info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // A new sample starts with its full size as the bytes left to consume; a non-zero
            // value means an earlier call left part of this sample.
            if (remainingBytes == 0) remainingBytes = sample.info.size;

            // A new chunk is produced only after the previous one is fully written, so one chunk
            // may take several non-blocking writes across turns.
            if (chunkRemaining == 0) {
                chunkRemaining = processBuffer(sample.data, eos);
                // Bytes of the sample not yet taken by processBuffer; 0 means it can be dropped
                // once its chunk is written.
                remainingBytes = sample.data.remaining();
                if (chunkRemaining > 0) {
                    applyVolume(mixBuffer, 0, chunkRemaining);
                    // Position follows the timestamp of the sample feeding this chunk, in ms.
                    position = (int) (sample.timeUs/1000);
                }
            }
            if (chunkRemaining > 0) {
                // Non-blocking: when the track buffer is full fewer bytes are taken and the rest
                // is written on a later turn.
                int writeSize = audioTrack.write(mixBuffer, chunkRemaining, AudioTrack.WRITE_NON_BLOCKING);
                if (writeSize >= 0) chunkRemaining -= writeSize;
                else return 2;
            }
            if (chunkRemaining == 0) {
                if (eos) return 3;
                // Past the range end the rest of the sample is discarded by reporting it consumed.
                if (range.endUs > 0 && position * 1000L > range.endUs) {
                    return 1;
                }
            }
            // Otherwise 1 once the sample is used up, 0 to keep it at the head for another chunk.
            return remainingBytes == 0 && !eos ? 1 : 0;
        }

        /** @return rate */
        private int applyPlaybackRate() {
            // From API 23 the track applies the speed itself (pitch moves with it) and the rate
            // stays the source rate; below that the resampled rate is returned and the stretcher
            // rebuilt when it changes, but only once inputBuffer holds no pending input.
            int rate;
            if (Build.VERSION.SDK_INT >= 23) {
                PlaybackParams playbackParams = audioTrack.getPlaybackParams();
                playbackParams.setSpeed(speed);
                playbackParams.setPitch(speed);
                audioTrack.setPlaybackParams(playbackParams);
                rate = sampleRate;
            } else {
                // Example: 44100 Hz at speed 2.0 gives 22050; the stretcher converts to 22050 Hz
                // while the track still plays at 44100, so audio runs twice as fast and higher.
                rate = (int) (sampleRate/ speed);
                if (cachedRate != rate && (inputBuffer == null || inputBuffer.position() == 0)) {
                    if (sampleRate != rate) {
                        // One input batch: 4096 frames of 16-bit samples for every channel.
                        int bufferSize = channels*4096*2;
                        stretcher = new AudioResampler(sampleRate, rate, channels, bufferSize);
                        if (inputBuffer == null || inputBuffer.capacity()<bufferSize) {
                            inputBuffer = ByteBuffer.allocateDirect(bufferSize);
                        }
                        inputBuffer.clear();
                        // The output buffer is sized by the stretcher for one full input batch.
                        bufferSize = stretcher.getOutputSize(bufferSize);
                        if (stretchedBuffer == null || stretchedBuffer.capacity()<bufferSize) {
                            stretchedBuffer = ByteBuffer.allocateDirect(bufferSize);
                        }
                        stretchedBuffer.clear();
                    } else {
                        stretcher = null;
                    }
                    cachedRate = rate;
                }
            }
            return rate;
        }

        private int processBuffer(ByteBuffer src, boolean eos) {
            // Returns the chunk size left in mixBuffer, 0 if nothing is ready; without a stretcher
            // the sample is copied into scratchBuffer, with one the input accumulates in
            // inputBuffer and is resampled only after append returns true, at end of stream, or
            // when the rate changed.
            int rate = applyPlaybackRate();
            if (stretcher == null) { // no need to change playback rate
                if (src.remaining() > 0) {
                    if (scratchBuffer == null || scratchBuffer.capacity()<src.capacity()) {
                        scratchBuffer = ByteBuffer.allocateDirect(src.capacity());
                    }
                    mixBuffer = scratchBuffer;
                    mixBuffer.clear();
                    if (!AudioBuffers.append(src, mixBuffer)) {
                        mixBuffer.flip();
                    }
                } else return 0;
            } else {
                // Keeps accumulating while the rate is unchanged and append returns false; at end
                // of stream a partial batch is pushed through.
                if (rate == cachedRate && !AudioBuffers.append(src, inputBuffer) && !eos) {
                    return 0;
                }
                // When the rate changed, the batch so far is drained with the old stretcher and
                // flagged as final; the next call then rebuilds it for the new rate.
                if (rate != cachedRate || eos) {
                    if (inputBuffer.position() <= 0) return 0;
                    inputBuffer.flip();
                }
                stretcher.processBuffers(inputBuffer, stretchedBuffer, inputBuffer.remaining(),
                        rate != cachedRate || (eos && src.remaining() <= 0));
                inputBuffer.clear();
                mixBuffer = stretchedBuffer;
            }
            return mixBuffer.remaining();
        }

        private void applyVolume(ByteBuffer src, int offset, int size) {
            // Gains up to AudioTrack.getMaxVolume use the track's own gain; larger gains scale the
            // 16-bit samples into scratchBuffer and set the track gain to 1, so the two are never
            // combined.
            if (volume != 1.0f) {
                if (volume <= AudioTrack.getMaxVolume()) {
                    AudioVolumePlayer.this.playbackThread.setVolume(volume);
                } else {
                    if (scratchBuffer == null || scratchBuffer.capacity() < size) {
                        scratchBuffer = ByteBuffer.allocateDirect(size);
                    }
                    mixBuffer = scratchBuffer;
                    mixBuffer.clear();
                    AudioBuffers.applyVolume(src, mixBuffer, volume, offset, size, 16);
                    AudioVolumePlayer.this.playbackThread.setVolume(1f);
                    return;
                }
            } else AudioVolumePlayer.this.playbackThread.setVolume(1f);
            // mixBuffer is left pointing at the unscaled chunk.
            mixBuffer = src;
        }
    }
}
