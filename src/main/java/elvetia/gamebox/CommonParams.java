package elvetia.gamebox;

import android.content.Context;
import android.os.Build;

/**
 * Parameters every signed request carries: the install id, the platform, the OS and SDK versions
 * and the host app's package.
 */
public class CommonParams {
    public static final String SDK_VERSION = "2.1.6";

    public static String buildQuery(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(HttpUtils.encodeParam("cuid", DeviceId.getCuid(context)));
        sb.append('&').append(HttpUtils.encodeParam("os", "android"));
        sb.append('&').append(HttpUtils.encodeParam("os_ver", String.valueOf(Build.VERSION.SDK_INT)));
        sb.append('&').append(HttpUtils.encodeParam("sdk_ver", SDK_VERSION));
        sb.append('&').append(HttpUtils.encodeParam("pkg", context.getPackageName()));
        return sb.toString();
    }
}
