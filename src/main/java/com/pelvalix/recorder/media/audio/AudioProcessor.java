/*
 * Converts one audio source into the configured output format and passes it downstream, choosing
 * in prepare between three paths. If the source is already AAC at the target rate and channel
 * count with nothing to change, a TrackExtractor forwards the compressed samples and only retimes
 * them. Otherwise AudioDecoderImpl output, or TempoChanger output when the file cannot be used and
 * fallback is allowed, goes through processInput. There it is resampled for speed, converted to
 * the target channel count, volume-scaled and optionally mixed, then either encoded by
 * AudioEncoder or emitted as PCM. setNeedPcmOutput must be called before prepare, and signalEos
 * tears down whichever path was started.
 */
package com.pelvalix.recorder.media.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.pelvalix.recorder.media.encode.core.MediaEncoder;
import com.pelvalix.recorder.media.decoder.base.AudioDecoder;
import com.pelvalix.recorder.media.decoder.impl.AudioDecoderImpl;
import com.pelvalix.recorder.media.encode.audio.AudioEncoder;
import com.pelvalix.recorder.media.pipeline.MediaProcessor;
import com.pelvalix.recorder.media.pipeline.TrackExtractor;
import com.pelvalix.recorder.media.speed.SpeedConfig;
import com.pelvalix.recorder.media.speed.SpeedHelper;
import com.pelvalix.recorder.media.util.BufferRecycler;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.MediaFormatUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频处理器。
 */
public class AudioProcessor extends MediaProcessor {
    /**
     * Source file path; when it is empty or the file is missing, prepare either fails or takes the
     * fallback path.
     */
    private String path;
    private AudioProcessFormat format;

    /**
     * Used only on the pass-through path, where no decoding or encoding happens.
     */
    private TrackExtractor fileDecoder;
    private AudioDecoder decoder;
    /**
     * Non-null only on the fallback path; it makes computeSampleRate skip speed resampling and
     * lets deliverBuffer end the stream by time.
     */
    private TempoChanger tempoChanger;
    /** 音频编码器。 */
    private AudioEncoder encoder;
    /** 背景音乐 */
    private BackgroundAudioMixer bgm;

    /** 当前正在处理时的音频采样率。 */
    private int currentSampleRate;
    /** 源音频的采样频率，如果遇到无法获取音频格式，则以项目配置为准。 */
    private int sampleRate;
    /** 源音频的音频通道数，如果遇到无法获取音频格式，则以项目配置为准。 */
    private int channelCount;
    /** 重采样器。 */
    private AudioResampler resampler;
    /**
     * Decoded PCM collects in pendingBuffer until a resample pass runs, and that pass writes into
     * resampledBuffer; computeSampleRate sizes both for the current resampler.
     */
    private ByteBuffer pendingBuffer;
    private ByteBuffer resampledBuffer;

    /** 当前输出的pts，单位微妙。 */
    private long timeOffsetUs;
    /** 记录当前输入的pts。 */
    private long lastInputTimeUs;

    /**
     * Pool buffer being filled across processInput calls; it is delivered and cleared only when
     * full or at end of stream.
     */
    private MediaBuffer pendingOutput;
    private boolean needPcmOutput;
    /**
     * Total PCM bytes delivered so far; the output clock is derived from it.
     */
    private long processedBytes;

    private boolean allowFallback;

    /**
     * Gates the processing loops, pool waits and pool recycling; once cleared, in-flight work
     * stops and returned buffers are dropped.
     */
    private boolean running;
    private MediaFormat outputFormat;
    /** 当前音频的结束时间戳，用于判断何时结束。 */
    private long endTimeUs;

    private SpeedHelper speedController;
    /**
     * Pool of output buffers filled by allocateBuffers and refilled by bufferReleaser when a
     * consumer releases a buffer.
     */
    private final List<MediaBuffer> bufferPool = new ArrayList<>(3);

    public AudioProcessor(String path, AudioProcessFormat format) {
        this(path, format, null, false);
    }

    public AudioProcessor(String path, AudioProcessFormat format,
                          BackgroundAudioMixer bgm, boolean allowFallback) {
        running = false;
        processedBytes = 0;
        timeOffsetUs = 0;
        // A negative value means no input time has been seen yet, so the first adjustTimeUs call
        // only records a time and does not move timeOffsetUs.
        lastInputTimeUs = -1;
        if (format == null) {
            throw new IllegalArgumentException("The format is null!");
        }

        this.path = path;
        this.format = format;
        this.bgm = bgm;
        this.allowFallback = allowFallback;
        // Seeded from the requested format and later replaced by the source's real rate and
        // channels in updateFormat.
        sampleRate = format.sampleRate;
        channelCount = format.channels;
    }

    public AudioProcessFormat getFormat() {
        return format;
    }

    /**
     * Returns false only when fallback is disallowed and the source is unusable, when the encoder
     * fails to prepare, or when the decoder fails to prepare without fallback; on success running
     * is true.
     */
    public boolean prepare() {
        boolean fallback = false;
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            if (allowFallback) {
                fallback = true;
            } else {
                return false;
            }
        } else if (format.volume <= 0) {
            fallback = true;
        } else {
            fileDecoder = new TrackExtractor(path, true);
            MediaFormat mediaFormat = fileDecoder.prepare();
            // A missing track format or a failed seek to the start time is handled like a missing
            // file.
            if (mediaFormat == null || fileDecoder.seekTo(format.startUs,
                    format.endUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC) < 0) {
                fallback = true;
            } else if (!needToProcess(mediaFormat)) {
                // Pass-through: outputFormat is emitted unchanged when the extractor starts, so no
                // encoder or buffer pool is created.
                updateFormat(mediaFormat);
                fileDecoder.setListener(fileDecoderListener);
                fileDecoder.start();
                running = true;
                return true;
            } else {
                // The extractor is stopped here because the decoded path opens the file again
                // through the decoder.
                fileDecoder.stop();
            }
        }
        if (fallback && !allowFallback) {
            return false;
        }

        // A value of -1 never matches a real rate, so the first computeSampleRate call always
        // builds or clears the resampler.
        currentSampleRate = -1;
        resampler = null;
        // In encoder mode the pool is filled later from bgmListener.onFormatSet using the
        // encoder's maximum input size; in PCM mode it is allocated here.
        if (!needPcmOutput) {
            encoder = new AudioEncoder(
                    format.sampleRate, format.channels, false);
            encoder.setListener(bgmListener);
            if (!encoder.prepare()) {
                return false;
            }
            encoder.start();
        } else {
            allocateBuffers(getBufferSize());
        }

        // Created before the fallback branch, which may need it in readDurationUs.
        speedController = new SpeedHelper(format.speeds);
        if (!fallback) {
            decoder = new AudioDecoderImpl();
            decoder.setSource(path);
            if (!decoder.prepare()) {
                if (allowFallback) {
                    fallback = true;
                } else {
                    return false;
                }
            } else {
                decoder.setListener(decoderListener);
                decoder.configure(format.startUs, format.endUs, false);
                // Set before the decoder thread starts: processInput drops what it hands over
                // while not running.
                running = true;
                decoder.start();
            }
        }
        // On fallback the source format is assumed to equal the target, and endTimeUs marks when
        // deliverBuffer stops the stream; for example, a missing file with start 1,000,000 and end
        // 3,000,000 gives endTimeUs = timeOffsetUs + 2,000,000.
        if (fallback) {
            sampleRate = format.sampleRate;
            channelCount = format.channels;
            if (format.loop) {
                // -1 disables the time check in deliverBuffer, so a looping fallback never ends by
                // itself.
                endTimeUs = -1;
            } else {
                long duration;
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    duration = format.endUs - format.startUs;
                } else {
                    duration = readDurationUs(path);
                }
                endTimeUs = timeOffsetUs + duration;
            }
            tempoChanger = new TempoChanger(
                    format.sampleRate, format.channels);
            tempoChanger.setListener(tempoListener);
            tempoChanger.start();
        }
        running = true;
        return true;
    }

    private void updateFormat(MediaFormat format) {
        // Missing keys read as 0; these values feed the resampler and channel conversion in
        // processInput.
        outputFormat = format;
        sampleRate = MediaFormatUtil.getInt(format,
                MediaFormat.KEY_SAMPLE_RATE, 0);
        channelCount = MediaFormatUtil.getInt(format,
                MediaFormat.KEY_CHANNEL_COUNT, 0);
    }

    public void setNeedPcmOutput(boolean need) {
        needPcmOutput = need;
    }

    /**
     * Listeners are cleared before each release so no callback arrives on a released component;
     * the extractor is only stopped.
     */
    @Override
    public void signalEos() {
        running = false;
        if (decoder != null) {
            decoder.setListener(null);
            decoder.release();
        }
        if (tempoChanger != null) {
            tempoChanger.setListener(null);
            tempoChanger.release();
        }
        if (encoder != null) {
            encoder.setListener(null);
            encoder.release();
        }
        if (fileDecoder != null) {
            fileDecoder.setListener(null);
            fileDecoder.stop();
        }
    }

    @Override
    protected boolean notifyFinished() {
        // Tears down all components before the superclass reports completion.
        signalEos();
        return super.notifyFinished();
    }

    /**
     * Computes how long the selected range lasts after speed scaling, clamping format.endUs to the
     * file length in the shared format; for a 10 s file with start 2,000,000 and end 12,000,000,
     * endUs becomes 10,000,000 and the span 2,000,000 to 10,000,000 is scaled. Any runtime
     * failure, such as absent duration metadata failing to parse, yields 0.
     */
    private long readDurationUs(String path) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            long fileDurationUs = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            long startUs = Math.max(format.startUs, 0);
            if (format.endUs > fileDurationUs
                    || (format.endUs >= 0 && format.endUs < format.startUs)) {
                format.endUs = fileDurationUs;
            }
            // A negative end means the whole file from the start time.
            long endUs = format.endUs >= 0 ? format.endUs : fileDurationUs;
            duration = speedController.getScaledDuration(startUs, endUs);
        } catch (RuntimeException e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return duration;
    }

    /**
     * Returns false only for an AAC source whose rate and channels match the target, with volume
     * exactly 1, no background mixer, no speed segments and no PCM output; only then can
     * compressed samples be forwarded untouched.
     */
    private boolean needToProcess(MediaFormat format) {
        int sampleRate = MediaFormatUtil.getInt(format,
                MediaFormat.KEY_SAMPLE_RATE, 0);
        int channelCount = MediaFormatUtil.getInt(format,
                MediaFormat.KEY_CHANNEL_COUNT, 0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        Logger.debug("apor", "needToProcess:"
                + "<" + channelCount + " " + this.format.channels
                + ">, <" + sampleRate + " " + this.format.sampleRate
                + ">, <volume:" + this.format.volume + ">"
                + ", <has bgm:" + (bgm != null)
                + ">, <" + mime + ">"
                + ", <speed size:" + (this.format.speeds != null ? this.format.speeds.size() : null)
                + ">, <need pcm output:" + needPcmOutput + ">");
        return needPcmOutput
                || channelCount != this.format.channels
                || sampleRate != this.format.sampleRate
                || this.format.volume != 1f
                || bgm != null
                || !TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_AAC)
                || (this.format.speeds != null && !this.format.speeds.isEmpty());
    }

    /**
     * Returns the rate to resample to at timeUs: the target rate divided by the current speed, so
     * 44100 at speed 2 gives 22050, half the samples, which plays twice as fast at 44100. The
     * resampler is rebuilt only when pendingBuffer is empty, so buffered input is never resampled
     * with a new ratio; processInput flushes it first. No resampler is kept when the source rate
     * already equals the result.
     */
    private int computeSampleRate(long timeUs) {
        if (tempoChanger != null) {
            return format.sampleRate;
        }

        float speed = speedController.getSpeedAt(timeUs);
        int sampleRate = (int) (format.sampleRate / speed);
        if (currentSampleRate != sampleRate
                && (pendingBuffer == null || pendingBuffer.position() == 0)) {
            if (this.sampleRate != sampleRate) {
                // Input chunk size in bytes; the output buffer is sized from the resampler for
                // that same input.
                int bufferSize = channelCount * 8192;
                resampler = new AudioResampler(
                        this.sampleRate, sampleRate, channelCount, bufferSize);
                pendingBuffer = ByteBuffer.allocate(bufferSize);
                resampledBuffer = ByteBuffer.allocate(resampler.getOutputSize(bufferSize));
            } else {
                resampler = null;
            }
            currentSampleRate = sampleRate;
        }
        return sampleRate;
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        if (running) {
            return;
        }

        timeOffsetUs = timeUs;
    }

    /**
     * Advances timeOffsetUs by how far timeUs moved past the last input time and ignores times
     * that go backwards; with a last time of 1,000,000 and a new time of 1,023,219, the offset
     * grows by 23,219.
     */
    private synchronized long adjustTimeUs(long timeUs) {
        if (timeUs >= lastInputTimeUs) {
            if (lastInputTimeUs >= 0) {
                timeOffsetUs += timeUs - lastInputTimeUs;
            }
            lastInputTimeUs = timeUs;
        }
        return timeOffsetUs;
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    /**
     * Turns one input buffer into zero or more output buffers; it may be called from the decoder
     * or the tempo changer, and it always releases the input buffer.
     */
    private void processInput(MediaBuffer buffer) {
        ByteBuffer inputBuffer = buffer.data;
        inputBuffer.clear();
        inputBuffer.position(buffer.info.offset);
        inputBuffer.limit(buffer.info.offset + buffer.info.size);
        // End of stream is ignored when looping, because the decoder is restarted instead.
        boolean eos = !format.loop
                && (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // An empty end-of-stream buffer that arrives while data is still held gets a one-frame
        // window of 16-bit samples, so the loop runs once more and flushes it.
        if (eos && ((pendingBuffer != null && pendingBuffer.position() > 0)
                || pendingOutput != null) && inputBuffer.remaining() <= 0) {
            inputBuffer.position(0);
            inputBuffer.limit(channelCount * 2);
        }
        try {
            int inputSize;
            while (running && inputBuffer.remaining() > 0) {
                ByteBuffer pcmData;
                int sampleRate = computeSampleRate(buffer.info.presentationTimeUs);
                if (resampler == null) {
                    // Without a resampler the whole input is converted at once, so nothing is left
                    // over (inputSize 0).
                    pcmData = AudioBuffers.convertChannels(
                            inputBuffer, channelCount, format.channels);
                    inputSize = 0;
                } else {
                    // With an unchanged rate, more input is gathered until append reports the
                    // pending buffer complete, unless the stream is ending.
                    if (sampleRate == currentSampleRate
                            && !AudioBuffers.append(inputBuffer, pendingBuffer)
                            && !eos) {
                        pcmData = null;
                    } else {
                        // A rate change or the stream end forces a flush of pending data; if
                        // nothing is pending, the loop repeats so computeSampleRate can build the
                        // new resampler.
                        if (sampleRate != currentSampleRate || eos) {
                            if (pendingBuffer.position() <= 0) {
                                continue;
                            }
                            pendingBuffer.flip();
                        }
                        // Because && binds tighter than ||, the final flag is true on a rate
                        // change, or at end of stream once all input is used, which lets the
                        // resampler drain.
                        resampler.processBuffers(pendingBuffer, resampledBuffer,
                                pendingBuffer.remaining(),
                                sampleRate != currentSampleRate || eos
                                        && inputBuffer.remaining() <= 0
                        );
                        pcmData = AudioBuffers.convertChannels(resampledBuffer,
                                channelCount, format.channels);
                        pendingBuffer.clear();
                    }
                    inputSize = inputBuffer.remaining();
                }

                if (pcmData != null) {
                    // Only the last converted chunk of a finished stream may emit a partly filled
                    // output buffer.
                    boolean remainEos = eos && inputSize <= 0;
                    while (running && pcmData.remaining() > 0) {
                        if (pendingOutput == null) {
                            pendingOutput = obtainBuffer();
                        }
                        if (pendingOutput == null) {
                            return;
                        }

                        // A buffer is emitted when it fills up or when the stream ends, whichever
                        // comes first.
                        if (AudioBuffers.append(pcmData, pendingOutput.data)
                                || remainEos) {

                            // A partial final buffer is flipped so its size covers only the
                            // written bytes.
                            if (remainEos && pendingOutput.data.position() > 0) {
                                pendingOutput.data.flip();
                                pendingOutput.info.size = pendingOutput.data.remaining();
                            } else {
                                pendingOutput.info.size = pendingOutput.data.capacity();
                            }

                            if (format.volume != 1f) {
                                AudioBuffers.applyVolume(pendingOutput.data,
                                        pendingOutput.data, format.volume, 0,
                                        pendingOutput.data.remaining(),
                                        16);
                            }

                            int avail;
                            if (bgm != null) {
                                // The mixer receives the current output time so it can line up the
                                // background audio.
                                pendingOutput.info.presentationTimeUs = timeOffsetUs;
                                pendingOutput.timeUs  = timeOffsetUs;
                                avail = bgm.mix(pendingOutput, pendingOutput);
                                // A negative mix result means mixing failed; the buffer's own
                                // audio is kept at half volume instead.
                                if (avail < 0) {
                                    avail = pendingOutput.data.remaining();
                                    // 混音失败时将音量减半
                                    AudioBuffers.applyVolume(pendingOutput.data,
                                            pendingOutput.data, 0.5f, 0,
                                            pendingOutput.data.remaining(),
                                            16);
                                }
                            } else {
                                avail = pendingOutput.data.remaining();
                            }

                            // Only buffers with a positive byte count are delivered.
                            if (avail > 0) {
                                pendingOutput.info.offset = 0;
                                pendingOutput.info.size = avail;
                                processedBytes += avail;

                                // Converts bytes to microseconds for 16-bit samples; at 44100 Hz
                                // stereo a second is 176,400 bytes. With 4096-byte buffers the
                                // first call records 23,219 and leaves the offset at 0, and the
                                // second moves it to 23,220, so each buffer is stamped with its
                                // start time.
                                long us = processedBytes * 1000L * 1000L
                                        / (format.sampleRate * format.channels
                                        * 2L);
                                adjustTimeUs(us);

                                // Input flags are copied, so an end-of-stream flag reaches the
                                // last output buffer.
                                pendingOutput.info.set(pendingOutput.info.offset,
                                        pendingOutput.info.size, timeOffsetUs,
                                        buffer.info.flags);
                                pendingOutput.timeUs = timeOffsetUs;

                                deliverBuffer(pendingOutput);
                            }
                            pendingOutput = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even on the early return, so the source always gets its buffer back.
            buffer.release();
        }
    }

    /**
     * PCM mode strips the end flag and signals completion through notifyFinished instead; the
     * fallback path also ends here once output time reaches endTimeUs.
     */
    private void deliverBuffer(MediaBuffer buffer) {
        if (needPcmOutput) {
            buffer.info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            emitBuffer(buffer, true);
        } else {
            sendToEncoder(buffer);
        }
        if (tempoChanger != null && endTimeUs >= 0 && timeOffsetUs >= endTimeUs) {
            tempoChanger.release();
            if (needPcmOutput) {
                notifyFinished();
            } else {
                sendEos();
            }
        }
    }

    /**
     * Each call adds three direct buffers, with 2048 bytes used when the size is not positive.
     */
    private void allocateBuffers(int bufferSize) {
        if (bufferSize <= 0) {
            bufferSize = 2048;
        }

        for (int i = 0; i < 3; i++) {
            MediaBuffer buffer = new MediaBuffer(bufferReleaser,
                    ByteBuffer.allocateDirect(bufferSize),
                    new MediaCodec.BufferInfo());
            bufferPool.add(buffer);
        }
    }

    /**
     * Waits in 10 ms slices while running; it returns null once stopped or interrupted, which
     * makes processInput stop.
     */
    private MediaBuffer obtainBuffer() {
        MediaBuffer buffer = null;

        try {
            synchronized (bufferPool) {
                while (running && bufferPool.isEmpty()) {
                    bufferPool.wait(10);
                }
                if (!bufferPool.isEmpty()) {
                    buffer = bufferPool.remove(0);
                }
            }
        } catch (Exception e) {
            buffer = null;
        }

        return buffer;
    }

    /**
     * After stop, buffers are dropped rather than pooled; otherwise each one is reset and any
     * waiting obtainBuffer is woken.
     */
    private void recycleBuffer(MediaBuffer buffer) {
        synchronized (bufferPool) {
            if(!running) {
                return;
            }
            buffer.data.clear();
            buffer.info.flags = 0;
            buffer.info.size = 0;
            bufferPool.add(buffer);
            bufferPool.notifyAll();
        }
    }

    private void sendToEncoder(MediaBuffer buffer) {
        if (encoder != null) {
            encoder.encode(buffer);
        }
    }

    private void sendEos() {
        if (encoder != null) {
            // An empty buffer carrying only the end-of-stream flag tells the encoder to finish.
            MediaBuffer eos = new MediaBuffer(null, 0L);
            eos.info = new MediaCodec.BufferInfo();
            eos.info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            encoder.encode(eos);
        }
    }

    /**
     * Wired into every pool buffer, so releasing a buffer returns it to the pool; the clear flag
     * is not used.
     */
    private BufferRecycler bufferReleaser = new BufferRecycler() {
        @Override
        public void recycle(MediaBuffer buffer, boolean orClear) {
            recycleBuffer(buffer);
        }
    };
    private AudioDecoder.DecoderListener decoderListener = new AudioDecoder.DecoderListener() {
        @Override
        public void onReady(AudioDecoder decoder, boolean isVideo) {
            notifyReady();
        }

        @Override
        public void onError(AudioDecoder decoder, boolean isVideo, Exception error) {
            notifyError(error);
        }

        @Override
        public void onInputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {

        }

        @Override
        public void onOutputFormat(AudioDecoder decoder, boolean isVideo, MediaFormat format) {
            updateFormat(format);
        }

        @Override
        public void onBuffer(AudioDecoder decoder, boolean isVideo, MediaBuffer buffer) {
            processInput(buffer);
        }

        @Override
        public void onFlushed(AudioDecoder decoder, boolean isVideo) {

        }

        // When looping and still running, the decoder is flushed and restarted to play the range
        // again; otherwise the stream ends directly in PCM mode or through the encoder.
        @Override
        public void onEnded(AudioDecoder decoder, boolean isVideo) {
            decoder.stop();
            if (running && format.loop) {
                decoder.flush();
                decoder.restart();
            } else if (needPcmOutput) {
                notifyFinished();
            } else {
                sendEos();
            }
        }
    };

    /**
     * Listens to the AudioEncoder created in prepare.
     */
    private MediaEncoder.EncoderListener bgmListener = new MediaEncoder.EncoderListener() {
        @Override
        public void onStarted(MediaEncoder encoder, boolean isAudio) {
        }

        @Override
        public void onStopped(MediaEncoder encoder, boolean isAudio) {

        }

        @Override
        public void onError(MediaEncoder encoder, boolean isAudio, Exception error) {
            notifyError(error);
        }

        @Override
        public void onFormatSet(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
            // The pool is sized to the encoder's maximum input size so each delivered buffer fits
            // one encoder input.
            int bufferSize = 2048;
            if (format != null && format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int size = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (size > 0) {
                    bufferSize = size;
                }
            }
            allocateBuffers(bufferSize);
        }

        @Override
        public int onFormatChanged(MediaEncoder encoder, boolean isAudio, MediaFormat format) {
            emitFormat(format);
            return 0;
        }

        @Override
        public void onBuffer(MediaEncoder encoder, boolean isAudio, MediaBuffer buffer) {
            // The end flag is stripped from encoded output; completion is reported separately
            // through onFinished.
            buffer.info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            emitBuffer(buffer, false);
        }

        @Override
        public void onFinished(MediaEncoder encoder, boolean isAudio) {
            notifyFinished();
        }
    };

    /**
     * Feeds fallback audio through the same processInput path as decoded audio.
     */
    private TempoChanger.TempoListener tempoListener =
            new TempoChanger.TempoListener() {
                @Override
                public void onBuffer(MediaBuffer buffer) {
                    processInput(buffer);
                }
            };

    private TrackExtractor.ExtractListener fileDecoderListener
            = new TrackExtractor.ExtractListener() {
        @Override
        public void onStarted(TrackExtractor extractor, boolean audio) {
            notifyReady();
            emitFormat(outputFormat);
        }

        @Override
        public void onEnded(TrackExtractor extractor, boolean audio) {
            notifyFinished();
        }

        // Compressed samples are retimed onto the continuous output clock and forwarded without
        // decoding.
        @Override
        public void onBuffer(TrackExtractor extractor, boolean audio, MediaBuffer buffer) {
            buffer.timeUs = adjustTimeUs(buffer.timeUs);
            buffer.info.presentationTimeUs = buffer.timeUs;
            emitBuffer(buffer, false);
        }
    };

    /**
     * 音频处理格式，主要用于配置要把当前的音频转换成的格式。
     */
    public static class AudioProcessFormat {
        /** 转化后的采样率 */
        public int sampleRate;
        /** 转换后的音频通道数 */
        public int channels;
        /** 截取音频的起始时间戳 */
        public long startUs;
        /** 截取音频的结束时间戳 */
        public long endUs;
        /** 音量控制 */
        public float volume;
        /** 速率调节 */
        public List<SpeedConfig> speeds;
        /** 整体播放速率 */
        public float speed = 1f;
        /**
         * When true, end-of-stream flags are ignored, the decoder restarts at its end, and the
         * fallback path never ends by time.
         */
        public boolean loop;

        public AudioProcessFormat() {
        }

        /**
         * Leaves speeds null and speed at 1, so no speed segments apply.
         */
        public AudioProcessFormat(int rate, int channels,
                                  long start, long end, float volume) {
            sampleRate = rate;
            this.channels = channels;
            startUs = start;
            endUs = end;
            this.volume = volume;
            this.loop = false;
        }

        @Override
        public String toString() {
            return "AudioProcessFormat:" + hashCode()
                    + " <sampleRate:" + sampleRate
                    + " channels:" + channels
                    + " range:" + startUs + "~" + endUs
                    + " volume:" + volume
                    + " speeds:" + speeds + " loop:" + loop
                    + ">";
        }
    }
}
