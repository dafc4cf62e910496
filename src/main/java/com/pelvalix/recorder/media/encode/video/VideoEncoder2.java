/*
 * Base for surface-fed video encoders. It holds the target width, height, frame rate and bitrate,
 * builds encoder parameters from them, gets a codec and format from CodecFactory, and then adopts
 * the values in that format. Subclasses call createSurface to obtain the input Surface and start
 * the codec themselves.
 */
package com.pelvalix.recorder.media.encode.video;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelvalix.recorder.media.util.CodecFactory;
import com.pelvalix.recorder.media.util.EncoderParamsBuilder;
import com.pelvalix.recorder.media.util.CodecInfo;

import java.util.Map;

public abstract class VideoEncoder2 extends com.pelvalix.recorder.media.encode.core.MediaEncoder {

    protected int width, height;
    protected int frameRate = -1;
    protected int bitrate = -1;
    private static int[] formats = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    public VideoEncoder2(int width, int height, int bitrate, int frameRate) {
        // Rounds up to a multiple of 16: 1080 becomes (1080+15) & ~15 = 1088, while 720 stays 720.
        this.width = (width + 15) & ~15;
        this.height = (height + 15) & ~15;
        log("resize from " + "[" + width + ", " + height + "] to" + " [" + this.width + ", " + this.height + "]");
        this.bitrate = bitrate;
        // A non-positive frame rate becomes 20; bitrate is kept as given.
        this.frameRate = frameRate <= 0 ? 20 : frameRate;
    }

    /**
     * These values overwrite the requested ones, so the getters report what the factory settled
     * on.
     */
    protected void updateFromFormat(MediaFormat format) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    protected Surface createSurface(String mimeType, int width, int height) {
        // Both flags are reset before codec setup, so a re-created encoder does not carry an
        // earlier end-of-stream state.
        endOfStream = false;
        outputStarted = false;
        // A null session gives a null surface. If createInputSurface fails, codec and format have
        // already been replaced before null is returned.
        CodecInfo session = CodecFactory.INSTANCE.createEncoder(createFormatParams(mimeType, width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface), true);
        if (session == null) {
            return null;
        }
        codec = session.codec;
        format = session.format;
        updateFromFormat(format);
        log("format: " + format);
        try {
            return codec.createInputSurface();
        } catch (Exception e) {
            return null;
        }
    }

    private Map<String, Object> createFormatParams(String mimeType, int width, int height, int formats) {
        // The fields supply the encode size, frame rate and bitrate, and this method's width and
        // height parameters go last as a second size pair.
        return EncoderParamsBuilder.build(mimeType, this.width, this.height, this.frameRate, bitrate, 3, formats, width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public boolean isAudio() {
        return false;
    }
}
