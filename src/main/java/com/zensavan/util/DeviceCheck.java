package com.zensavan.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Region of the device for the share targets: a device outside mainland China (by SIM country,
 * else network country, else locale) is "unsupported" for the Chinese share apps.
 */
public class DeviceCheck {

    public static boolean isUnsupported(Context context) {
        return !"cn".equalsIgnoreCase(getCountry(context));
    }

    static String getCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                if (!TextUtils.isEmpty(tm.getSimCountryIso())) {
                    return tm.getSimCountryIso();
                }
                if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
                    return tm.getNetworkCountryIso();
                }
            }
        } catch (RuntimeException e) {
            RecorderLog.logWarning("DeviceCheck", "no telephony country: " + e.getMessage());
        }
        return Locale.getDefault().getCountry();
    }
}
