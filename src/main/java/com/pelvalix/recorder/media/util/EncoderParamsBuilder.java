/*
 * Packs an encoder set-up into a map keyed by MediaFormat key strings, the form
 * CodecFactory.createEncoder reads back.
 */
package com.pelvalix.recorder.media.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of an encoder set-up as MediaFormat keys and values.
 */
public final class EncoderParamsBuilder {

    public static final String KEY_CROP_WIDTH = "crop-width";
    public static final String KEY_CROP_HEIGHT = "crop-height";

    private EncoderParamsBuilder() {
    }

    /**
     * Every argument is stored, zeros included; CodecFactory later drops non-positive values and
     * the crop entries, and uses mime, width and height to create the format itself.
     */
    public static Map<String, Object> build(String mime, int width, int height, int frameRate, int bitrate,
                                            int iFrameInterval, int colorFormat, int cropWidth, int cropHeight) {
        Map<String, Object> params = new HashMap<>();
        params.put("mime", mime);
        params.put("width", width);
        params.put("height", height);
        params.put("frame-rate", frameRate);
        params.put("bitrate", bitrate);
        params.put("i-frame-interval", iFrameInterval);
        params.put("color-format", colorFormat);
        params.put(KEY_CROP_WIDTH, cropWidth);
        params.put(KEY_CROP_HEIGHT, cropHeight);
        return params;
    }
}
