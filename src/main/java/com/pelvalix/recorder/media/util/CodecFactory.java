/*
 * Builds a video MediaFormat from a parameter map, creates an encoder or decoder for its mime type
 * and configures it with no surface and no crypto. If creating or configuring fails, it releases
 * the codec, rounds width and height down to multiples of 16 and tries once more. If that also
 * fails, it returns null.
 */
package com.pelvalix.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.Map;

/**
 * Creates configured codecs from EncoderParamsBuilder parameters. When the codec refuses the
 * requested size, the size is aligned down to 16 and tried once more.
 */
public final class CodecFactory {

    public static final CodecFactory INSTANCE = new CodecFactory();

    private CodecFactory() {
    }

    /** A configured (not started) codec and the format it took, or null. */
    public CodecInfo createEncoder(Map<String, Object> params, boolean encoder) {
        String mime = (String) params.get("mime");
        int width = (Integer) params.get("width");
        int height = (Integer) params.get("height");
        for (int attempt = 0; attempt < 2; attempt++) {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            for (Map.Entry<String, Object> e : params.entrySet()) {
                String key = e.getKey();
                // Mime and size are already in the format, and the crop entries are left out, so
                // none of these five keys reach setInteger.
                if (key.equals("mime") || key.equals("width") || key.equals("height")
                        || key.equals(EncoderParamsBuilder.KEY_CROP_WIDTH) || key.equals(EncoderParamsBuilder.KEY_CROP_HEIGHT)) {
                    continue;
                }
                Object v = e.getValue();
                // Zero or negative values and values of any other type are skipped, so a 0 in the
                // map means the key is not set at all.
                if (v instanceof Integer && (Integer) v > 0) {
                    format.setInteger(key, (Integer) v);
                }
            }
            MediaCodec codec = null;
            try {
                codec = encoder ? CodecCapability.createEncoder(mime) : CodecCapability.createDecoder(mime);
                codec.configure(format, null, null, encoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
                return new CodecInfo(codec, format);
            } catch (Exception e) {
                Logger.warn("CodecFactory", "configure " + format + " failed: " + e);
                if (codec != null) {
                    codec.release();
                }
                // Example: 1080x1922 becomes 1072x1920; a size whose sides are already multiples
                // of 16 is retried unchanged.
                width &= ~15;
                height &= ~15;
            }
        }
        return null;
    }
}
