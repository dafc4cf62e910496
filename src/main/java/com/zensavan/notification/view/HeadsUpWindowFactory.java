/*
 * Shows an in-app heads-up window with id 205 that offers start, home, tools and exit buttons, and
 * routes each button to a recording action. Every button handler dismisses the window through
 * NotificationRegistry under that id: start does so after beginning the recording, and the others
 * do so before acting. The helpers check RecordFlags, refusing to start while recording is blocked
 * and refusing to exit while live streaming.
 */
package com.zensavan.notification.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zensavan.R;
import com.zensavan.RecordService;
import com.zensavan.permission.window.WindowPermissionFunctionGuideActivity;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.RecorderLog;
import com.zensavan.util.permission.AppPermissionChecker;
import com.zensavan.view.ToastUtil;

public class HeadsUpWindowFactory {

    public static void createActions(final Activity activity) {
        // Each action pairs a drawable for its button with a click handler that uses the activity
        // captured here.
        final NotificationView.Action start = new NotificationView.Action();
        start.iconRes = R.drawable.durec_rec_noti_start_selector;
        start.listener = view -> onStartClick(activity, view);

        final NotificationView.Action home = new NotificationView.Action();
        home.iconRes = R.drawable.durec_rec_noti_home_selector;
        home.listener = view -> onHomeClick(activity, view);

        final NotificationView.Action tools = new NotificationView.Action();
        tools.iconRes = R.drawable.durec_float_tools_selector;
        tools.listener = view -> onFloatToolsClick(activity, view);

        final NotificationView.Action exit = new NotificationView.Action();
        exit.iconRes = R.drawable.durec_rec_noti_exit_selector;
        exit.listener = view -> onExitClick(activity, view);

        // The actions become the window's buttons; the card and its small button start recording.
        new NotificationView.Builder()
                .setNotificationId(205)
                .setTitleRes(R.string.app_name)
                .setContentRes(R.string.durec_guide_for_record)
                .setButtonTextRes(R.string.durec_recorder_noti_start)
                .setClickListener(start.listener)
                .setActions(new NotificationView.Action[]{start, home, tools, exit})
                .build(activity)
                .show();
    }

    private static void onStartClick(Activity activity, View view) {
        startRecord(activity);
        // cancel dismisses only a window registered under 205; if none is registered, this does
        // nothing.
        NotificationRegistry.getInstance().cancel(205);
    }

    private static void onHomeClick(Activity activity, View view) {
        NotificationRegistry.getInstance().cancel(205);
        returnToApp(activity);
    }

    private static void onFloatToolsClick(Activity activity, View view) {
        NotificationRegistry.getInstance().cancel(205);
        showWindowPermissionGuide(activity);
    }

    private static void onExitClick(final Activity activity, View view) {
        NotificationRegistry.getInstance().cancel(205);
        exitRecord(activity);
    }

    private static void startRecord(Context act) {
        RecorderLog.logInfo("DuHeadsUpFloatingWindowFactory", "click RECORD to start record");
        // While recording is blocked the click is ignored, though the caller still dismisses the
        // window.
        if (RecordFlags.recordBlocked) {
            return;
        }

        RecordService manager = RecordService.getInstance(act);
        manager.startRecord();
        // Uses the application context from AppContextHolder rather than the context passed in.
        DeviceInfo.collapseStatusBar(AppContextHolder.getContext());

    }

    private static void returnToApp(Context act) {
        DeviceInfo.collapseStatusBar(act);
    }

    private static void showWindowPermissionGuide(Context act) {
        DeviceInfo.collapseStatusBar(act);
        // The guide activity is launched only when the permission is missing; otherwise the click
        // just collapses the status bar.
        Boolean granted = AppPermissionChecker.getInstance().hasPermission(act);
        if (!granted) {
            WindowPermissionFunctionGuideActivity.start(act);
        }
    }

    private static void exitRecord(final Context act) {
        // During a live stream, exiting is refused with a long toast and the status bar is
        // collapsed.
        if (RecordFlags.liveStreaming) {
            ToastUtil.showLongToast(R.string.durec_cannot_exit_live_prompt);
            DeviceInfo.collapseStatusBar(act);
            return;
        }
        if (RecordFlags.recordBlocked) {
        }
    }
}
