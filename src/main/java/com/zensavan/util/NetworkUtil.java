/*
 * Answers connectivity questions from the active network's info: whether it is connected, and
 * whether it is Wi-Fi, mobile or another kind, mapped to this class's own type codes.
 */
package com.zensavan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks: whether a network is up and which kind it is.
 */
public class NetworkUtil {
    /**
     * These codes are separate from ConnectivityManager's; callers compare against these
     * constants.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 4;

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null, which the callers treat as no
        // network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }

    /** TYPE_WIFI, TYPE_MOBILE, TYPE_OTHER, or TYPE_NONE when no network is connected. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        // An active network that is not yet connected also counts as none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            // Any other kind, such as ethernet, yields TYPE_OTHER.
            default:
                return TYPE_OTHER;
        }
    }
}
