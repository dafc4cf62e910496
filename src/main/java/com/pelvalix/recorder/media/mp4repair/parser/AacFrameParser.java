package com.pelvalix.recorder.media.mp4repair.parser;

/**
 * Reads the AudioSpecificConfig of an AAC track and the size of AAC frames that carry an ADTS
 * header (sync word 0xFFF, 13-bit frame length).
 */
public class AacFrameParser {

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    public final int objectType;
    public final int sampleRate;
    public final int channelCount;

    public AacFrameParser(byte[] audioSpecificConfig) throws FrameParseException {
        if (audioSpecificConfig == null || audioSpecificConfig.length < 2) {
            throw new FrameParseException("AudioSpecificConfig too short");
        }
        int b0 = audioSpecificConfig[0] & 0xFF;
        int b1 = audioSpecificConfig[1] & 0xFF;
        objectType = b0 >> 3;
        int rateIndex = ((b0 & 0x7) << 1) | (b1 >> 7);
        channelCount = (b1 >> 3) & 0xF;
        if (objectType == 0 || rateIndex >= SAMPLE_RATES.length || channelCount == 0) {
            throw new FrameParseException("Unsupported AudioSpecificConfig " + b0 + "," + b1);
        }
        sampleRate = SAMPLE_RATES[rateIndex];
    }

    /** The whole frame length, header included, of the ADTS frame at the start of buffer. */
    public int parseFrameSize(byte[] buffer) throws FrameParseException {
        if (buffer.length < 7 || (buffer[0] & 0xFF) != 0xFF || (buffer[1] & 0xF0) != 0xF0) {
            throw new FrameParseException("No ADTS sync word");
        }
        int size = ((buffer[3] & 0x3) << 11) | ((buffer[4] & 0xFF) << 3) | ((buffer[5] & 0xFF) >> 5);
        if (size < 7) {
            throw new FrameParseException("Invalid ADTS frame length " + size);
        }
        return size;
    }
}
