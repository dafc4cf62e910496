/*
 * Collects the per-sample tables an MP4 writer needs for one track and exposes them through
 * Mp4Writer.MediaTrack. Samples arrive through addSample, either from a subclass's readSample
 * while scanning a file or in bulk through setSampleData and setSampleEntries, which first reset
 * every table. addSample appends each sample's size and file offset, records 1-based sync indices
 * and folds timestamps into run-length time-to-sample entries. The last run is only closed when
 * getTimeToSampleEntries is called. The timescale is 90000 for video and the sample rate for
 * audio.
 */
package com.pelvalix.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.mp4.box.Mp4Track;
import com.pelvalix.recorder.media.mp42.Mp4Writer;
import com.pelvalix.recorder.media.mp42.writer.cache.SampleSource;
import com.pelvalix.recorder.media.mp4repair.util.SeekableFileReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SampleTrack implements Mp4Writer.MediaTrack {
    private int trackId;
    private int width;
    private int height;
    private int sampleRate;
    private int channelCount;
    private MediaFormat format;
    private List<Integer> sampleSizes = new ArrayList<>();
    private List<Integer> ptsOffsets = new ArrayList<>();
    private List<Long> ptsOffsetsLong = new ArrayList<>();
    private List<Integer> syncSamples = new ArrayList<>();
    private List<int[]> sampleRuns = new ArrayList<>();
    private int timescale;
    private long maxTimeUs;
    private long startOffsetUs = 0;
    /**
     * Chooses the 32-bit or the 64-bit offset list; set it before adding samples, since each
     * sample lands in only one list.
     */
    private boolean useIntOffsets = true;
    private boolean audio;
    /**
     * Delta of the previous sample in timescale units, or -1 before any sample.
     */
    private int lastSampleDelta = -1;
    private long lastSampleTime = 0;
    private long firstTimeUs = -1;
    /**
     * Number of samples in the open run, which has not yet been written to sampleRuns.
     */
    private int currentRunLength = 0;

    public SampleTrack(int trackId, MediaFormat format) {
        this.trackId = trackId;
        maxTimeUs = 0;
        timescale = 90000;
        this.format = format;
        audio = format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
        if (audio) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            timescale = sampleRate;
        } else {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
    }

    public void setStartOffsetUs(long offsetUs) {
        startOffsetUs = offsetUs;
    }

    public void setUseIntOffsets(boolean use) {
        useIntOffsets = use;
    }

    public void setSampleData(Mp4Track.SampleBatch samples) {
        // The lists, timing state and run state are all reset before the new samples are added.
        lastSampleTime = -1;
        firstTimeUs = -1;
        lastSampleDelta = -1;
        currentRunLength = 0;
        maxTimeUs = 0;
        sampleSizes.clear();
        syncSamples.clear();
        ptsOffsets.clear();
        sampleRuns.clear();
        ptsOffsetsLong.clear();
        if (samples != null && samples.sampleCount > 0) {
            for (int s = 0; s < samples.sampleCount; s++) {
                addSample(samples.offsets[s], samples.sizes[s], samples.timesUs[s], samples.flags[s] == 1);
            }
        }
    }

    public void setSampleEntries(List<SampleSource.SampleEntry> samples) {
        lastSampleTime = -1;
        firstTimeUs = -1;
        lastSampleDelta = -1;
        currentRunLength = 0;
        maxTimeUs = 0;
        sampleSizes.clear();
        syncSamples.clear();
        ptsOffsets.clear();
        sampleRuns.clear();
        ptsOffsetsLong.clear();
        if (samples != null) {
            for (SampleSource.SampleEntry sample : samples) {
                addSample(sample.offset, sample.size, sample.timeUs, sample.isSyncSample);
            }
        }
    }

    public MediaFormat getFormat() {
        return format;
    }

    public void setMaxTimeUs(long maxTimeUs) {
        this.maxTimeUs = maxTimeUs;
    }

    abstract public long readSample(SeekableFileReader fileReader, int maxBytesToRead);

    abstract public boolean isValidSample(byte[] buffer);

    void addSample(long offset, int size, long timeUs, boolean isSyncSample) {

        sampleSizes.add(size);
        if (useIntOffsets) {
            // Offsets are stored minus startOffsetUs, so a non-zero value rebases every offset;
            // the int cast drops high bits of offsets beyond 32 bits.
            ptsOffsets.add((int) (offset - startOffsetUs));
        } else {
            ptsOffsetsLong.add(offset - startOffsetUs);
        }

        if (firstTimeUs < 0) {
            firstTimeUs = timeUs;
            currentRunLength = 1;
        }

        // Work with the time since the first sample.
        long relTimeUs = timeUs - firstTimeUs;
        // Both times are rounded to timescale units before subtracting, so rounding does not
        // accumulate. Example at 90000: a sample 40000 us after the first gives 3600 - 0 = 3600.
        final int delta = (int) ((timescale * relTimeUs + 500_000) / 1000_000
                - (timescale * lastSampleTime + 500_000) / 1000_000);
        int sampleDelta = delta;
        // Example: after a delta of 3600, a sample at 80050 us gives 7205 - 3600 = 3605. The gap
        // converts to -55 us, inside the 100 us window, so the time becomes 79995 us and the delta
        // stays 3600. Larger gaps keep the new delta and start a new run.
        if (lastSampleDelta > 0 && delta != lastSampleDelta) {
            long deltaUs = ((lastSampleDelta - delta) * 1000_000L + timescale / 2) / timescale;
            if (deltaUs > -100 && deltaUs < 100) {
                // Small jitter: shift the sample and keep the previous delta
                relTimeUs += deltaUs;
                sampleDelta = lastSampleDelta;
            }
        }

        // The first sample's delta is only known once the second arrives. So the third sample
        // writes a one-sample run for the first, with the second's delta; after that a run is
        // closed whenever the delta changes.
        if (sampleSizes.size() > 2) {
            if (sampleSizes.size() == 3 || sampleDelta != lastSampleDelta) {
                addRun(currentRunLength, lastSampleDelta);
                currentRunLength = 1;
            } else {
                currentRunLength++;
            }
        }

        lastSampleDelta = sampleDelta;
        lastSampleTime = relTimeUs;

        // maxTimeUs is the start of the latest sample relative to the first, not its end.
        if (relTimeUs > maxTimeUs) {
            maxTimeUs = relTimeUs;
        }

        if (isSyncSample) {
            // The stored index is 1-based: the list size just after this sample was appended.
            syncSamples.add(sampleSizes.size());
        }
    }

    private void addRun(int sampleCount, int ptsDelta) {
        sampleRuns.add(new int[]{sampleCount, ptsDelta});
    }

    private long getDeltaFromFirst(long timeUs) {
        long delta = 0;
        // Gives firstTimeUs minus movieStartTimeUs, or 0 when the start is negative, no sample was
        // added or the two are equal. Example: a first sample at 1200000 with a movie start of
        // 1000000 adds 200000 us to the duration.
        if (timeUs >= 0 && firstTimeUs != -1 && firstTimeUs != timeUs) {
            delta = firstTimeUs - timeUs;
        }
        return delta;
    }

    @Override
    public int getTrackId() {
        return trackId;
    }

    @Override
    public boolean isAudio() {
        return audio;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public byte[] getCodecSpecificData() {
        return new byte[0];
    }

    @Override
    public int getCodecSpecificDataLength() {
        return 0;
    }

    @Override
    public long getTrackDurationUs(long movieStartTimeUs) {
        return maxTimeUs + getDeltaFromFirst(movieStartTimeUs);
    }

    @Override
    public long getStartTimeUs() {
        return firstTimeUs;
    }

    @Override
    public int getTimescale() {
        return timescale;
    }

    @Override
    public boolean shouldDeferChunkOffsets() {
        return true;
    }

    @Override
    public String getMimeType() {
        return format.getString(MediaFormat.KEY_MIME);
    }

    @Override
    public List<Integer> getSampleSizes() {
        return sampleSizes;
    }

    @Override
    public List<Integer> getChunkOffsets() {
        return ptsOffsets;
    }

    @Override
    public List<Long> getChunkOffsets64() {
        return ptsOffsetsLong;
    }

    @Override
    public List<Integer> getSyncSampleIndices() {
        return syncSamples;
    }

    @Override
    public List<int[]> getTimeToSampleEntries() {
        if (currentRunLength > 0) {
            // Closing the open run: the last sample reuses the previous delta, so the run grows by
            // one.
            if (sampleSizes.size() == 1) {
                // A single sample gets a zero delta.
                lastSampleDelta = 0;
            } else {
                currentRunLength++;
            }
            // With two samples both get the single delta, as runs (1, d) and (1, d).
            if (sampleSizes.size() <= 2) {
                addRun(1, lastSampleDelta);
                if (currentRunLength - 1 > 0) {
                    addRun(currentRunLength - 1, lastSampleDelta);
                }
            } else {
                addRun(currentRunLength, lastSampleDelta);
            }
            // Zeroing the count makes repeated calls return the same list without adding runs.
            currentRunLength = 0;
        }
        return sampleRuns;
    }

    @Override
    public List<int[]> getSampleToChunkEntries() {
        return Collections.emptyList();
    }
}
