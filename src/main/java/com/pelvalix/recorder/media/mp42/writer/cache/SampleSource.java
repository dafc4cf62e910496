package com.pelvalix.recorder.media.mp42.writer.cache;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample table kept beside a recording while it is written (formats and per-sample offset, size,
 * time and sync flag), so a recording left without moov can be rebuilt from it.
 */
public class SampleSource {

    public static class SampleEntry {
        public final long offset;
        public final int size;
        public final long timeUs;
        public final boolean isSyncSample;

        public SampleEntry(long offset, int size, long timeUs, boolean isSyncSample) {
            this.offset = offset;
            this.size = size;
            this.timeUs = timeUs;
            this.isSyncSample = isSyncSample;
        }
    }

    private final MediaFormat audioFormat;
    private final MediaFormat videoFormat;
    private final List<SampleEntry> audioSamples = new ArrayList<>();
    private final List<SampleEntry> videoSamples = new ArrayList<>();

    public SampleSource(MediaFormat audioFormat, MediaFormat videoFormat) {
        this.audioFormat = audioFormat;
        this.videoFormat = videoFormat;
    }

    public void addAudioSample(long offset, int size, long timeUs) {
        audioSamples.add(new SampleEntry(offset, size, timeUs, false));
    }

    public void addVideoSample(long offset, int size, long timeUs, boolean isSyncSample) {
        videoSamples.add(new SampleEntry(offset, size, timeUs, isSyncSample));
    }

    /** Valid when it knows the video format and holds at least one video sample. */
    public boolean isValid() {
        return videoFormat != null && !videoSamples.isEmpty();
    }

    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    public List<SampleEntry> getAudioSampleEntries() {
        return audioSamples;
    }

    public List<SampleEntry> getVideoSampleEntries() {
        return videoSamples;
    }
}
