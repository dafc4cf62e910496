/*
 * Holds the AVC decoder configuration that AvcConfigParser fills in. Equality and hashing use only
 * profile, compatibility and level. As a result, configs with different parameter sets, NAL length
 * size or bitrate compare equal.
 */
package com.pelvalix.recorder.media.mp4.box;

import java.util.Arrays;

/**
 * AVC decoder configuration (avcC / SPS essentials): profile, level and the parameter sets.
 */
public class AvcDecoderConfig {

    public int profileIndication;
    public int profileCompatibility;
    public int levelIndication;
    /**
     * Number of bytes in each NAL length prefix; it is 4 unless an avcC record sets it.
     */
    public int nalLengthSize = 4;
    public byte[][] sps = new byte[0][];
    public byte[][] pps = new byte[0][];
    /** Bitrate of the stream if known, else -1. */
    public int bitrate = -1;

    public AvcDecoderConfig() {
    }

    /**
     * Leaves profileCompatibility at 0; AvcConfigParser sets it right after construction.
     */
    public AvcDecoderConfig(int profileIndication, int levelIndication) {
        this.profileIndication = profileIndication;
        this.levelIndication = levelIndication;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AvcDecoderConfig)) {
            return false;
        }
        AvcDecoderConfig that = (AvcDecoderConfig) o;
        return profileIndication == that.profileIndication && levelIndication == that.levelIndication
                && profileCompatibility == that.profileCompatibility;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[]{profileIndication, profileCompatibility, levelIndication});
    }

    @Override
    public String toString() {
        return "AvcDecoderConfig{profile=" + profileIndication + ", level=" + levelIndication + "}";
    }
}
