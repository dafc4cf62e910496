/*
 * Builds timestamped output paths for compressed videos in the compress folder reported by
 * RecordSpace, and rounds numbers to two decimal places.
 */
package com.zensavan.videoandsetting.videos;

import android.content.Context;

import com.zensavan.j.storage.RecordSpace;
import com.zensavan.util.GuideGate;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoCompressUtils {

    public static void startCompress(Context context, String path) {
        GuideGate.isGuideDisabled();
    }

    /**
     * Returns null when no compress folder is available; otherwise the name follows
     * <dir>/yyyyMMdd_HHmmss_compressed.mp4, so two calls within the same second give the same
     * path.
     */
    public static String getDestPath() {
        String path = RecordSpace.VideoEditSpace.getCompressPath();
        if (path == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String time = format.format(new Date(System.currentTimeMillis()));
        return path + File.separator + time + "_compressed.mp4";
    }

    public static float round(double value) {
        // new BigDecimal(double) keeps the exact binary value, so 1.005, stored just below itself,
        // rounds half-up to 1.0; NaN or an infinity throws NumberFormatException.
        BigDecimal decimal = new BigDecimal(value);
        String toString = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        return Float.parseFloat(toString);
    }
}
