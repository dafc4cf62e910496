/*
 * Mixes background music files into a stream of PCM blocks, choosing by block timestamp which
 * MixInput is active. Sources are sorted by the start of their videoRange; mix drops the current
 * source once block time passes its range and opens the next one as an AudioProcessor when block
 * time enters its range. The processor hands decoded PCM on its own thread to frameListener, which
 * fills a small queue that mix drains, both coordinating through this object's monitor. start must
 * be called before mixing, and release is final.
 */
package com.pelvalix.recorder.media.audio;

import android.util.Pair;

import com.pelvalix.recorder.media.pipeline.MediaProcessor;
import com.pelvalix.recorder.media.util.MediaBuffer;
import com.pelvalix.recorder.media.util.TimeUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackgroundAudioMixer {

    /**
     * enabled gates both the producer and mix; release clears it and sets released so start cannot
     * enable it again.
     */
    private boolean enabled = false;
    private boolean released = false;
    private List<MixInput> sources;
    private MixInput currentSource;
    private AudioProcessor.AudioProcessFormat trackConfig;
    private AudioProcessor currentTrack;
    private ByteBuffer mixBuffer;


    //////////////// for sync between callback and main thread process /////////////////////
    private final List<MediaBuffer> pendingSamples = new ArrayList<>(); // decoded PCM buffers;
    /**
     * Set by the track listener when the current processor ends; cleared by prepareTrack.
     */
    private boolean sourceEnded = false;
    private MediaProcessor.Listener trackListener = new MediaProcessor.Listener() {
        @Override
        public void onEvent(MediaProcessor processorClip, int event, Object arg, boolean isVideo) {
            // events 1 and 2 end the current track
            synchronized (BackgroundAudioMixer.this) {
                if ((event == 1 || event == 2) &&
                        processorClip == currentTrack) {
                    sourceEnded = true;
                }
            }
        }
    };
    /**
     * Blocks the decoding thread while five samples are queued, and drops samples that arrive
     * while disabled, after an interrupt, or from a processor that is no longer currentTrack; it
     * returns true in every case.
     */
    private MediaProcessor.FrameFilter frameListener = new MediaProcessor.FrameFilter() {

        @Override
        public boolean filter(MediaProcessor processor, MediaBuffer sample, boolean isVideo) {
            synchronized (BackgroundAudioMixer.this) {
                if (!enabled) { // throw away
                    sample.release();
                    return true;
                }
                try {
                    while (enabled && processor == currentTrack && pendingSamples.size()>=5) {
                        BackgroundAudioMixer.this.wait();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    sample.release();
                    return true;
                }
                if (enabled && processor == currentTrack) {
                    pendingSamples.add(sample);
                    BackgroundAudioMixer.this.notifyAll();
                    return true;
                } else {
                    sample.release();
                    return true;
                }
            }
        }
    };
    //////////////// end for sync between callback and main thread process /////////////////////

    public BackgroundAudioMixer(List<MixInput> mixInputs, int sampleRate, int channels) {
        this.sources = mixInputs;
        // The difference is clamped to -1..1 before the int cast, so a 3,000,000,000 us gap, which
        // would overflow int, still yields 1.
        Collections.sort(this.sources, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByVideoStart((MixInput)o1, (MixInput)o2);
            }

            // ascending
            public int compareByVideoStart(MixInput o1, MixInput o2) {
                return (int) Math.max(Math.min(TimeUtil.getStart(o1.videoRange) - TimeUtil.getStart(o2.videoRange), 1), -1);
            }
        });

        // One format object is reused for every track; prepareTrack overwrites its range, volume
        // and loop.
        this.trackConfig = new AudioProcessor.AudioProcessFormat();
        trackConfig.sampleRate = sampleRate;
        trackConfig.channels = channels;
    }

    public boolean start() {
        if (released) throw new IllegalStateException("BackgroundAudioMixer has been released!");
        enabled = true;
        return true;
    }

    public synchronized void release() {
        released = true;
        enabled = false;
        releaseTrack();
    }

    public int getSampleRate() {
        return trackConfig.sampleRate;
    }

    public int getChannelCount() {
        return trackConfig.channels;
    }

    /**
     * Replaces the current processor with one for source; a null musicRange becomes -1 bounds. A
     * failed prepare leaves no current track and returns false, and mix then removes the source.
     */
    private synchronized boolean prepareTrack(MixInput source) {
        if (!enabled) return false;
        Pair<Long, Long> rangeUs = source.musicRange;
        trackConfig.startUs = rangeUs!=null ? rangeUs.first : -1;
        trackConfig.endUs = rangeUs!=null ? rangeUs.second : -1;
        trackConfig.volume = source.volume;
        trackConfig.loop = source.loop;
        releaseTrack();
        currentTrack = new AudioProcessor(source.path, trackConfig);
        currentTrack.setListener(trackListener);
        currentTrack.setFrameFilter(frameListener);
        currentTrack.setNeedPcmOutput(true);
        inputExhausted = false;
        sourceEnded = false;
        // Wakes a producer still waiting on the old track so it re-checks and drops its sample.
        notifyAll();
        if (!currentTrack.prepare()) {
            currentTrack.finish();
            currentTrack = null;
            return false;
        }
        return true;
    }

    /**
     * Detaches and finishes the processor, releases queued samples and wakes any blocked producer.
     */
    private synchronized void releaseTrack() {
        if (currentTrack != null) {
            currentTrack.setListener(null);
            currentTrack.finish();
            currentTrack = null;
        }
        for (MediaBuffer sample : pendingSamples) {
            sample.release();
        }
        pendingSamples.clear();
        notifyAll();
    }

    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Set once the music has ended and silence was mixed; mix then returns -1 until a new track is
     * prepared.
     */
    private boolean inputExhausted = false;

    /**
     * @param input PCM input samples, a block of source PCM
     * @param output PCM output samples, mixed samples will be written here
     * @return output size if there's output data ready, 0 if no data ready, -1 if there's nothing to mix
     */
    public int mix(MediaBuffer input, MediaBuffer output) {
        // Sources are used in order: once block time passes the current range that source is
        // removed and the next one is considered.
        if (currentSource!=null && TimeUtil.isAfter(input.timeUs, currentSource.videoRange)) {
            sources.remove(currentSource); // drop current source
            currentSource = null;
        }
        if (sources.isEmpty()) return -1;
        if (currentSource == null) { // check config for source switch
            MixInput source = sources.get(0);
            // Returns -1 until block time enters the first remaining source's range; a source
            // whose track fails to open is dropped.
            if (TimeUtil.isInRange(input.timeUs, source.videoRange)) { // current time fits in next config
                if (!prepareTrack(source)){ // init failed, remove source from list
                    sources.remove(source);
                    return -1;
                }
                currentSource = source;
            } else {
                return -1;
            }
        }

        if (inputExhausted) return -1;

        synchronized (this) {
            // Heap buffer sized to the input capacity, zero-filled and limited to the input's
            // remaining bytes, so any unfilled part mixes as silence.
            if (mixBuffer == null || mixBuffer.capacity() < input.data.remaining()) {
                mixBuffer = ByteBuffer.allocate(input.data.capacity());
            }
            mixBuffer.clear();
            mixBuffer.position(0);
            mixBuffer.limit(input.data.remaining());
            Arrays.fill(mixBuffer.array(), (byte)0);
            while (enabled) {
                try {
                    // Polls every 10 ms until samples arrive, the music ends, or the mixer is
                    // disabled.
                    while (enabled && pendingSamples.isEmpty() && !sourceEnded) {
                        this.wait(10);
                    }
                } catch (InterruptedException ignore) {}
                if (!enabled || (!sourceEnded && pendingSamples.isEmpty())) return 0;
                boolean processed = false;
                // Fills from the head sample; a used-up sample is released and removed, and the
                // loop continues with the next until append returns true or the music has ended.
                if (!pendingSamples.isEmpty()) {
                    MediaBuffer musicBuffer = pendingSamples.get(0);
                    processed = AudioBuffers.append(musicBuffer.data, mixBuffer);
                    if (musicBuffer.data.remaining() <= 0) {
                        musicBuffer.release();
                        pendingSamples.remove(musicBuffer);
                        notifyAll(); // wake up frame filter
                    }
                }
                // music ends, mix silence into the remaining audio
                if (!processed && sourceEnded) {
                    inputExhausted = true;
                    mixBuffer.clear();
                    mixBuffer.limit(input.data.remaining());
                    processed = true;
                }
                if (processed) {
                    // Mixes the music block with the input block into output and returns the byte
                    // count from AudioBuffers.mix.
                    buffers[0] = mixBuffer;
                    buffers[1] = input.data;
                    return AudioBuffers.mix(buffers, output.data);
                }
            }
            return 0;
        }
    }

}
