/*
 * Maps a permission name to its app-op code. On Android M and later it calls the platform's
 * permissionToOpCode through reflection. When that is unavailable, throws or yields a negative
 * code, a fixed table covering RECORD_AUDIO and CAMERA answers instead, and any other permission
 * ends as -1.
 */
package com.zensavan.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class AppOpsPermissions {

    public static int permissionToOpCode(String permission) {
        int opCode = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method permissionToOpCode = AppOpsManager.class.getMethod("permissionToOpCode", String.class);
                // The reflected method is static, so the receiver passed to invoke is ignored.
                opCode = (Integer) permissionToOpCode.invoke(AppOpsManager.class, permission);
            } catch (Exception e) {
                opCode = -1;
            }
        }
        if (opCode < 0) {
            opCode = fallbackPermissionOpCode(permission);
        }
        return opCode;
    }

    /**
     * Fallback implementation even if reflection failed.
     */
    private static int fallbackPermissionOpCode(String permission) {
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            return 27;
        } else if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            return 26;
        }
        return -1;
    }
}
