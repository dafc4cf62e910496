package com.quick.gamebox.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.quick.gamebox.MyApplication;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getAppName(Context context) {
        return getAppName(context, context.getPackageName());
    }

    /** Label of an installed package, or "" when it is not installed. */
    public static String getAppName(String packageName) {
        return getAppName(MyApplication.getAppContext(), packageName);
    }

    private static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (Exception e) {
            return "";
        }
    }

    /** The install channel from the manifest meta-data "UMENG_CHANNEL", "" when absent. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get("UMENG_CHANNEL") != null) {
                return String.valueOf(meta.get("UMENG_CHANNEL"));
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getAppChannel(Context context) {
        return getChannel(context);
    }

    /** Appended to RequestManager.SHARE_URL ("...?v="): the version name and the channel. */
    public static String getShareParams(Context context) {
        return getVersionName(context) + "&ch=" + getChannel(context);
    }

    public static String getShareUrlSuffix(Context context) {
        return getShareParams(context);
    }

    /** Milliseconds since the app was first installed. */
    public static long getInstallElapsedMillis(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return System.currentTimeMillis() - info.firstInstallTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Compares dotted versions part by part as numbers: 1 when v1 is newer, -1 when older, 0 when
     * equal ("1.10" is newer than "1.9"; a missing part counts as 0).
     */
    public static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Ids of the games with strategy articles, stored as a JSON array under "raiders_game_ids". */
    public static List<String> getGameIds() {
        return readList("raiders_game_ids");
    }

    /** Titles matching getGameIds(), stored under "raiders_game_titles". */
    public static List<String> getGameTitles() {
        return readList("raiders_game_titles");
    }

    private static List<String> readList(String key) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(MMKV.defaultMMKV().decodeString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception ignored) {
        }
        return list;
    }
}
