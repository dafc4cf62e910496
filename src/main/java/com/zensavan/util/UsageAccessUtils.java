/*
 * Works with the usage-access permission: it opens the settings page, tests the GET_USAGE_STATS
 * app op, and reads UsageStatsManager events to list the packages or activity classes that moved
 * to the foreground in a time window. initUsageStatsManager fetches the manager once into a static
 * field, which both query methods share.
 */
package com.zensavan.util;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageAccessUtils {

    public static class UsageAccessException extends Exception {
        public UsageAccessException() {
            super("start up failed due to unknown reason");
        }
    }

    private static UsageStatsManager usageStatsManager;

    public static void startUsageAccessSettings(Fragment fragment, int requestCode) throws UsageAccessException {
        try {
            // Any failure to start the settings activity, such as having no handler, is rethrown
            // as UsageAccessException with its generic message and without the original cause.
            fragment.startActivityForResult(
                    new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
        } catch (Exception e) {
            throw new UsageAccessException();
        }
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getApplicationContext()
                .getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
            return false;
        }
        int mode;
        try {
            // checkOpNoThrow returns a mode instead of throwing for a denied op; only MODE_ALLOWED
            // counts, so default, ignored and errored modes report false.
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                    context.getPackageName());
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static List<String> getRecentForegroundPackages(Context context, int durationMillis) {
        long now = System.currentTimeMillis();
        // The window covers the last durationMillis milliseconds up to now.
        return queryForegroundPackages(context, now - durationMillis, now);
    }

    public static List<String> queryForegroundPackages(Context context, long start, long end) {

        initUsageStatsManager(context);

        ArrayList<String> ret = new ArrayList<>();

        UsageEvents events;
        try {
            // If the query throws, the still-empty list is returned instead of an exception.
            events = usageStatsManager.queryEvents(start, end);
        } catch (Exception e) {
            return ret;
        }

        // One Event object is reused, and getNextEvent overwrites it each time, so its values are
        // read before the next call.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);

            int eventType = event.getEventType();
            // Only foreground moves are kept, in event order and with repeats; every event, kept
            // or not, is logged.
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                ret.add(event.getPackageName());
            }
            RecorderLog.logInfo("UsageAccessUtils", "event type:" + eventType + ", package:" + event.getPackageName() +
                            ", className:" + event.getClassName() + ",timeStamp: " +
                            new Date(event.getTimeStamp()).toGMTString());
        }

        return ret;
    }

    public static List<String> getRecentForegroundClasses(Context context, int duration) {
        initUsageStatsManager(context);

        long now = System.currentTimeMillis();
        // Unlike queryForegroundPackages, a failing query here is not caught and propagates to the
        // caller.
        UsageEvents events = usageStatsManager.queryEvents(now - duration, now);
        UsageEvents.Event event = new UsageEvents.Event();
        ArrayList<String> ret = new ArrayList<>();

        while (events.hasNextEvent()) {
            events.getNextEvent(event);

            int eventType = event.getEventType();
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Class names are collected instead of package names, with the same filter and
                // logging.
                ret.add(event.getClassName());
            }
            RecorderLog.logInfo("UsageAccessUtils", "event type:" + eventType + ", package:" + event.getPackageName() +
                            ", className:" + event.getClassName() + ",timeStamp: " +
                            new Date(event.getTimeStamp()).toGMTString());
        }
        return ret;
    }

    private static void initUsageStatsManager(Context context) {
        // Fetched once from the first caller's application context; contexts passed on later calls
        // are not used for it.
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) context.getApplicationContext()
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            hasUsageAccess(context);
        }
    }
}
