/*
 * Static entry points for permission work. with wraps a Context in a ContextPermissionBridge and
 * returns a builder for requests. hasDenied and hasPermission answer direct queries without a
 * builder. hasPermission uses a single DefaultPermissionChecker created when the class loads and
 * shared by all callers.
 */
package com.zensavan.andpermission;

import android.content.Context;

import com.zensavan.andpermission.bridge.ContextPermissionBridge;
import com.zensavan.andpermission.bridge.PermissionBridge;
import com.zensavan.andpermission.checker.DefaultPermissionChecker;
import com.zensavan.andpermission.checker.PermissionChecker;

public class AndPermission {
    private static final PermissionChecker checker = new DefaultPermissionChecker();

    public static PermissionRequestBuilder with(Context context) {
        return new PermissionRequestBuilder(new ContextPermissionBridge(context));
    }

    public static boolean hasDenied(Context context, String... permissions) {
        return containsDenied(new ContextPermissionBridge(context), permissions);
    }

    /**
     * Returns true at the first permission whose bridge reports no rationale to show. An empty
     * list returns false.
     */
    private static boolean containsDenied(PermissionBridge bridge, String... permissions) {
        for (String permission : permissions) {
            if (!bridge.shouldShowRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermission(Context context, String... permissions) {
        return checker.checkPermissions(context, permissions);
    }
}
