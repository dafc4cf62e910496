/*
 * Reads AVC decoder configuration from a MediaFormat's csd-0 buffer and picks AVC profile and
 * level pairs that an encoder supports. createEncodedFormat builds a short-lived encoder through
 * CodecFactory, gets a format from CodecUtil, and parses that format's csd-0. findSupportedConfig
 * goes the other way: from MediaCodecInfo capability lists to profile_idc and level_idc numbers,
 * translating with AvcProfileUtil.
 */
package com.pelvalix.recorder.media.util;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.analytics.Analytics;
import com.pelvalix.recorder.media.mp4.box.AvcConfigParser;
import com.pelvalix.recorder.media.mp4.box.AvcDecoderConfig;

import java.nio.ByteBuffer;
import java.util.Map;

public class CodecFormatUtil {

    /**
     * Gives null for a null format or one without csd-0. Parser exceptions are reported to
     * Analytics and also give null, so callers test one value.
     */
    public static AvcDecoderConfig getAvcConfig(MediaFormat format){
        if(format == null || !format.containsKey("csd-0")){
            return null;
        }

        ByteBuffer csd0 = format.getByteBuffer("csd-0");
        try{
            return AvcConfigParser.parse(csd0);
        }catch (Exception e){
            Analytics.reportException(e);
            return null;
        }
    }

    public static AvcDecoderConfig createEncodedFormat(String dstMineType, int cropWidth, int cropHeight, int width, int height, int fps){
        MediaFormat format = encodeToFormat(dstMineType, cropWidth, cropHeight, width, height, fps);
        return getAvcConfig(format);
    }

    private static MediaFormat encodeToFormat(String dstMineType, int cropWidth, int cropHeight, int width, int height, int fps) {

        Map<String, Object> params = EncoderParamsBuilder.build(
                dstMineType,
                width,
                height,
                fps,
                1000000,
                5,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                cropWidth,
                cropHeight);

        // The finally block releases the codec on every path after creation, including an
        // exception while reading the format.
        CodecInfo codecInfo = CodecFactory.INSTANCE.createEncoder(params, true);
        if(codecInfo != null){
            try {
            MediaFormat encodeFormat = codecInfo.format;
            int encodedWidth = encodeFormat.getInteger(MediaFormat.KEY_WIDTH);
            int encodedHeight = encodeFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int frameRate = encodeFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            // Passes the byte size of one 4:2:0 frame at 1.5 bytes per pixel (1280x720 gives
            // 1382400), then 1000000 divided by the frame rate (33333 at 30 fps).
            MediaFormat format = CodecUtil.buildFormat(codecInfo.codec,
                    encodedWidth * encodedHeight * 3 / 2,
                    1000000L / frameRate
                    );
            return format;
            } finally {
                codecInfo.codec.release();
            }
        }else {
            return null;
        }
    }

    private static final int[] AVC_PROFILES = {66, 77, 88, 100, 110, 122, 244};
    /**
     * indexOfLevelFlag returns positions in this array, so AVC_LEVEL_MBPS must stay aligned with
     * it index by index.
     */
    private static final int[] AVC_LEVELS = {10, 9, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
    /** Largest macroblocks per second of each level in AVC_LEVELS. */
    private static final int[] AVC_LEVEL_MBPS = {1485, 1485, 3000, 6000, 11880, 11880, 19800, 20250, 40500,
            108000, 216000, 245760, 245760, 522240, 589824, 983040, 2073600};

    /**
     * The profile and the lowest level, at least the requested one and enough for the size and
     * frame rate, that the encoder of the mime type supports. Profile and level come as
     * MediaCodecInfo flags; null when the encoder has no such pair.
     */
    public static AvcDecoderConfig findSupportedConfig(String mime, int profileFlag, int levelFlag,
                                                       int width, int height, int fps) {
        MediaCodecInfo info = CodecUtil.selectCodec(mime, true);
        if (info == null) {
            return null;
        }
        // Macroblocks per second, with each side rounded up to 16-pixel blocks. 1920x1080 at 30
        // fps gives 120*68*30 = 244800, which the 245760 of level 40 is the first to cover. An fps
        // of 0 or less counts as 1.
        long mbps = (long) ((width + 15) / 16) * ((height + 15) / 16) * Math.max(fps, 1);
        int bestLevel = -1;
        for (MediaCodecInfo.CodecProfileLevel pl : info.getCapabilitiesForType(mime).profileLevels) {
            // Keeps entries of the requested profile whose level flag is at least levelFlag and
            // whose macroblock limit covers mbps. Among these it takes the numerically smallest
            // flag.
            if (pl.profile != profileFlag || pl.level < levelFlag) {
                continue;
            }
            int index = indexOfLevelFlag(pl.level);
            if (index < 0 || AVC_LEVEL_MBPS[index] < mbps) {
                continue;
            }
            if (bestLevel < 0 || pl.level < bestLevel) {
                bestLevel = pl.level;
            }
        }
        if (bestLevel < 0) {
            return null;
        }
        int profile = -1;
        // No break, so the last matching profile wins; profile stays -1 if no table entry maps to
        // the flag.
        for (int p : AVC_PROFILES) {
            if (AvcProfileUtil.profileToFlag(p) == profileFlag) {
                profile = p;
            }
        }
        // bestLevel passed the same index lookup in the loop, so indexOfLevelFlag finds it here.
        return new AvcDecoderConfig(profile, AVC_LEVELS[indexOfLevelFlag(bestLevel)]);
    }

    /**
     * Linear search mapping a level flag back to its position in AVC_LEVELS; -1 when no entry maps
     * to it.
     */
    private static int indexOfLevelFlag(int flag) {
        for (int i = 0; i < AVC_LEVELS.length; i++) {
            if (AvcProfileUtil.levelToFlag(AVC_LEVELS[i]) == flag) {
                return i;
            }
        }
        return -1;
    }
}
