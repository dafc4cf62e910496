package com.zensavan.util;

import android.content.Context;

import java.util.List;

/**
 * The app in the foreground, where the system tells it.
 */
public class CurrentAppUtil {
    public static String getForegroundPackage(Context context) {
        List<String> packages = PackageUtils.getRunningPackageNames(context);
        return packages.isEmpty() ? null : packages.get(packages.size() - 1);
    }
}
