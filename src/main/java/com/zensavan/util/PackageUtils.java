package com.zensavan.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed and running apps.
 */
public class PackageUtils {

    /** Label of the installed app, or null when it is not installed. */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Tag of a share target: its app label, or the package name when it has none. */
    public static String getAppTag(Context context, String packageName) {
        String name = getAppName(context, packageName);
        return name == null ? packageName : name;
    }

    /** Packages of the running tasks' top activities, most recent last. */
    public static List<String> getRunningPackageNames(Context context) {
        List<String> result = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo task : getRunningTasks(context)) {
            if (task.topActivity != null) {
                result.add(0, task.topActivity.getPackageName());
            }
        }
        return result;
    }

    /** Class names of the running tasks' top activities, most recent last. */
    public static List<String> getRunningClassNames(Context context) {
        List<String> result = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo task : getRunningTasks(context)) {
            if (task.topActivity != null) {
                result.add(0, task.topActivity.getClassName());
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(5);
            return tasks == null ? new ArrayList<>() : tasks;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }
}
