/*
 * Reports the shortcut permission as enabled, code 0, on every call.
 */
package com.cmcm.shortcut.permission;

import android.content.Context;

public class GrantedPermissionChecker implements PermissionChecker {

    @Override
    public int checkPermission(Context context) {
        // 已开启
        return 0;
    }
}
