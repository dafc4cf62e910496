/*
 * Detects a recording start that is followed almost at once by an activity resume without a media
 * projection, and then opens an alert activity. markRecordingStart stamps the time and arms a flag
 * in static fields. checkCrashOnResume reads that state once, disarms it, and shows the alert only
 * for a resume under 800 ms.
 */
package com.zensavan.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.threading.ThreadHelper;

public class SystemUiCrashChecker {
    private static boolean startRecording = false;
    private static long startRecordTime;
    private static boolean alertDialogShow = false;

    public static void checkCrashOnResume(Activity activity) {
        // Returns early unless a start was marked and no projection exists yet.
        if (!startRecording || ScreenRecordPermissionManager.hasProjection()) {
            return;
        }

        long elapsedTime = System.currentTimeMillis() - startRecordTime;
        // e.g. a resume at 500 ms triggers the alert; at 1500 or 3500 ms the flag is only cleared.
        if (elapsedTime >= 3000) {
            startRecording = false;
            return;
        }
        final String tag = DeviceInfo.getModel(activity) + "_" + DeviceInfo.getManufacturer(activity) + "_" + elapsedTime;

        // 在0.8秒内被返回，会抛出可能为systemUi崩溃的可能
        if (elapsedTime < 800) {
            showAlertDialogActivity(activity, true, false);
            alertDialogShow = true;
        }
        startRecording = false;
    }

    public static void clearAlertShown() {
        if (alertDialogShow) {
            alertDialogShow = false;
        }
    }

    public static boolean isSystemUiAlertEnabled(Context context) {
        return AppPermissionChecker.getInstance().isFloatWindowEnabled(context);
    }

    public static void showAlertDialogActivity(final Activity activity, final boolean checkPermission, boolean autoRecord) {
        boolean isOverlaysGranted = false;
        try {
            // A failing overlay check counts as not granted, so no alert is shown.
            isOverlaysGranted = AppPermissionChecker.getInstance().getOverlayPermissionState(activity) > 0;
        } catch (Exception e) {
        }

        if(isOverlaysGranted && checkPermission){

            ThreadHelper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, SystemUIAlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);

                }
            }, 400);
        }
    }

    public static void markRecordingStart() {
        // Below API 23 the flag is never armed, so checkCrashOnResume returns at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RecorderLog.logInfo("SystemUICrashWhenStartRecordingChecker", "save start time");
            startRecordTime = System.currentTimeMillis();
            startRecording = true;
        }
    }



}
