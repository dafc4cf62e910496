/*
 * Fronts the overlay-permission request. start stores a callback in a static field and launches
 * the activity. onCreate asks AppPermissionChecker to request the permission and reports the
 * outcome through the callback. onActivityResult re-reads the permission when the launched screen
 * returns. finish clears the static callback, so each start reports to one listener and a relaunch
 * without start closes at once. hasWindowPermission maps the current window type to one of two
 * checks.
 */
package com.zensavan.permission.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zensavan.base.BaseActivity;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;

public class WindowPermissionActivity extends BaseActivity {

    /**
     * Set by start and read by the new instance; a second start before the first finishes replaces
     * the listener.
     */
    private static PermissionCallback callback;
    private static String source;

    public static void start(Context context, PermissionCallback callback, String source) {
        WindowPermissionActivity.callback = callback;
        WindowPermissionActivity.source = source;
        Intent intent = new Intent(context, WindowPermissionActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected boolean isTriggerStartProcess() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null callback, as after an earlier finish or a restart that did not go through start,
        // leaves no one to report to, so no request is made.
        if (callback == null) {
            finish();
        } else {
            // 0: the request failed, 1: the request ended without waiting for a result
            int type = AppPermissionChecker.getInstance().requestWindowPermission(this);
            RecorderLog.logInfo("Wdormissity", "FloatWindowPermissionPage type:" + type);
            if (type == 0) {
                if (callback != null) {
                    callback.onRequestError();
                    RecorderLog.logInfo("Wdormissity", "FloatWindowPermissionPage onRequestError()");
                }
                finish();
            } else {
                if (callback != null) {
                    callback.onRequestStart();
                }
                if (type == 1) {
                    if (callback != null) {
                        callback.onRequestEnd();
                        RecorderLog.logInfo("Wdormissity", "FloatWindowPermissionPage onRequestEnd()");
                    }
                    finish();
                }
            }
        }
    }

    /**
     * The result code and data are ignored. The outcome comes from hasWindowPermission, and finish
     * then clears the callback, so grant or denial is reported once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RecorderLog.logInfo("Wdormissity", "onActivityResult");
        if (callback != null) {
            boolean hasPermission = hasWindowPermission(this);
            RecorderLog.logInfo("Wdormissity", "hasWindowPermission:" + hasPermission);
            if (hasPermission) {
                callback.onRequestGranted();
                RecorderLog.logInfo("Wdormissity", "FloatWindowPermissionPage onRequestGrant()");
            } else {
                callback.onRequestDenied();
                RecorderLog.logInfo("Wdormissity", "FloatWindowPermissionPage onRequestDenied()");
            }
        }
        finish();
    }

    @Override
    public String getActivityAlias() {
        return "WindowPermissionActivity";
    }

    @Override
    public void finish() {
        // Clearing the static callback before super.finish stops later lifecycle calls on this
        // instance from reporting again.
        callback = null;
        super.finish();
    }

    /**
     * For example, type 2038 or 2003 goes to canDrawOverlays and type 2005 goes to
     * isFloatWindowPermitted. Any other type returns true without a check.
     */
    public static boolean hasWindowPermission(Context context) {
        int type = AppPermissionChecker.getInstance().getWindowType(context);
        if (type == 2038 || type == 2003) {
            return checkLegacyWindowPermission(context);
        } else if (type == 2005) {
            return checkToastWindowPermission(context);
        }
        return true;
    }

    private static boolean checkLegacyWindowPermission(Context context) {
        try {
            // A ReflectiveOperationException from DeviceInfo is swallowed, and the permission then
            // counts as not granted.
            return DeviceInfo.canDrawOverlays(context);
        } catch (ReflectiveOperationException e) {
        }
        return false;
    }

    private static boolean checkToastWindowPermission(Context context) {
        try {
            return DeviceInfo.isFloatWindowPermitted(context);
        } catch (ReflectiveOperationException e) {
        }
        return false;
    }

    public interface PermissionCallback {

        void onRequestStart();

        void onRequestGranted();

        void onRequestDenied();

        void onRequestEnd();

        void onRequestError();
    }
}
