package com.pelvalix.recorder.media.mp4.box;

/**
 * One track of a parsed mp4 file: its kind, durations, format and sample table.
 */
public class Mp4Track {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    public final int id;
    public final int type;
    /** Media time units per second, from mdhd. */
    public final long timeScale;
    /** Track duration in microseconds. */
    public final long duration;
    public final Format format;
    public SampleBatch sampleBatch;

    public Mp4Track(int id, int type, long timeScale, long duration, Format format) {
        this.id = id;
        this.type = type;
        this.timeScale = timeScale;
        this.duration = duration;
        this.format = format;
    }

    /**
     * What the sample description tells: mime type, picture or audio parameters, and the bitrate
     * worked out from the sample sizes.
     */
    public static class Format {
        public String mimeType;
        public int width;
        public int height;
        public int channelCount;
        public int sampleRate;
        public int bitrate;
        public int rotation;
        /** avcC record of avc1, or the decoder specific info of mp4a. */
        public byte[] codecSpecificData;

        @Override
        public String toString() {
            return "Format{" + mimeType + " " + width + "x" + height + " ch:" + channelCount
                    + " sr:" + sampleRate + " br:" + bitrate + "}";
        }
    }

    /**
     * The sample table flattened: per sample its file offset, size, presentation time and sync flag
     * (1 for a sync sample).
     */
    public static class SampleBatch {
        public int sampleCount;
        public long totalSize;
        public long[] offsets;
        public int[] sizes;
        public long[] timesUs;
        public int[] flags;
        public long[] syncSampleTimes;

        public SampleBatch(int sampleCount) {
            this.sampleCount = sampleCount;
            offsets = new long[sampleCount];
            sizes = new int[sampleCount];
            timesUs = new long[sampleCount];
            flags = new int[sampleCount];
        }
    }
}
