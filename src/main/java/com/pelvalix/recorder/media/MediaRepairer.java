package com.pelvalix.recorder.media;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.mp4repair.Mp4Repairer;
import com.pelvalix.recorder.media.util.CodecFactory;
import com.pelvalix.recorder.media.util.CodecInfo;
import com.pelvalix.recorder.media.util.CodecUtil;
import com.pelvalix.recorder.media.util.EncoderParamsBuilder;
import com.pelvalix.recorder.media.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Repairs a broken screen recording from its recording parameters: the audio format is built
 * from sample rate and channel count, the video format (with its SPS/PPS) is taken from an
 * intact recording of the same size, or else from an encoder set up with these parameters.
 */
public class MediaRepairer extends Mp4Repairer {

    private static final String TAG = "MediaRepairer";
    private static final int[] AAC_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    /** What the broken recording was recorded with. */
    public static class RepairParams {
        public int width;
        public int height;
        public int frameRate;
        public int sampleRate;
        public int channelCount;

        public void setVideoParams(int width, int height, int frameRate, int sampleRate, int channelCount) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        @Override
        public String toString() {
            return "RepairParams<" + width + "x" + height + " fps:" + frameRate
                    + " audio:" + sampleRate + "/" + channelCount + ">";
        }
    }

    private final Context context;
    private List<File> recordedVideos = new ArrayList<>();

    public MediaRepairer(Context context) {
        this.context = context;
    }

    public void setRepairListener(RepairListener listener) {
        setListener(listener);
    }

    /** Intact recordings, newest first, to borrow the codec config from. */
    public void setRecordedVideos(List<File> videos) {
        recordedVideos = videos != null ? videos : new ArrayList<File>();
    }

    public void setRepairParams(RepairParams params) {
        setAudioFormat(createAudioFormat(params.sampleRate, params.channelCount));
        MediaFormat video = findVideoFormat(params);
        if (video == null) {
            video = encodeVideoFormat(params);
        }
        setVideoFormat(video);
    }

    /** AAC-LC format whose csd-0 is the 2-byte AudioSpecificConfig; null for no audio. */
    static MediaFormat createAudioFormat(int sampleRate, int channelCount) {
        int index = -1;
        for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
            if (AAC_SAMPLE_RATES[i] == sampleRate) {
                index = i;
            }
        }
        if (index < 0 || channelCount <= 0) {
            return null;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        byte[] asc = {(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channelCount << 3))};
        format.setByteBuffer("csd-0", ByteBuffer.wrap(asc));
        return format;
    }

    private MediaFormat findVideoFormat(RepairParams params) {
        for (File video : recordedVideos) {
            MediaFormat[] formats = CodecUtil.getTrackFormats(video.getPath());
            MediaFormat format = formats != null ? formats[1] : null;
            if (format == null || !format.containsKey("csd-0") || !format.containsKey("csd-1")) {
                continue;
            }
            int w = format.getInteger(MediaFormat.KEY_WIDTH);
            int h = format.getInteger(MediaFormat.KEY_HEIGHT);
            if ((w == params.width && h == params.height) || (w == params.height && h == params.width)) {
                MediaFormat result = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, params.width, params.height);
                result.setByteBuffer("csd-0", format.getByteBuffer("csd-0"));
                result.setByteBuffer("csd-1", format.getByteBuffer("csd-1"));
                if (params.frameRate > 0) {
                    result.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
                }
                Logger.info(TAG, "video format from " + video);
                return result;
            }
        }
        return null;
    }

    private MediaFormat encodeVideoFormat(RepairParams params) {
        if (params.width <= 0 || params.height <= 0 || params.frameRate <= 0) {
            return null;
        }
        CodecInfo info = CodecFactory.INSTANCE.createEncoder(EncoderParamsBuilder.build(MediaFormat.MIMETYPE_VIDEO_AVC,
                params.width, params.height, params.frameRate, 1000000, 5,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, params.width, params.height), true);
        if (info == null) {
            return null;
        }
        try {
            MediaFormat out = CodecUtil.buildFormat(info.codec, params.width * params.height * 3 / 2,
                    1000000L / params.frameRate);
            if (out != null && out.containsKey("csd-0") && out.containsKey("csd-1")) {
                MediaFormat result = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, params.width, params.height);
                result.setByteBuffer("csd-0", out.getByteBuffer("csd-0"));
                result.setByteBuffer("csd-1", out.getByteBuffer("csd-1"));
                result.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
                return result;
            }
        } finally {
            info.codec.release();
        }
        return null;
    }

    public Context getContext() {
        return context;
    }
}
