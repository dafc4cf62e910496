/*
 * PermissionChecker that always reports 0, the enabled status, without reading any state.
 */
package com.cmcm.shortcut.permission;

import android.content.Context;

/**
 * 判定当前权限状态是默认已授权.
 */
public class DefaultGrantedChecker implements PermissionChecker {

    @Override
    public int checkPermission(Context context) {
        // 已开启
        return 0;
    }
}
