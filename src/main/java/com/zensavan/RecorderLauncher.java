/*
 * Tracks which of three app components (floating window, notification, background daemon) still
 * need starting, using process-wide static flags, and starts or tears them down. launchApp calls
 * each launch method only while its flag is still set, and each launch method clears its own flag.
 * stopApp tears the components down and sets all three flags back, so the next launchApp starts
 * everything again. The daemon is bound from launchNotification on Android O and newer and from
 * launchDaemon below O. A persisted app-stopped flag in DurecConfig is cleared on launch and set
 * on stop.
 */
package com.zensavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zensavan.config.DurecConfig;
import com.zensavan.floatingwindow.FloatingWindowManager;
import com.zensavan.floatingwindow.GlobalFloatWindowManager;
import com.zensavan.media.DirectoryWatcher;
import com.zensavan.notification.GlobalNotificationManager;
import com.zensavan.permission.AudioPermissionHelper;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.RecorderLog;
import com.zensavan.view.ToastUtil;

public class RecorderLauncher {

    /**
     * Each flag starts true and is cleared by its launch method. stopApp resets all three, and
     * stopFloatWindow resets only the window flag. The flags are static and not persisted, so a
     * new process starts with all three set.
     */
    private static boolean floatWindowNeeded = true;
    private static boolean notificationNeeded = true;
    private static boolean daemonNeeded = true;

    public static boolean isAllNeeded() {
        // The non-short-circuit & evaluates all three getters, and the result is true only while
        // none of the components has been launched since start or the last stopApp.
        return isFloatWindowNeeded() & isNotificationNeeded() & isDaemonNeeded();
    }

    public static boolean isFloatWindowNeeded() {
        return floatWindowNeeded;
    }

    public static boolean isNotificationNeeded() {
        return notificationNeeded;
    }

    public static boolean isDaemonNeeded() {
        return daemonNeeded;
    }

    /**
     * 启动视窗
     */
    public static void launchFloatWindow(Context context, boolean openMenu) {
        RecorderLog.logInfo("RecorderModules", "launchAppFloatWindow");
        // Cleared before showing, so later launchApp calls skip the window until stopFloatWindow
        // or stopApp sets the flag again.
        floatWindowNeeded = false;
        Bundle bundle = new Bundle();

        // open_menu is only put when no recording is active. During a recording the bundle stays
        // empty and openMenu has no effect.
        if (!FloatingWindowManager.getInstance(context).isRecordingActive()) {
            bundle.putBoolean("open_menu", openMenu);

        }
        // The same id 126 is passed to hide in hideFloatingWindow and stopFloatWindow, so all
        // three must use one value.
        GlobalFloatWindowManager.show(context, 126, bundle);
    }


    /**
     * 启动通知
     */
    public static void launchNotification(Context context) {
        RecorderLog.logInfo("RecorderModules", "launchAppNotification");
        notificationNeeded = false;
        GlobalNotificationManager.getInstance(context).refreshNotification();
        // Binding here on O and newer, and in launchDaemon only below O, means a full launchApp
        // binds the daemon once on any SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DaemonService.bindDaemon(context);
        }
    }

    /**
     * 启动后台守护
     */
    public static void launchDaemon(Context context) {
        daemonNeeded = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DaemonService.bindDaemon(context);
        }
        // The job service schedules the hourly wake-up job when started.
        context.startService(new Intent(context, JobService.class));
        // Paired with DirectoryWatcher.stopAll in stopApp.
        DirectoryWatcher.startAll();
    }


    /**
     * Hides the window but keeps it marked as launched, so launchApp does not bring it back.
     */
    public static void hideFloatingWindow() {
        GlobalFloatWindowManager.hide(126);
    }

    /** True while recording is blocked from showing its window (set by the recorder). */
    public static boolean isRecorderWindowBlocked() {
        return RecordFlags.recordBlocked;
    }

    /** The recorder has no update channel of its own; the game box checks for updates. */
    public static boolean needsUpdate() {
        return false;
    }

    public static void showUpdate(Activity activity, boolean force) {
    }

    /**
     * 启动APP
     */
    public static void launchApp(Context context, boolean openMenu) {
        // Launches in the order window, notification, daemon, each only if its flag is still set,
        // so repeated calls start only what is missing. For example, after stopFloatWindow alone,
        // a call shows just the window.
        RecorderLog.logInfo("RecorderModules", "launchApp");
        if (isFloatWindowNeeded()) {
            launchFloatWindow(context, openMenu);
        }
        if (isNotificationNeeded()) {
            launchNotification(context);
        }
        if (isDaemonNeeded()) {
            launchDaemon(context);
        }
        DurecConfig.getInstance(context).setAppStopped(false);
    }

    /**
     * 销毁视窗
     */
    public static void stopFloatWindow() {
        GlobalFloatWindowManager.hide(126);
        floatWindowNeeded = true;
    }

    /**
     * 销毁app
     */
    public static void stopApp(Context context, String type) {
        // Marked stopped before recording is finished. type must be non-null because equals is
        // called on it: "notify" destroys only the notification, "float" only the window, and any
        // other value both. All three flags are reset at the end regardless of type.
        DurecConfig.getInstance(context).setAppStopped(true);
        //终止录制
        RecordService.getInstance(context).finishRecord();
        if (type.equals("notify")) {
            GlobalNotificationManager.getInstance(context).destroy();
        } else if (type.equals("float")) {
            stopFloatWindow();
        } else {
            stopFloatWindow();
            GlobalNotificationManager.getInstance(context).destroy();
        }
        //销毁守护进程
        DaemonService.stopDaemon(context);
        //置标志位
        DurecConfig.getInstance(context).setStateFlag(false);
        DurecConfig.getInstance(context).setStateIndex(-1);
        com.bumptech.glide.Glide.get(context).clearMemory();
        AudioPermissionHelper.releaseRecorder();
        DirectoryWatcher.stopAll();
        notificationNeeded = true;
        daemonNeeded = true;
        floatWindowNeeded = true;
    }

    /**
     * 重启app
     */
    public static void restartApp(Context context, boolean withRestartTip, String pkg) {
        // Always relaunches with openMenu false, and the tip passes the app name for both format
        // arguments.
        launchApp(context, false);
        if (withRestartTip) {
            String appName = context.getString(R.string.app_name);
            ToastUtil.showLongToast(context, context.getString(R.string.durec_restart_process_prompt,
                    appName, appName));
        }
    }
}
