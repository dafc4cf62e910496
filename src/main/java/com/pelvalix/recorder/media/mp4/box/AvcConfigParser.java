/*
 * Extracts AVC profile, level and parameter sets from codec config bytes in either of two layouts.
 * A first byte of 1, with at least 7 bytes, selects the avcC record reader. Anything else is
 * scanned as an Annex-B stream and split at 3- or 4-byte start codes into NAL units; types 7 and 8
 * are kept as SPS and PPS. Profile, compatibility and level then come from the bytes of the first
 * SPS that follow its NAL header.
 */
package com.pelvalix.recorder.media.mp4.box;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads profile and level from csd-0: either an avcC record (first byte 1) or Annex-B parameter
 * sets (start code, SPS NAL of type 7, then profile_idc, constraint flags, level_idc).
 */
public final class AvcConfigParser {

    private AvcConfigParser() {
    }

    public static AvcDecoderConfig parse(ByteBuffer csd) {
        // duplicate leaves the caller's buffer position untouched while the remaining bytes are
        // copied.
        ByteBuffer b = csd.duplicate();
        byte[] data = new byte[b.remaining()];
        b.get(data);
        return parse(data);
    }

    public static AvcDecoderConfig parse(byte[] data) {
        if (data.length >= 7 && data[0] == 1) {
            return parseAvcC(data);
        }
        List<byte[]> sps = new ArrayList<>();
        List<byte[]> pps = new ArrayList<>();
        int i = 0;
        int nalStart = -1;
        // Runs one step past the end so that the last NAL, which has no start code after it, is
        // still cut off at data.length.
        while (i <= data.length) {
            int sc = i + 3 <= data.length ? startCodeAt(data, i) : 0;
            if (sc > 0 || i == data.length) {
                // Bytes before the first start code are ignored, since nalStart stays -1 until a
                // start code is found.
                if (nalStart >= 0 && i > nalStart) {
                    byte[] nal = new byte[i - nalStart];
                    System.arraycopy(data, nalStart, nal, 0, nal.length);
                    int type = nal[0] & 0x1F;
                    if (type == 7) {
                        sps.add(nal);
                    } else if (type == 8) {
                        pps.add(nal);
                    }
                }
                if (i == data.length) {
                    break;
                }
                i += sc;
                nalStart = i;
            } else {
                i++;
            }
        }
        if (sps.isEmpty() || sps.get(0).length < 4) {
            throw new IllegalArgumentException("No SPS found in codec config");
        }
        byte[] first = sps.get(0);
        // first[0] is the NAL header, so profile_idc is at index 1, the constraint flags at 2 and
        // level_idc at 3. For example, 67 64 00 28 gives profile 100 and level 40.
        AvcDecoderConfig config = new AvcDecoderConfig(first[1] & 0xFF, first[3] & 0xFF);
        config.profileCompatibility = first[2] & 0xFF;
        config.sps = sps.toArray(new byte[0][]);
        config.pps = pps.toArray(new byte[0][]);
        return config;
    }

    private static int startCodeAt(byte[] d, int i) {
        if (d[i] == 0 && d[i + 1] == 0) {
            if (d[i + 2] == 1) {
                return 3;
            }
            // The 4-byte code 00 00 00 01 is matched only when the 3-byte test fails at this
            // position.
            if (i + 3 < d.length && d[i + 2] == 0 && d[i + 3] == 1) {
                return 4;
            }
        }
        return 0;
    }

    private static AvcDecoderConfig parseAvcC(byte[] data) {
        ByteReader r = new ByteReader(data);
        r.skipBytes(1);
        AvcDecoderConfig config = new AvcDecoderConfig();
        config.profileIndication = r.readUnsignedByte();
        config.profileCompatibility = r.readUnsignedByte();
        config.levelIndication = r.readUnsignedByte();
        // The low two bits store the NAL length size minus one, so a stored 3 means 4-byte
        // lengths.
        config.nalLengthSize = (r.readUnsignedByte() & 0x3) + 1;
        int spsCount = r.readUnsignedByte() & 0x1F;
        config.sps = readSets(r, spsCount);
        if (r.bytesLeft() > 0) {
            // The PPS count uses a full byte, unlike the 5-bit SPS count.
            config.pps = readSets(r, r.readUnsignedByte());
        }
        return config;
    }

    private static byte[][] readSets(ByteReader r, int count) {
        byte[][] sets = new byte[count][];
        // Stops early when fewer than 2 bytes remain, which leaves the remaining array slots null.
        for (int i = 0; i < count && r.bytesLeft() >= 2; i++) {
            int len = r.readUnsignedShort();
            sets[i] = new byte[len];
            r.readBytes(sets[i], 0, len);
        }
        return sets;
    }
}
