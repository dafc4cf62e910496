/*
 * Static helpers that read the package name, the version name and the system language, used as
 * common request values.
 */
package com.quick.gamebox.api;

import android.content.Context;

import java.util.Locale;

/**
 * App facts sent with every request (RequestManager's common parameters).
 */
public class AppInfoUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            // Any lookup failure returns "" instead of throwing.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** e.g. "zh-CN" */
    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        // An empty country leaves only the language, e.g. "en" instead of "en-US".
        return locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-" + locale.getCountry());
    }
}
