/*
 * PermissionChecker that always returns 2, meaning the real state cannot be read.
 */
package com.cmcm.shortcut.permission;

import android.content.Context;

/**
 * 权限状态不明确
 */
public class UnknownPermissionChecker implements PermissionChecker {

    @Override
    public int checkPermission(Context context) {
        // 无法获取真实状态
        return 2;
    }
}
