package elvetia.gamebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /** getNetworkType's value when no network is up. */
    public static final int TYPE_NONE = 177;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The ConnectivityManager type of the connected network, or 177 with none. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        return info.getType();
    }

    public static boolean isNetworkConnecting(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting() && !info.isConnected();
    }

    /** "WIFI", "MOBILE" (with subtype), another type name, or "No network". */
    public static String getNetworkDetail(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "No network";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "MOBILE " + info.getSubtypeName();
        }
        return info.getTypeName();
    }
}
