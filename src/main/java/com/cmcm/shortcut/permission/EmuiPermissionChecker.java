/*
 * Asks a vendor PermissionManager, found by reflection, whether the app may send the
 * install-shortcut broadcast, and maps the answer to the PermissionChecker codes: 0 allowed, -1
 * denied, 2 when the class, method or call is unavailable.
 */
package com.cmcm.shortcut.permission;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public class EmuiPermissionChecker implements PermissionChecker {

    @Override
    public int checkPermission(Context context) {
        Log.i("IPermissionChecker", "checkOnEMUI");
        // 通过反射调用华为 PermissionManager, 判断能否发送创建快捷方式的广播
        int ret;
        Intent it = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        try {
            Class permissionManager = Class.forName("com.huawei.hsm.permission.PermissionManager");
            Method canSendBroadcast = permissionManager.getDeclaredMethod("canSendBroadcast",
                    Context.class, Intent.class);
            // The Class object is passed as receiver, as for a static method; any other failure,
            // including a null result failing the unboxing, falls to the final catch and yields 2.
            boolean result = (boolean) canSendBroadcast.invoke(permissionManager, context, it);
            Log.i("IPermissionChecker", "EMUI check permission canSendBroadcast invoke result = " + result);
            // 0: 已开启, -1: 权限禁止
            ret = result ? 0 : -1;
        } catch (ClassNotFoundException e) {
            Log.i("IPermissionChecker", e.getMessage(), e);
            ret = 2;
        } catch (NoSuchMethodException e) {
            Log.i("IPermissionChecker", e.getMessage(), e);
            ret = 2;
        } catch (IllegalAccessException e) {
            Log.i("IPermissionChecker", e.getMessage(), e);
            ret = 2;
        } catch (Exception e) {
            Log.i("IPermissionChecker", e.getMessage(), e);
            ret = 2;
        }
        return ret;
    }

}
