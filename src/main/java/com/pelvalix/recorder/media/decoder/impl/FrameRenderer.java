package com.pelvalix.recorder.media.decoder.impl;

import com.pelvalix.recorder.media.decoder.base.AudioDecoder;

/**
 * Decoder of the first video track of a file, rendering its frames to the Surface it is given.
 */
public class FrameRenderer extends AudioDecoder {

    public FrameRenderer() {
        super(true);
    }
}
