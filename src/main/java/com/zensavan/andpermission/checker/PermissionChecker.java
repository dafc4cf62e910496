package com.zensavan.andpermission.checker;

import android.content.Context;

public interface PermissionChecker {
    /** True when every permission is granted. */
    boolean checkPermissions(Context context, String... permissions);
}
