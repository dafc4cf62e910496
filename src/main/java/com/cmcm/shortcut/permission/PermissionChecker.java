package com.cmcm.shortcut.permission;

import android.content.Context;

/**
 * 检查当前ROM上应用创建桌面快捷方式的权限状态.
 * 返回 0 表示已开启, -1 表示权限禁止, 2 表示无法获取真实状态.
 */
public interface PermissionChecker {

    /**
     * Every implementation must return one of the three codes documented above.
     */
    int checkPermission(Context context);
}
