package com.pelvalix.recorder.media.mp4.box;

/**
 * Four-character codes of mp4 atoms and brands as big-endian ints.
 */
public final class FourCc {

    private FourCc() {
    }

    /**
     * Packs up to four ASCII characters, the first in the highest used byte: "3gp" gives 0x336770.
     */
    public static int toInt(String code) {
        int value = 0;
        for (int i = 0; i < code.length(); i++) {
            value = (value << 8) | (code.charAt(i) & 0xFF);
        }
        return value;
    }

    public static String toString(int type) {
        return "" + (char) ((type >> 24) & 0xFF) + (char) ((type >> 16) & 0xFF)
                + (char) ((type >> 8) & 0xFF) + (char) (type & 0xFF);
    }
}
