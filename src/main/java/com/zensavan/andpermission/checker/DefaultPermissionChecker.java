/*
 * Gives an all-or-nothing answer: one permission that is not granted makes the result false. An
 * empty list yields true.
 */
package com.zensavan.andpermission.checker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Asks the package manager about each permission; before API 23 all are granted at install.
 */
public class DefaultPermissionChecker implements PermissionChecker {
    @Override
    public boolean checkPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            // Stops at the first permission not granted and skips the rest.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
