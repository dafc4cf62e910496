/*
 * Immutable pair of a MediaCodec and its MediaFormat, as CodecFactory returns them; the holder is
 * responsible for releasing the codec.
 */
package com.pelvalix.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class CodecInfo {

    public final MediaCodec codec;

    public final MediaFormat format;

    public CodecInfo(MediaCodec codec, MediaFormat format) {
        this.codec = codec;
        this.format = format;
    }

    @Override
    public String toString() {
        return "CodecInfo: " + codec.getName() + " " + format.toString();
    }

}
