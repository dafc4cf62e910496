/*
 * Creates a MediaCodec for a mime type, by the name of the codec CodecUtil.selectCodec finds when
 * there is one, and otherwise lets the platform pick one by type.
 */
package com.pelvalix.recorder.media.util;

import android.media.MediaCodec;

import java.io.IOException;

/**
 * Creates codecs by mime type, preferring the codec selectCodec picks.
 */
public final class CodecCapability {

    private CodecCapability() {
    }

    public static MediaCodec createEncoder(String mime) throws IOException {
        android.media.MediaCodecInfo info = CodecUtil.selectCodec(mime, true);
        // A null info means no regular codec listed the type, so the platform's by-type lookup
        // decides; it throws IOException when it cannot create one.
        return info != null ? MediaCodec.createByCodecName(info.getName()) : MediaCodec.createEncoderByType(mime);
    }

    public static MediaCodec createDecoder(String mime) throws IOException {
        android.media.MediaCodecInfo info = CodecUtil.selectCodec(mime, false);
        return info != null ? MediaCodec.createByCodecName(info.getName()) : MediaCodec.createDecoderByType(mime);
    }
}
