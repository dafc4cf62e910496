/*
 * Tracks an H.264 stream stored in a raw file as length-prefixed NAL units. The constructor turns
 * the start-code-separated parameter sets in csd-0 and csd-1 into an
 * AVCDecoderConfigurationRecord. It also sets a fixed frame duration and a size ceiling from the
 * format. isValidSample checks a candidate unit's header and stores its size and type in fields.
 * The following readSample call uses those fields to skip the unit and record it, so the two must
 * be called in that order.
 */
package com.pelvalix.recorder.media.mp4repair.track;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.mp4repair.util.SeekableFileReader;
import com.pelvalix.recorder.media.util.ByteArrayUtils;
import com.pelvalix.recorder.media.util.Logger;
import com.pelvalix.recorder.media.util.MediaFormatUtil;

import java.nio.ByteBuffer;

public class AvcTrack extends SampleTrack {

    private byte[] codecConfig;
    private int codecConfigSize;
    private int nalSize;
    private int nalType;
    private long timeUs = 0;
    private long frameDurationUs;
    private long maxFrameSize;

    public AvcTrack(int trackId, MediaFormat format) {
        super(trackId, format);
        codecConfigSize = 0;
        buildCodecConfig(format);
        // The frame rate defaults to 25, giving 1000000 / 25 = 40000 us; every sample's time
        // advances by this fixed step.
        frameDurationUs = 1000_000L / MediaFormatUtil.getInt(format, MediaFormat.KEY_FRAME_RATE, 25);
        // Ceiling on a unit's length, three halves of the pixel count: 1920x1080 gives 3110400
        // bytes.
        maxFrameSize = 3 * getWidth() * getHeight() / 2;
    }

    @Override
    public long readSample(SeekableFileReader fileReader, int maxBytesToRead) {
        long position = fileReader.getPosition();
        if (fileReader.skip(nalSize) == nalSize) {
            // Only NAL type 5, an IDR slice, is recorded as a sync sample.
            addSample(position, nalSize, timeUs, nalType == 5);
            timeUs += frameDurationUs;
        }
        return fileReader.getPosition() - position;
    }

    @Override
    public boolean isValidSample(byte[] buffer) {
        // The first four bytes hold the big-endian unit length, which matches the 4-byte length
        // size declared in the config record.
        nalSize = ByteArrayUtils.readBigEndianInt(buffer);
        if (nalSize > maxFrameSize) {
            return false;
        }
        nalType = buffer[4] & 0x1F;
        // A zero length passes only for type 9. Otherwise the stored size gains 4, so readSample
        // skips the length prefix together with the payload.
        if (nalSize != 0 || nalType == 9) {
            nalSize += 4;
        } else {
            return false;
        }
        if (nalType > 21) {
            return false;
        }
        // A zero leading byte also keeps the length below 2^24.
        return buffer[0] == 0;
    }

    @Override
    public byte[] getCodecSpecificData() {
        return codecConfig;
    }

    @Override
    public int getCodecSpecificDataLength() {
        return codecConfigSize;
    }

    private void buildCodecConfig(MediaFormat format) {
        ByteBuffer spsBuffer = format.getByteBuffer("csd-0");
        ByteBuffer ppsBuffer = format.getByteBuffer("csd-1");
        byte[] csd0 = new byte[spsBuffer.remaining()];
        spsBuffer.mark();
        spsBuffer.get(csd0);
        spsBuffer.reset();
        byte[] csd1 = new byte[ppsBuffer.remaining()];
        ppsBuffer.mark();
        ppsBuffer.get(csd1);
        ppsBuffer.reset();
        int p = 0;
        // The array is at least 1024 bytes and may be longer than the record; only the first
        // codecConfigSize bytes are meaningful.
        codecConfig = new byte[Math.max(1024, 7 + csd0.length + csd1.length)];
/*
 * <pre>
 * IsoFile: AVCDecoderConfigurationRecord
 * aligned(8) class AVCDecoderConfigurationRecord {
 *   unsigned int(8) configurationVersion = 1;
 *   unsigned int(8) AVCProfileIndication;               byte 1
 *   unsigned int(8) profile_compatibility;
 *   unsigned int(8) AVCLevelIndication;
 *   bit(6) reserved = '111111'b;
 *   unsigned int(2) lengthSizeMinusOne;                 byte 4
 *   bit(3) reserved = '111'b;
 *   unsigned int(5) numOfSequenceParameterSets;         byte 5
 *   for (i=0; i< numOfSequenceParameterSets;  i++) {
 *      unsigned int(16) sequenceParameterSetLength ;    byte 6-7
 *      bit(8*sequenceParameterSetLength) sequenceParameterSetNALUnit;
 *   }
 *   unsigned int(8) numOfPictureParameterSets;
 *   for (i=0; i< numOfPictureParameterSets;  i++) {
 *      unsigned int(16) pictureParameterSetLength;
 *      bit(8*pictureParameterSetLength) pictureParameterSetNALUnit;
 *   }
 * }
 */
        codecConfig[p++] = 0x01; // AVCDecoderConfigurationRecord, fixed 1
        codecConfig[p++] = 0x64; // h.264 profile_idc, 066-BP,077-MP,100-HP
        codecConfig[p++] = 0x0;  // profile_compatibility,
        codecConfig[p++] = 0x0D; // h.264 level_idc, @see level_idc/10
        codecConfig[p++] = (byte) 0xFF; // 0b11111100 | lengthSizeMinusOne (3)
        int pSets = 0;
        int lastSetPos = 0;
        int csdLen = csd0.length;
        // Reserves byte 5 for the SPS count, which is written once the loop has counted the sets.
        p++;
        // Splits csd0 on 00 00 00 01 start codes. Each start code ends the previous set, which is
        // copied with a 2-byte length, and reaching the last four bytes jumps i to the end so the
        // final set runs to the buffer's end. Example: a start code plus a 10-byte SPS (14 bytes)
        // sets lastSetPos to 4 at i=0, then at i=10 copies bytes 4 to 13 as one set of length 10.
        for (int i = 0; i < csdLen; i++) {
            if (i >= csdLen - 4
                    || ((csd0[i] & 0xFF) == 0x00
                    && (csd0[i + 1] & 0xFF) == 0x00
                    && (csd0[i + 2] & 0xFF) == 0x00
                    && (csd0[i + 3] & 0xFF) == 0x01)) {
                if (i >= csdLen - 4) {
                    i = csdLen;
                }
                if (lastSetPos > 0) {
                    int spsSize = i - lastSetPos;
                    codecConfig[p++] = (byte) (spsSize >> 8 & 0xFF);
                    codecConfig[p++] = (byte) (spsSize & 0xFF);
                    System.arraycopy(csd0, lastSetPos, codecConfig, p, spsSize);
                    p += spsSize;
                    pSets++;
                }
                lastSetPos = i + 4;
                // With the loop's own increment this moves i past all four start-code bytes.
                i += 3;
            }
        }
        Logger.log("avtr", "csd0 contains " + pSets + " params");
        // The top three bits are reserved ones and the low five carry the count.
        codecConfig[5] = (byte) (0xE0 | pSets);
        if (pSets > 0) {
            // Profile, compatibility and level follow the NAL header byte of the first SPS.
            codecConfig[1] = codecConfig[9];
            codecConfig[2] = codecConfig[10];
            codecConfig[3] = codecConfig[11];
        }
        lastSetPos = 0;
        csdLen = csd1.length;
        pSets = 0;
        // position of numOfPictureParameterSets
        int ppsCountPos = p;
        p++;
        // Same splitting as for csd0, applied to the picture parameter sets; their count byte has
        // no reserved bits.
        for (int i = 0; i < csdLen; i++) {
            if (i >= csdLen - 4
                    || ((csd1[i] & 0xFF) == 0x00
                    && (csd1[i + 1] & 0xFF) == 0x00
                    && (csd1[i + 2] & 0xFF) == 0x00
                    && (csd1[i + 3] & 0xFF) == 0x01)) {
                if (i >= csdLen - 4) {
                    i = csdLen;
                }
                if (lastSetPos > 0) {
                    int spsSize = i - lastSetPos;
                    codecConfig[p++] = (byte) (spsSize >> 8 & 0xFF);
                    codecConfig[p++] = (byte) (spsSize & 0xFF);
                    System.arraycopy(csd1, lastSetPos, codecConfig, p, spsSize);
                    p += spsSize;
                    pSets++;
                }
                lastSetPos = i + 4;
                i += 3;
            }
        }
        codecConfig[ppsCountPos] = (byte) pSets;
        codecConfigSize = p;
    }
}
