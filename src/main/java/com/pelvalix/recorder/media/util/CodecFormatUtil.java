package com.pelvalix.recorder.media.util;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.analytics.Analytics;
import com.pelvalix.recorder.media.mp4.avc.AvcConfigParser;
import com.pelvalix.recorder.media.mp4.avc.AvcDecoderConfig;

import java.nio.ByteBuffer;
import java.util.Map;

public class CodecFormatUtil {

    /**
     * csd-0 carries the AVC decoder configuration. Returns null when the key is missing or parsing
     * throws, and the parse failure is reported to analytics.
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

    /**
     * Configures a real encoder with these dimensions to learn the decoder configuration it would
     * emit, then releases that encoder.
     */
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

        CodecInfo codecInfo = CodecFactory.EncoderSession.create(params, true);
        if(codecInfo != null){
            MediaFormat encodeFormat = codecInfo.format;
            int encodedWidth = encodeFormat.getInteger(MediaFormat.KEY_WIDTH);
            int encodedHeight = encodeFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int frameRate = encodeFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            // Width*height*3/2 is one YUV 4:2:0 frame, for example 1280x720 gives 1,382,400 bytes.
            // 1000000/frameRate gives 33333 at 30 fps. A frame rate of 0 would throw
            // ArithmeticException.
            MediaFormat format = CodecUtil.buildFormat(codecInfo.codec,
                    encodedWidth * encodedHeight * 3 / 2,
                    1000000L / frameRate
                    );
            // The probe codec is released before returning; only the derived format leaves this
            // method.
            codecInfo.codec.release();
            return format;
        }else {
            return null;
        }
    }
}
