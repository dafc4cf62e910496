package com.pelvalix.recorder.media.decoder.impl;

import com.pelvalix.recorder.media.decoder.base.AudioDecoder;

/**
 * Decoder of the first audio track of a file into PCM buffers.
 */
public class AudioDecoderImpl extends AudioDecoder {

    public AudioDecoderImpl() {
        super(false);
    }
}
