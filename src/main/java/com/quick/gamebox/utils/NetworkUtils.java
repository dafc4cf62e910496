package com.quick.gamebox.utils;

import android.content.Context;

/**
 * The context-taking form of {@link com.quick.gamebox.api.NetworkUtils#isNetworkConnected()}, which
 * does the check.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return context != null && com.quick.gamebox.api.NetworkUtils.isNetworkConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }
}
