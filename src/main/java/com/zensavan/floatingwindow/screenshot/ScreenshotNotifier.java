/*
 * Builds the in-app heads-up notification for a saved screenshot and sends its buttons, plus
 * actions from the system notification, to one handler per action. Each heads-up button runs its
 * handler with source "headsup" and then cancels id 203 both through NotificationHelper with tag
 * "203_" and in NotificationRegistry. Intent actions use source "noti" and take the path from the
 * "file_path" extra. The watch, share and edit handlers check that the path is not empty and that
 * the file exists, and show a toast when it is missing.
 */
package com.zensavan.floatingwindow.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zensavan.R;
import com.zensavan.notification2.NotificationHelper;
import com.zensavan.notification.view.NotificationRegistry;
import com.zensavan.notification.view.NotificationView;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotNotifier {

    public static void showScreenshotNotification(Context context, Bitmap bitmap, String path) {
        // With a null path, nothing is shown and only a log line is written.
        if (path != null) {
            NotificationView.Action actionWatch = new NotificationView.Action();
            // The watch action has no icon; its listener is used for the body click instead of a
            // button.
            actionWatch.listener = (view) -> onWatchClick(context, path, view);

            NotificationView.Action actionDelete = new NotificationView.Action();
            actionDelete.iconRes = R.drawable.durec_noti_delete_icon_selector;
            actionDelete.listener = (view) -> onDeleteClick(context, path, view);

            NotificationView.Action actionShare = new NotificationView.Action();
            actionShare.iconRes = R.drawable.durec_noti_share_icon_selector;
            actionShare.listener = (view) -> onShareClick(context, path, view);

            NotificationView.Action actionEdit = new NotificationView.Action();
            actionEdit.iconRes = R.drawable.durec_noti_edit_icon_selector;
            actionEdit.listener = (view) -> onEditClick(context, path, view);

            // Order here sets the button order: share, edit, delete.
            NotificationView.Action[] actions = new NotificationView.Action[]{
                    actionShare, actionEdit, actionDelete
            };

            new NotificationView.Builder()
                    .setNotificationId(203)
                    .setLargeIcon(bitmap)
                    .setTitleRes(R.string.durec_recorder_screenshot_noti_title)
                    .setContentRes(R.string.durec_recorder_screenshot_noti_sub_title)
                    .setClickListener(actionWatch.listener)
                    .setButtonTextRes(R.string.durec_common_check)
                    .setShowCornerMark(true)
                    .setShowPlayIcon(false)
                    .setActions(actions)
                    .build(AppContextHolder.getAppContext())
                    .show();

        } else {
            RecorderLog.logInfo("ScreenshotNotificationManager", "GIF EXCEPTION: GIF PATH IS NULL!");
        }
    }

    private static void onWatchClick(Context context, String path, View view) {
        watchScreenshot(context, path, "headsup");
        // Both cancels are needed: one clears the notification posted through NotificationHelper,
        // the other clears the in-app view.
        NotificationHelper.cancelById(context,"203_",203);
        NotificationRegistry.getInstance().cancel(203);
    }

    private static void onDeleteClick(Context context, String path, View view) {
        deleteScreenshot(context, path, "headsup");
        NotificationHelper.cancelById(context,"203_",203);
        NotificationRegistry.getInstance().cancel(203);
    }

    private static void onShareClick(Context context, String path, View view) {
        shareScreenshot(context, path, "headsup");
        NotificationHelper.cancelById(context,"203_",203);
        NotificationRegistry.getInstance().cancel(203);
    }

    private static void onEditClick(Context context, String path, View view) {
        editScreenshot(context, path, "headsup");
        NotificationHelper.cancelById(context,"203_",203);
        NotificationRegistry.getInstance().cancel(203);
    }

    /**
     * An action that matches none of the four strings does nothing.
     */
    public static void handleNotificationAction(Context context, String action, Bundle bundle) {
        if ("com.duapps.screen.screenshot.notification.WATCH_SCREENSHOT".equals(action)) {
            // A null bundle skips the handler, but the notification is still cancelled.
            if (bundle != null) {
                watchScreenshot(context, bundle.getString("file_path"),
                        "noti");
            }

            // Watch only cancels the registry entry; the other three also cancel through
            // NotificationHelper and collapse the status bar.
            cancelNotification();

        } else if ("com.duapps.screen.screenshot.notification.DELETE_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                deleteScreenshot(context, bundle.getString("file_path"),
                        "noti");
            }

            NotificationHelper.cancelById(context,"203_",203);
            cancelNotification();
            DeviceInfo.collapseStatusBar(context);

        } else if ("com.duapps.screen.screenshot.notification.SHARE_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                shareScreenshot(context, bundle.getString("file_path"),
                        "noti");
            }

            NotificationHelper.cancelById(context,"203_",203);
            cancelNotification();
            DeviceInfo.collapseStatusBar(context);

        } else if ("com.duapps.screen.screenshot.notification.EDIT_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                editScreenshot(context, bundle.getString("file_path"),
                        "noti");
            }

            NotificationHelper.cancelById(context,"203_",203);
            cancelNotification();
            DeviceInfo.collapseStatusBar(context);

        }
    }

    /**
     * Watch the screenshots.
     *
     * @param context Context
     * @param path    The path of the selected screenshot.
     */
    private static void watchScreenshot(Context context, String path, String source) {
        if (TextUtils.isEmpty(path)) {
            RecorderLog.logError("ScreenshotNotificationManager", "watchScreenshot: the screenshot path is empty");
            return;
        }

        // Catches a file deleted after the notification was posted.
        if (!FileUtils.fileExists(path)) {
            ToastUtil.showLongToast(R.string.durec_picture_not_found);
            return;
        }

        List<String> files = new ArrayList<>();
        files.add(path);

    }

    /**
     * Delete the screenshot notification.
     */
    private static void cancelNotification() {
        NotificationRegistry.getInstance().cancel(203);
    }

    private static void deleteScreenshot(Context context, String path, String source) {

    }

    private static void shareScreenshot(Context context, String path, String source) {
        // Unlike watch, share and edit also reject a null context first.
        if (context == null) {
            RecorderLog.logError("ScreenshotNotificationManager", "shareScreenshot: context == null");
            return;
        }

        if (TextUtils.isEmpty(path)) {
            RecorderLog.logError("ScreenshotNotificationManager", "shareScreenshot: the path is empty");
            return;
        }

        if (!FileUtils.fileExists(path)) {
            ToastUtil.showLongToast(R.string.durec_picture_not_found);
            return;
        }

        path.indexOf(".gif");

    }

    private static void editScreenshot(Context context, String path, String source) {
        if (context == null) {
            RecorderLog.logError("ScreenshotNotificationManager", "editScreenshot: context == null");
            return;
        }

        if (TextUtils.isEmpty(path)) {
            RecorderLog.logError("ScreenshotNotificationManager", "editScreenshot: the path is empty");
            return;
        }

        if (!FileUtils.fileExists(path)) {
            ToastUtil.showLongToast(R.string.durec_picture_not_found);
            return;
        }

    }

}
