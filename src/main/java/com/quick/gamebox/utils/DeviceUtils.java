/*
 * Collects device and app facts: a unique id from CmsFetcher, the Android id, an IMEI, a manifest
 * meta-data value and whether the app was updated since install. It also formats timestamps and
 * copies text to the clipboard. Where a failure is caught, the lookup returns an empty string or
 * false instead of throwing.
 */
package com.quick.gamebox.utils;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import dgb.secure.CmsFetcher;

import com.quick.gamebox.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DeviceUtils {

    public static String getUniqueId(Context context) {
        return CmsFetcher.fetchUniqueId(context);
    }


    /**
     * Times of 0 or below give an empty string; others print as year-month-day and 24-hour time in
     * the default locale and time zone.
     */
    public static String formatDateTime(long t){
        String ret = "";
        if (t > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            ret = formatter.format(new Date(t));
        }
        return ret;
    }

    /**
     * Calendar months start at 0, hence the +1. Parts are not zero-padded, so month index 2, day 5
     * at 9:07:02 prints as year-3-5_9.7.2.
     */
    public static String formatTimestampParts(long t){
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(t);
        int year=c.get(Calendar.YEAR);
        int month=c.get(Calendar.MONTH)+1;
        int day=c.get(Calendar.DAY_OF_MONTH);
        int hour=c.get(Calendar.HOUR_OF_DAY);
        int minute=c.get(Calendar.MINUTE);
        int second=c.get(Calendar.SECOND);
        return ""+year+"-"+month+"-"+day+"_"+hour+"."+minute+"."+second;
    }
    
    /**
     * Any failure, such as a missing clipboard service, returns false instead of throwing.
     */
    public static boolean copyToClipboard(String text) {
        try {
            ClipboardManager cmb = (ClipboardManager) MyApplication.initMainProcess().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", text);
            cmb.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final DateFormat dateFormat = new SimpleDateFormat();
    public static final Date epochDate = new GregorianCalendar(1900, 1, 1).getTime();

    public static String getAndroidId(final Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From API 26 the IMEI is read only when READ_PHONE_STATE is granted; without it the
        // result is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            return telephonyManager.getImei();
        } else {
            // Older versions read a system property by reflection on the hidden SystemProperties
            // class with an empty default; an empty value or any reflection failure gives an empty
            // string.
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                String imei = (String) (get.invoke(null, "ril.gsm.imei", ""));
                if (!TextUtils.isEmpty(imei)) {
                    Logger.logDebug("getIMEI","getIMEI imei: " + imei);
                    return imei;
                }
                return "";
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                e.printStackTrace();
                Logger.logDebug("getIMEI","getIMEI error : " + e.getMessage());
            }
            return "";
        }

    }

    public static String getMetaDataValue() {
        try {
            // Returns the string stored under that meta-data key, null when the key is absent, or
            // an empty string when the package lookup fails.
            return MyApplication.initMainProcess().getPackageManager().getApplicationInfo(MyApplication.initMainProcess().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("6fab3b00");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A package that was only installed has equal first-install and last-update times; any later
     * update makes them differ and returns true. A failed lookup returns false.
     */
    public static boolean isUpgradeUser() {
        try {
            PackageInfo packageInfo = MyApplication.initMainProcess().getPackageManager().getPackageInfo(MyApplication.initMainProcess().getPackageName(), 0);
            Logger.logDebug("isUpgradeUser", "firstInstallTime is == " + packageInfo.firstInstallTime + "   lastUpdateTime is == " + packageInfo.lastUpdateTime);
            return packageInfo.firstInstallTime != packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
