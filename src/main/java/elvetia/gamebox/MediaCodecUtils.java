/*
 * Holds process-wide static settings (debug flag, user agent, device model) and looks up an
 * encoder by MIME type.
 */
package elvetia.gamebox;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecUtils {

    private static boolean debugEnabled;

    private static String userAgent;

    private static String deviceModel;

    public static void setDebugEnabled(boolean debugEnabled) {
        MediaCodecUtils.debugEnabled = debugEnabled;
    }

    public static void setUserAgent(String userAgent) {
        MediaCodecUtils.userAgent = userAgent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setDeviceModel(String deviceModel) {
        MediaCodecUtils.deviceModel = deviceModel;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Walks the platform codec list in order and skips decoders. It returns the first encoder
     * whose supported types match the MIME type case-insensitively ("AUDIO/MP4A-LATM" matches
     * "audio/mp4a-latm"), or null if none match.
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }
}
