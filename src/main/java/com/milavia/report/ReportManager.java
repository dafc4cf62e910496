/*
 * Gathers device and app parameters for report requests, reports named events at most once each,
 * and tracks retention milestones since install. reportOnce and reportWithParams skip installs
 * that were updated after first install, check AdCounter's happened flags, pass new events to
 * EventReporter.recordEvent and then set the flag. Retention reporting measures time since
 * AdCounter's stored install time, and scheduleAlarm sets an exact alarm for the next milestone;
 * InstallAlarmReceiver reports on that alarm and schedules the next one, so each alarm sets up its
 * successor. The OAID arrives through a callback from initOaid and triggers an upload two seconds
 * later.
 */
package com.milavia.report;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.milavia.openid.sdk.FunOpenIDSdk;
import com.milavia.report.sdk.ReportSdk;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportManager {

    /**
     * Set to true by onOaidReceived and never reset in this class.
     */
    public static boolean oaidReady;
    /**
     * Empty until the OAID callback runs; buildRequestParams leaves out "oaid" while it is null or
     * empty.
     */
    public static String oaid = "";

    /**
     * Builds a new map of request fields; each device lookup is wrapped so that a failure leaves a
     * default value (null, empty or unknown) instead of aborting the whole map. IMEI values are
     * sent only as MD5 hex from ReportUtils.md5, and only when non-empty.
     */
    public static Map<String, Object> buildRequestParams(Context context) {
        Map<String, Object> map = new HashMap<>();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        map.put("w", dm.widthPixels);
        map.put("h", dm.heightPixels);
        String model = Build.MODEL;
        map.put("model", model);
        String manufacturer = Build.MANUFACTURER;
        map.put("manu", manufacturer);
        int sdkInt = Build.VERSION.SDK_INT;
        map.put("sysv", sdkInt);
        String imei = null;
        String imeiNew = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The device id is read only when READ_PHONE_STATE is granted; otherwise imei stays
            // null and "immd5" is omitted.
            if (telephonyManager != null && ReportUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            imei = null;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && ReportUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                // On API 26 and later getImei is looked up by reflection; any failure is caught
                // and leads to the device-id fallback below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Method getImei = telephonyManager.getClass().getMethod("getImei");
                        getImei.setAccessible(true);
                        imeiNew = (String) getImei.invoke(telephonyManager);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imeiNew = null;
                    }
                }
                // Fall back to the device id when no IMEI could be read
                if (TextUtils.isEmpty(imeiNew)) {
                    imeiNew = telephonyManager.getDeviceId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            imeiNew = null;
        }
        if (ReportSdk.getInstance().getConfig().isDebug()) {
            Log.e("FunReportSdk", "getRequestParams imei = " + imei);
            Log.e("FunReportSdk", "getRequestParams imeiNew = " + imeiNew);
        }
        if (!TextUtils.isEmpty(imei)) {
            map.put("immd5", ReportUtils.md5(imei));
        }
        if (!TextUtils.isEmpty(imeiNew)) {
            map.put("imnewmd5", ReportUtils.md5(imeiNew));
        }
        // Country code of the default locale, e.g. "US"; it can be an empty string.
        String local = Locale.getDefault().getCountry();
        map.put("local", local);
        String countryCode = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperator gives MCC plus MNC digits, e.g. "310260"; without the permission
            // "opcode" is sent as an empty string.
            if (ReportUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) && telephonyManager != null) {
                countryCode = telephonyManager.getNetworkOperator();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        map.put("opcode", countryCode);
        // tm is not null-checked; a null manager or a permission error is caught by the Throwable
        // handler, and net stays NETWORK_TYPE_UNKNOWN (0).
        int net = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            net = tm.getNetworkType();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        map.put("net", net);
        String sdkVersion = "1.0";
        map.put("sdkna", sdkVersion);

        String appv = "";
        try {
            // versionCode becomes a string, e.g. 42 gives "42"; it stays "" if the lookup fails.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appv = String.valueOf(pinfo.versionCode);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        map.put("appv", appv);

        String appvn = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appvn = pi.versionName;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        map.put("appvn", appvn);

        String androidId = null;
        try {
            // "anid" is put even when the lookup fails and androidId is null.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("anid", androidId);

        map.put("app", context.getPackageName());

        if (!TextUtils.isEmpty(oaid)) {
            map.put("oaid", oaid);
        }

        // "tk" and "plat" are always present, even when the token is null.
        String token = ReportSdk.getInstance().getConfig().getToken();
        map.put("tk", token);
        map.put("plat", "android");
        return map;
    }

    /**
     * Stores the OAID, marks it ready and makes sure EventReporter's handler exists. It then
     * removes any pending upload task and posts one due in 2000 ms, so repeated callbacks restart
     * the delay instead of queuing several uploads.
     */
    public static void onOaidReceived(String oaid) {
        ReportManager.oaid = oaid;
        if (ReportSdk.getInstance().getConfig().isDebug()) {
            Log.e("FunReportSdk", "FunOpenIDSdk onGetOaid oaid = " + oaid);
        }
        oaidReady = true;
        EventReporter.ensureHandler();
        if (oaidReady) {
            EventReporter.handler.removeCallbacks(EventReporter.uploadTask);
            EventReporter.handler.postDelayed(EventReporter.uploadTask, 2000);
        }
    }

    /**
     * Registers onOaidReceived as the callback; buildRequestParams calls made before it fires send
     * no "oaid".
     */
    public static void initOaid(Context context) {
        FunOpenIDSdk.getOaid(context, ReportManager::onOaidReceived);
    }

    /**
     * Records eventName without extras only when its flag is unset, then sets the flag. If
     * recordEvent throws, the flag stays unset and a later call tries again. Installs counted as
     * upgrades report nothing.
     */
    public static void reportOnce(String eventName) {
        boolean isUpgradeUser = isUpgradeUser();
        if (isUpgradeUser) {
            return;
        }
        AdCounter adCounter = AdCounter.instance;
        if (!adCounter.hasEvent(eventName)) {
            EventReporter.recordEvent(eventName, System.currentTimeMillis(), null);
            adCounter.markEvent(eventName);
        }
    }

    /**
     * Same once-only rule as reportOnce but passes extras; the retention check runs even when the
     * event was already reported, but not for upgrade installs.
     */
    public static void reportWithParams(String eventName, Map<String, Object> extra) {
        boolean isUpgradeUser = isUpgradeUser();
        if (isUpgradeUser) {
            return;
        }
        AdCounter adCounter = AdCounter.instance;
        if (!adCounter.hasEvent(eventName)) {
            EventReporter.recordEvent(eventName, System.currentTimeMillis(), extra);
            adCounter.markEvent(eventName);
        }
        reportRetentionEvents();
    }

    /**
     * An install counts as an upgrade when firstInstallTime differs from lastUpdateTime, since a
     * fresh install has equal values. A package that is not found gives false.
     */
    public static boolean isUpgradeUser() {
        try {
            Context context = ReportSdk.getInstance().getConfig().getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (ReportSdk.getInstance().getConfig().isDebug()) {
                Log.e("FunReportSdk", "isUpgradeUser firstInstallTime = " + packageInfo.firstInstallTime);
                Log.e("FunReportSdk", "isUpgradeUser lastUpdateTime = " + packageInfo.lastUpdateTime);
            }
            if (packageInfo.firstInstallTime != packageInfo.lastUpdateTime) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    // Reports, once each, every retention milestone reached since install
    public static void reportRetentionEvents() {
        // d is whole days since install and h is whole hours within the current day; h matters
        // only when d is 0. Example: 1 day 17 h gives d = 1, reporting up to xh_1_day; 9 h gives d
        // = 0 and h = 9, reporting the 2, 4 and 8 hour events. A clock behind the install time
        // makes both values zero or negative, so nothing is reported. A missing install time of 0
        // makes diff the whole current epoch time, so every milestone applies.
        long installTime = AdCounter.instance.getInstallTime();
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - installTime;
        long d = diff / DateUtils.DAY_IN_MILLIS;
        long h = diff % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS;
        if (d >= 30) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
            reportOnce("xh_16_hour");
            reportOnce("xh_1_day");
            reportOnce("xh_2_day");
            reportOnce("xh_3_day");
            reportOnce("xh_7_day");
            reportOnce("xh_15_day");
            reportOnce("xh_30_day");
        } else if (d >= 15) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
            reportOnce("xh_16_hour");
            reportOnce("xh_1_day");
            reportOnce("xh_2_day");
            reportOnce("xh_3_day");
            reportOnce("xh_7_day");
            reportOnce("xh_15_day");
        } else if (d >= 7) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
            reportOnce("xh_16_hour");
            reportOnce("xh_1_day");
            reportOnce("xh_2_day");
            reportOnce("xh_3_day");
            reportOnce("xh_7_day");
        } else if (d >= 3) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
            reportOnce("xh_16_hour");
            reportOnce("xh_1_day");
            reportOnce("xh_2_day");
            reportOnce("xh_3_day");
        } else if (d >= 2) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
            reportOnce("xh_16_hour");
            reportOnce("xh_1_day");
            reportOnce("xh_2_day");
        } else if (d >= 1) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
            reportOnce("xh_16_hour");
            reportOnce("xh_1_day");
        } else if (h >= 16) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
            reportOnce("xh_16_hour");
        } else if (h >= 8) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
            reportOnce("xh_8_hour");
        } else if (h >= 4) {
            reportOnce("xh_2_hour");
            reportOnce("xh_4_hour");
        } else if (h >= 2) {
            reportOnce("xh_2_hour");
        }
    }

    // Schedules an alarm for the next retention milestone after install
    public static void scheduleAlarm(Context context) {
        // Milestone offsets from install in ascending order, matching the event names in
        // reportRetentionEvents.
        long[] intervals = {
                2 * DateUtils.HOUR_IN_MILLIS,
                4 * DateUtils.HOUR_IN_MILLIS,
                8 * DateUtils.HOUR_IN_MILLIS,
                16 * DateUtils.HOUR_IN_MILLIS,
                1 * DateUtils.DAY_IN_MILLIS,
                2 * DateUtils.DAY_IN_MILLIS,
                3 * DateUtils.DAY_IN_MILLIS,
                7 * DateUtils.DAY_IN_MILLIS,
                15 * DateUtils.DAY_IN_MILLIS,
                30 * DateUtils.DAY_IN_MILLIS
        };
        long installTime = AdCounter.instance.getInstallTime();
        long now = System.currentTimeMillis();
        long diff = now - installTime;
        long delay = 0L;
        // Picks the first milestone not yet passed. Example: diff 5 h selects 8 h, and the delay
        // becomes 3 h. Past 30 days no milestone matches, delay stays 0 and turns negative, so the
        // method returns and no further alarm is set. A diff exactly on a milestone also gives 0
        // and returns.
        for (long interval : intervals) {
            if (diff <= interval) {
                delay = interval;
                break;
            }
        }
        delay = delay - diff;
        if (delay <= 0L) {
            return;
        }
        Log.e("FunReportSdk", "alarm report trigger time minute = " + (delay / 1000L / 60L));
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The same action, request code and FLAG_UPDATE_CURRENT give back the same
            // PendingIntent, so cancel removes any earlier alarm before setExact schedules this
            // one. RTC uses wall-clock time and does not wake the device.
            int requestCode = 1;
            Intent intent = new Intent("com.milavia.report.sdk.alarm.install");
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
            alarmManager.cancel(pendingIntent);
            alarmManager.setExact(AlarmManager.RTC, now + delay, pendingIntent);
        } catch (Exception e) {
            Log.e("FunReportSdk", "scheduleAlarm error", e);
        }
    }

    /**
     * Handles the alarm broadcast by reporting the milestones reached so far and then scheduling
     * the next alarm.
     */
    public static class InstallAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            if ("com.milavia.report.sdk.alarm.install".contains(intent.getAction())) {
                Log.e("FunReportSdk", "alarm report install event");
                reportRetentionEvents();
                scheduleAlarm(context);
            }
        }
    }
}
