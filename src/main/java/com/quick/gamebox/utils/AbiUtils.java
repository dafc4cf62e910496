/*
 * Reports whether the device lists any 64-bit ABI; before API 21 that list does not exist, so the
 * answer is false.
 */
package com.quick.gamebox.utils;

import android.os.Build;

public class AbiUtils {
    public static String[] supportedAbis = {"armeabi"};
    private static String cachedAbi = null;
    private static boolean initialized = false;


    public static boolean is64BitSupported() {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }

        return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

}
