package com.pelvalix.recorder.media.params;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the recording parameters that StableRecorder writes into its temp file names:
 * "clip_basic_vi_720_1600_30_au_44100_1.rec" gives {720, 1600, 30, 44100, 1}.
 */
public final class VideoParamsReader {

    private static final Pattern PARAMS =
            Pattern.compile("_basic_vi_(\\d+)_(\\d+)_(\\d+)(?:_au_(\\d+)_(\\d+))?\\.rec$");

    private VideoParamsReader() {
    }

    /**
     * {width, height, frameRate, sampleRate, channelCount} from the name of the path; sample rate
     * and channel count are 0 when the name has no audio part. Null when the name carries no
     * parameters.
     */
    public static int[] readParams(String path) {
        if (path == null) {
            return null;
        }
        Matcher m = PARAMS.matcher(new File(path).getName());
        if (!m.find()) {
            return null;
        }
        try {
            int[] params = new int[5];
            for (int i = 0; i < 5; i++) {
                String group = m.group(i + 1);
                params[i] = group != null ? Integer.parseInt(group) : 0;
            }
            return params;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
