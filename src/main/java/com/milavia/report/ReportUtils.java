/*
 * Two helpers: an MD5 hex digest of a string, and a permission check that calls
 * checkSelfPermission through reflection on API 23 and later and uses
 * PackageManager.checkPermission on older versions.
 */
package com.milavia.report;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReportUtils {

    /**
     * Returns 32 lowercase hex characters hashed from s's bytes in the platform default charset,
     * or "" if MD5 is unavailable. A null s throws, since getBytes is called on it.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // OR-ing with 0xFFFFFF00 forces an eight-digit hex string and substring(6) keeps
                // the last two digits, so each byte gives exactly two: 0x0A gives "ffffff0a" and
                // then "0a".
                String temp = Integer.toHexString(0xFF & b | 0xFFFFFF00).substring(6);
                sb.append(temp);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * On API 23 and later any reflection failure counts as not granted; older versions ask the
     * PackageManager about this app's package.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> clazz = Class.forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission", String.class);
                int result = (Integer) method.invoke(context, permission);
                return result == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable t) {
                return false;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
