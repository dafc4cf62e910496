/*
 * Static helpers that check and request Android runtime permissions. hasPermissions checks each
 * permission in two layers, the app-op mode first and then the standard runtime grant, and fails
 * on the first one that is not allowed. requestPermissions sends a request through whichever host
 * object it is given, and the result arrives through that host's own permission callback.
 */
package com.quick.gamebox.game.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quick.gamebox.game.dialog.LogHelper;

public class PermissionUtils {

    /**
     * Returns true for an empty permission list. It also returns true on devices older than
     * Android 6.0, where permissions are granted at install.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;//低版本默认已获取权限
        }
        for (String permission : permissions) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            // A permission with no matching app op skips both checks here, including
            // checkSelfPermission, so it never makes the result false.
            if (TextUtils.isEmpty(op)) {
                continue;
            }
            // Noting the op for this package reports whether the user has disabled it in app-op
            // settings, even when the runtime grant says otherwise.
            int result = AppOpsManagerCompat.noteProxyOp(context, op,context.getPackageName());
            if (result == AppOpsManagerCompat.MODE_IGNORED) {
                return false;//被禁止
            }
            result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The object must be an Activity, an AndroidX Fragment or a platform Fragment. Any other type
     * makes no request.
     */
    public static void requestPermissions(Object object, int requestCode, String... permissions) {
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, permissions, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).requestPermissions(permissions, requestCode);
        }else if (object instanceof android.app.Fragment) {
            ((android.app.Fragment) object).requestPermissions(permissions, requestCode);
            LogHelper.error("PermissionUtils","The " + object.getClass().getName() + " is not support requestPermissions()");
        }
    }
}
