package com.zensavan;

/**
 * 存放检测弹窗权限时的config标志
 */
public class WindowPermissionConfig {

    /**
     * 是否需要显示弹窗权限弹窗
     */
    public static String showWindowPermissionDialogKey = "show_window_permission_dialog";

}
