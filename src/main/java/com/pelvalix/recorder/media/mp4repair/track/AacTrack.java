/*
 * Tracks an AAC stream in a raw file by parsing frame headers. The constructor copies the csd-0
 * codec data from the format and builds a frame parser from it. Each readSample call then measures
 * one frame at the reader's position, skips past it and records it as a non-sync sample. Each
 * timestamp is the previous one plus a fixed frame duration. If the parser cannot be built,
 * frameReader stays null and readSample consumes nothing.
 */
package com.pelvalix.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.mp4repair.parser.AacFrameParser;
import com.pelvalix.recorder.media.mp4repair.parser.FrameParseException;
import com.pelvalix.recorder.media.mp4repair.util.SeekableFileReader;
import com.pelvalix.recorder.media.util.ByteArrayUtils;

import java.nio.ByteBuffer;

public class AacTrack extends SampleTrack {

    private byte[] codecData;
    private byte[] readBuffer;
    private int codecDataSize;
    private long frameDurationUs = -1;
    private long timeUs = 0;
    private int sampleRate;

    private AacFrameParser frameReader;

    public AacTrack(int trackId, MediaFormat format) {
        super(trackId, format);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        try {
            ByteBuffer csd = format.getByteBuffer("csd-0");
            codecData = new byte[csd.remaining()];
            // mark and reset put the csd buffer's position back after the copy, so the buffer
            // reads the same afterwards and codecDataSize equals codecData.length.
            csd.mark();
            csd.get(codecData);
            csd.reset();
            codecDataSize = csd.remaining();
            frameReader = new AacFrameParser(codecData);
        } catch (FrameParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long readSample(SeekableFileReader fileReader, int maxBytesToRead) {
        if (frameReader == null) {
            return 0;
        }
        // The buffer only grows, so one array is reused by later calls that ask for the same or
        // fewer bytes.
        if (readBuffer == null || readBuffer.length < maxBytesToRead) {
            readBuffer = new byte[maxBytesToRead];
        }
        long position = fileReader.getPosition();
        // peek leaves the position where it was, so a failed peek or parse consumes nothing and
        // the call returns 0; otherwise it returns the bytes skipped.
        if (fileReader.peek(readBuffer, 0, maxBytesToRead) > 0) {
            try {
                int frameSize = frameReader.parseFrameSize(readBuffer);
                if (frameDurationUs < 0) {
                    // Derived once from the sample rate: each AAC frame holds 1024 samples,
                    // so the duration is 1024*1000000/sampleRate us, used for every frame.
                    frameDurationUs = 1024 * 1000_000L / sampleRate;
                }
                fileReader.skip(frameSize);
                addSample(position, frameSize, timeUs, false);
                timeUs += frameDurationUs;
            } catch (FrameParseException e) {
                e.printStackTrace();
            }
        }
        return fileReader.getPosition() - position;
    }

    @Override
    public boolean isValidSample(byte[] buffer) {
        int size = ByteArrayUtils.readBigEndianInt(buffer);
        if (size >= 1000_000) {
            return true;
        } else if (buffer[4] == 0x3E && buffer[5] == 0x64) {
        }
        return true;
    }

    @Override
    public byte[] getCodecSpecificData() {
        return codecData;
    }

    @Override
    public int getCodecSpecificDataLength() {
        return codecDataSize;
    }

}
