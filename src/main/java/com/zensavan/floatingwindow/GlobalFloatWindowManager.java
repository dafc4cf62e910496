/*
 * Routes show, pause and teardown requests to up to three floating features picked by the type
 * bits, so one call can address several, for example 6 for recorder and brush. show does nothing
 * when RecorderLauncher.isAllNeeded is true, when the context is null, or when overlay permission
 * is missing. It then checks each requested feature against the shared RecordFlags and that
 * feature's own settings. dismiss pauses features, while hide tears them down.
 */
package com.zensavan.floatingwindow;

import android.content.Context;
import android.os.Bundle;

import com.zensavan.Analytics;
import com.zensavan.RecorderLauncher;
import com.zensavan.brush.BrushManager;
import com.zensavan.brush.BrushPreferences;
import com.zensavan.config.DurecConfig;
import com.zensavan.floatingwindow.screenshot.ScreenshotFloatController;
import com.zensavan.floatingwindow.screenshot.ScreenshotSettings;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;

/**
 * type 标志位：2 录制悬浮窗，4 画笔，32 截图悬浮窗
 */
public class GlobalFloatWindowManager {

    public static void show(Context context, int type, Bundle args) {
        RecorderLog.logInfo("GlobalFloatWindowManager", "show");

        if (RecorderLauncher.isAllNeeded()) {
            RecorderLog.logInfo("GlobalFloatWindowManager", "isQuited");
            return;
        }

        if (context == null) {
            return;
        }



        if (!AppPermissionChecker.getInstance().hasOverlayPermission(context)) {
            RecorderLog.logInfo("GlobalFloatWindowManager", "no permission");
            return;
        }

        if (hasFlag(type, 2)
                && canShowRecorder(context)) {
            RecorderLog.logInfo("GlobalFloatWindowManager", "show RECORDER");
            // The recorder window comes back through restoreState with the caller's arguments, and
            // the show is logged to analytics.
            FloatingWindowManager.getInstance(context).restoreState(args);
            Analytics.getInstance().logEvent("recoder_flow_window_show");
        }

        if (hasFlag(type, 4)
                && canShowBrush(context)) {
            BrushManager.start(context, args);
        }

        if (hasFlag(type, 32)
                && canShowFloatWindow(context)) {
            ScreenshotFloatController.showFloatView(context);
        }

    }

    public static void dismiss(int type) {
        Context context = AppContextHolder.getContext();
        if (hasFlag(type, 2)) {
            // The recorder is paused unconditionally, while brush and screenshot windows are
            // paused only if enabled in their settings.
            FloatingWindowManager.getInstance(context).pauseUpdates();
        }

        if (hasFlag(type, 4)
                && BrushPreferences.getInstance(context).isBrushEnabled()) {
            BrushManager.pause(context);
        }

        if (hasFlag(type, 32)
                && ScreenshotSettings.getInstance(context).isEnabled()) {
            ScreenshotFloatController.pauseFloatView(context);
        }
    }

    public static void hide(int type) {
        Context context = AppContextHolder.getContext();

        if (context == null) {
            return;
        }

        // Unlike dismiss, hide releases each flagged feature without checking its settings.
        if (hasFlag(type, 2)) {
            FloatingWindowManager.getInstance(context).destroy();
        }

        if (hasFlag(type, 4)) {
            BrushManager.release(context);
        }

        if (hasFlag(type, 32)) {
            ScreenshotFloatController.destroyFloatView(context);
        }
    }

    /**
     * Any one of dictation, cover mode (unless isSfwwrEnabled is on), a blocked recorder window or
     * the microphone flag stops the recorder window.
     */
    public static boolean canShowRecorder(Context context) {
        boolean isDictating = RecordFlags.isDictating;
        boolean isCoverEnabled = RecordFlags.isCoverEnabled &&
                !DurecConfig.getInstance(context).isSfwwrEnabled();
        boolean isRecorderBlocked = RecorderLauncher.isRecorderWindowBlocked();
        boolean isMicEnabled = RecordFlags.isMicEnabled;
        return !isDictating && !isCoverEnabled && !isRecorderBlocked && !isMicEnabled;
    }

    /**
     * The brush needs dictation, isBgmEnabled and the microphone flag all off, and the brush
     * enabled in its preferences.
     */
    private static boolean canShowBrush(Context context) {
        boolean isDictating = RecordFlags.isDictating;
        boolean isMuted =
                RecordFlags.isBgmEnabled;
        boolean isMicEnabled = RecordFlags.isMicEnabled;
        return !isDictating && !isMuted && !isMicEnabled
                && BrushPreferences.getInstance(context).isBrushEnabled();
    }

    private static boolean canShowFloatWindow(Context context) {
        boolean isDictating = RecordFlags.isDictating;
        boolean isMicEnabled = RecordFlags.isMicEnabled;
        return !isDictating && !isMicEnabled
                && ScreenshotSettings.getInstance(context).isEnabled();
    }

    /**
     * True only when every bit of dst is set in src; with single-bit masks this is a plain bit
     * test, so type 34 matches 2 and 32 but not 4.
     */
    private static boolean hasFlag(int src, int dst) {
        return (src & dst) == dst;
    }

}
