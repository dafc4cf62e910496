// Stand-in for Huawei's (EMUI) PermissionManager: a broadcast may be sent when the app holds
// the launcher's INSTALL_SHORTCUT permission.
package com.huawei.hsm.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PermissionManager {
    public static boolean canSendBroadcast(Context context, Intent intent) {
        return context.checkCallingOrSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT")
                == PackageManager.PERMISSION_GRANTED;
    }
}
