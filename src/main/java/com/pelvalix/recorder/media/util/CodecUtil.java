/*
 * Helpers over the platform media APIs: find a codec for a mime type, read a file's first audio
 * and video track formats or its metadata, fit a size to an encoder's alignment and limits,
 * convert between bitrate, duration and bytes, and run a codec briefly to learn its output format.
 * Each probe creates and releases its own extractor or retriever, and a failure is logged and
 * gives an empty result instead of an exception.
 */
package com.pelvalix.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Codec look-ups and probes of media files.
 */
public final class CodecUtil {

    private CodecUtil() {
    }

    /** The first codec that handles the mime type as encoder or decoder, or null. */
    public static MediaCodecInfo selectCodec(String mime, boolean encoder) {
        // Walks the regular codec list in platform order and returns the first codec whose
        // direction matches and whose supported types contain the mime, compared
        // case-insensitively.
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() != encoder) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Formats of the first audio and the first video track: {audio, video}, either may be null.
     * Both null when the file cannot be read.
     */
    public static MediaFormat[] getTrackFormats(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MediaFormat[] formats = new MediaFormat[2];
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                // Only the first track of each kind is kept; later audio or video tracks and
                // tracks of other kinds are ignored.
                if (mime.startsWith("audio/") && formats[0] == null) {
                    formats[0] = format;
                } else if (mime.startsWith("video/") && formats[1] == null) {
                    formats[1] = format;
                }
            }
            return formats;
        } catch (Exception e) {
            Logger.warn("CodecUtil", "probe " + path + " failed: " + e);
            // A fresh two-slot array, so a failed probe looks the same as a file with neither
            // track.
            return new MediaFormat[2];
        } finally {
            extractor.release();
        }
    }

    /** Metadata of a media file by name: duration, width, height, rotation, bitrate, frame rate, mime. */
    public static Map<String, String> getMetaData(String path) {
        // Insertion order follows the reads below; a key the file lacks is absent, and keys read
        // before a failure stay in the returned map.
        Map<String, String> meta = new LinkedHashMap<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            put(meta, "duration", retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            put(meta, "width", retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            put(meta, "height", retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            put(meta, "rotation", retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            put(meta, "bitrate", retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            put(meta, "frameRate", retriever, MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            put(meta, "mime", retriever, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            Logger.warn("CodecUtil", "read metadata of " + path + " failed: " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return meta;
    }

    public static Map<String, String> readMetaData(String path) {
        return getMetaData(path);
    }

    /**
     * Skips null values so callers test whether a key is present rather than check for null.
     */
    private static void put(Map<String, String> meta, String name, MediaMetadataRetriever r, int key) {
        String value = r.extractMetadata(key);
        if (value != null) {
            meta.put(name, value);
        }
    }

    /**
     * The nearest size the encoder of the mime type supports: aligned to its alignment (16 when
     * unknown) and scaled down into its range, keeping the aspect ratio.
     */
    public static Size calcSize(String mime, int width, int height) {
        // Defaults used when no encoder is found or it reports no video capabilities: alignment 16
        // and no size limit.
        int alignW = 16, alignH = 16;
        int maxW = Integer.MAX_VALUE, maxH = Integer.MAX_VALUE;
        MediaCodecInfo info = selectCodec(mime, true);
        if (info != null) {
            try {
                MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(mime).getVideoCapabilities();
                if (caps != null) {
                    // Alignment is clamped to at least 2, so the rounding below never divides by
                    // zero.
                    alignW = Math.max(2, caps.getWidthAlignment());
                    alignH = Math.max(2, caps.getHeightAlignment());
                    maxW = caps.getSupportedWidths().getUpper();
                    maxH = caps.getSupportedHeights().getUpper();
                }
            } catch (Exception ignored) {
            }
        }
        // The factor never exceeds 1, so sizes only shrink, and one factor for both sides keeps
        // the aspect ratio. Example: 1000x500 with a width limit of 720 and no height limit gives
        // scale 0.72 and 720x360; rounding each side up to a multiple of 16 then yields 720x368.
        float scale = Math.min(1f, Math.min(maxW / (float) width, maxH / (float) height));
        int w = (int) (width * scale);
        int h = (int) (height * scale);
        w = (w + alignW - 1) / alignW * alignW;
        h = (h + alignH - 1) / alignH * alignH;
        return new Size(w, h);
    }

    /** Bytes a stream of the bitrate (bit/s) fills in durationMs. */
    public static long estimateSize(long durationMs, long bitrate) {
        // Multiplies before dividing to keep precision: 10,000 ms at 8,000,000 bit/s gives
        // 10,000,000 bytes.
        return durationMs * bitrate / 8 / 1000;
    }

    /** Milliseconds a stream of the bitrate (bit/s) takes to fill space bytes. */
    public static long estimateDuration(long space, long bitrate) {
        // A zero or negative bitrate gives 0 instead of a division by it; 10,000,000 bytes at
        // 8,000,000 bit/s gives 10,000 ms.
        return bitrate > 0 ? space * 8 * 1000 / bitrate : 0;
    }

    /**
     * Starts the configured codec, feeds it one blank raw frame of inputSize bytes at
     * frameDurationUs and returns the output format it reports (with csd-0/csd-1), or null.
     */
    public static MediaFormat buildFormat(MediaCodec codec, int inputSize, long frameDurationUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            codec.start();
            boolean queued = false;
            // At most 100 rounds, each waiting up to 10 ms for an input buffer and 10 ms for an
            // output buffer, bound the probe to about 2 seconds.
            for (int i = 0; i < 100; i++) {
                if (!queued) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int size = buffer != null ? Math.min(inputSize, buffer.capacity()) : 0;
                        if (buffer != null) {
                            buffer.clear();
                            // Blank bytes, capped at the buffer capacity so put cannot overflow
                            // it.
                            buffer.put(new byte[size]);
                        }
                        // The one frame is also flagged end of stream, so the codec drains and
                        // emits output without further input.
                        codec.queueInputBuffer(in, 0, size, frameDurationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        queued = true;
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Returns on whichever comes first, the format-change report or the
                    // end-of-stream buffer; other output buffers are released unrendered.
                    return codec.getOutputFormat();
                } else if (out >= 0) {
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return codec.getOutputFormat();
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("CodecUtil", "build format failed: " + e);
        } finally {
            try {
                // Stops but does not release the codec; the caller still owns it and must release
                // it.
                codec.stop();
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
