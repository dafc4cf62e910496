/*
 * Static helpers over the platform shortcut APIs: requestPin hands a pin request to
 * ShortcutManagerCompat, updateShortcut pushes new data for an existing shortcut, and
 * checkPinnedState reports through PinCallback whether a shortcut looks pinned. The last two use
 * ShortcutManager directly, so below N_MR1 or when the service is absent they give false or
 * onNotPinned.
 */
package com.cmcm.shortcut.core;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.Collections;
import java.util.List;

/**
 * 快捷方式辅助类
 */
public class ShortcutHelper {

    public static boolean requestPin(Context context, ShortcutInfoCompat shortcutInfo, IntentSender intentSender) {
        return ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, intentSender);
    }

    /**
     * Converts the compat info to a framework ShortcutInfo and returns what
     * ShortcutManager.updateShortcuts reports for that one-item list.
     */
    public static boolean updateShortcut(Context context, ShortcutInfoCompat shortcutInfo) {
        // ShortcutManager exists only from N_MR1 (API 25), so older releases return false without
        // trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return false;
        }

        ShortcutInfo info = shortcutInfo.toShortcutInfo();
        return shortcutManager.updateShortcuts(Collections.singletonList(info));
    }


    /**
     * 判断将要创建的快捷方式是否真的存在.
     * 主要针对华为手机.
     */
    public interface PinCallback {
        void onPinned();

        void onNotPinned();
    }

    /**
     * Exactly one callback method runs, synchronously, on every path through this method.
     */
    public static void checkPinnedState(Context context, String id, CharSequence shortLabel, PinCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            callback.onNotPinned();
            return;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // can not, give up.
        if (shortcutManager == null) {
            callback.onNotPinned();
            return;
        }
        List<ShortcutInfo> pinned = shortcutManager.getPinnedShortcuts();
        boolean match = false;
        // An id match reports pinned at once; a label match only sets match and the loop goes on,
        // so a later id match still wins.
        for (ShortcutInfo info : pinned) {
            // id matched
            if (info.getId().equals(id)) {
                callback.onPinned();
                return;
            }
            // title matched.
            if (shortLabel.equals(info.getShortLabel())) {
                match = true;
            }
        }

        // id mismatched but title matched.
        // try to patch huawei devices.
        if (match) {
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            if (manufacturer.equals("huawei") &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                callback.onPinned();
                return;
            }
        }

        callback.onNotPinned();
    }
}
