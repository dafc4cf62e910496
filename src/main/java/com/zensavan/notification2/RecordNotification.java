/*
 * Drives the recording notification from RecordService events. createNotification binds a listener
 * to the current RecordService instance and builds the notification from its state through
 * NotificationHelper2. Each start, stop, pause, resume or cancel callback asks the RefreshListener
 * to rebuild, and a stop also opens the result screen. handleAction turns broadcast actions into
 * recorder calls or navigation, using the recorder bound by createNotification. dismiss unbinds
 * it, after which handleAction does nothing unless the app-restart branch applies.
 */
package com.zensavan.notification2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

import com.zensavan.Analytics;
import com.zensavan.HomeFragment;
import com.zensavan.RecordService;
import com.zensavan.RecorderLauncher;
import com.zensavan.scene.result.RecordResultActivity;
import com.zensavan.util.AppContextHolder;
import com.zensavan.util.DeviceInfo;
import com.zensavan.util.RecordFlags;
import com.zensavan.util.RecorderLog;

/**
 * Controller of notification, works like a Receiver
 *
 * 前台服务通知控制
 */
public class RecordNotification  extends NotificationController{
    private static final String TAG = "RecNotification";
    /**
     * The instance the listener is attached to. It is null before the first createNotification and
     * after dismiss.
     */
    private RecordService recorder;
    /**
     * Must be set before any callback or refresh action runs, because refreshNotification calls it
     * without a null check.
     */
    private RefreshListener refreshListener;
    private Context context;

    public RecordNotification(Context context) {
        this.context = context;
    }
/**
 * 获取Notification，并注册录屏状态监听器
 * */
    public Notification createNotification() {
        // Registers again only when there is no bound recorder or the singleton changed. The
        // listener is removed from the old instance and added to the new one, so it stays attached
        // to a single instance across repeated calls.
        RecordService recorder = RecordService.getInstance(this.context);
        if (this.recorder == null || recorder != this.recorder) {
            recorder.setTag("noti_record");
            if (this.recorder != null) {
                this.recorder.removeListener(this.recordListener);
            }
            recorder.addListener(this.recordListener);
        }
        this.recorder = recorder;
        //初始化好通知栏，显示底部布局
        Notification notification = NotificationHelper2.buildNotification(this.context, recorder.getState(), recorder.isPauseSupported());
        return notification;
    }
//实现监听接口监听录制状态
    private RecordListenerAdapter recordListener = new RecordListenerAdapter() {
        // The listener is created by a field initializer, which runs during construction, so it
        // already exists when createNotification registers it.
        public void onRecordStart() {
            RecorderLog.logInfo(TAG, "onRecordStart");
            RecordNotification.this.refreshNotification();
        }

        // Rebuilds the notification first, then opens the result screen for the recorded file and
        // logs the dialog-shown event.
        public void onRecordStop(int state, String filePath, long time, Exception e) {
            RecorderLog.logInfo(TAG, "onRecordStop");
            RecordNotification.this.refreshNotification();
            RecordResultActivity.start(RecordNotification.this.context, filePath);
            Analytics.getInstance().logEvent("recoder_finish_dialog_show");
        }

        public void onRecordPause() {
            RecorderLog.logInfo(TAG, "onRecordPause");
            RecordNotification.this.refreshNotification();
        }

        public void onRecordResume() {
            RecorderLog.logInfo(TAG, "onRecordResume");
            RecordNotification.this.refreshNotification();
        }

        public void onRecordCancel() {
            RecorderLog.logInfo(TAG, "onRecordCancel");
            RecordNotification.this.refreshNotification();
        }
    };

    public NotificationChannel createChannel() {
        return NotificationHelper2.createChannel();
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Asks the owner to rebuild the notification; the rebuild itself happens through
     * createNotification.
     */
    private void refreshNotification() {
        this.refreshListener.onRefresh();
    }

    /**
     * Detaches the listener so later recorder events no longer refresh the notification. Clearing
     * recorder makes handleAction drop recorder actions until createNotification binds again.
     */
    public void dismiss() {
        RecorderLog.logInfo(TAG, "dismiss the notification");
        if (this.recorder != null) {
            RecorderLog.logInfo(TAG, "unbind service, cancel record.");
            this.recorder.removeListener(this.recordListener);
            this.recorder = null;
        }
    }
//根据action判断用户根据该事件操作录屏 并跳转到对应的页面
    public void handleAction(Context acContext, String action, Bundle intentExtras) {

        // When RecorderLauncher.isAllNeeded is true, every action restarts the app instead of
        // being handled. fromRecordAction is false only for CLOSE_NOTIFICATION; for example,
        // START_RECORD restarts with true.
        if (RecorderLauncher.isAllNeeded()) {
            RecorderLog.logInfo(TAG, "start record exceptionally!");
            boolean fromRecordAction = !"com.pelvalix.recorder.notification.CLOSE_NOTIFICATION".equals(action);

            DeviceInfo.collapseStatusBar(AppContextHolder.getContext());
            RecorderLauncher.restartApp(AppContextHolder.getContext(), fromRecordAction, "notification");
            return;
        }
        // Without a bound recorder, all remaining actions are dropped.
        if (this.recorder == null) {
            return;
        }
        // Actions are matched one at a time, and an unknown action has no effect. LIVE only
        // collapses the status bar, and THEME_UPDATE only rebuilds the notification.
        RecorderLog.logInfo(TAG, "action====" + action);
        //点击录屏图标，进行录屏
        if ("com.pelvalix.recorder.notification.START_RECORD".equals(action)) {
            startRecording(this.recorder);
            Analytics.getInstance().logEvent("recoder_notification_recoder_click");
        } 
        //点击暂停图标，进行暂停
        else if ("com.pelvalix.recorder.notification.PAUSE_RECORD".equals(action)) {
            pauseRecording(this.recorder);
            Analytics.getInstance().logEvent("recoder_notification_pause_click");
        } 
        //点击继续图标，进行继续
        else if ("com.pelvalix.recorder.notification.RESUME_RECORD".equals(action)) {
            resumeRecording(this.recorder);
            Analytics.getInstance().logEvent("recoder_notification_resume_click");
        } else if ("com.pelvalix.recorder.notification.STOP_RECORD".equals(action)) {
            stopRecording(this.recorder);
            Analytics.getInstance().logEvent("recoder_notification_stop_click");
        }
        //点击退出图标，进行退出关闭通知
        else if ("com.pelvalix.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
            closeNotification();
            Analytics.getInstance().logEvent("recoder_notification_quit_click");
        }
        //点击首页图标
        else if ("com.pelvalix.recorder.notification.ENTER_HOME".equals(action)) {
            openHome();
            Analytics.getInstance().logEvent("recoder_notification_home_click");
        }
        //点击设置图标，进入工具箱
        else if ("com.pelvalix.recorder.notification.OPEN_TOOLBOX".equals(action)) {
            openToolbox(acContext);
            Analytics.getInstance().logEvent("recoder_notification_set_click");
        }
        //点击直播图标
        else if ("com.pelvalix.recorder.notification.LIVE".equals(action)) {
            openLive(acContext);
        }
        //刷新
        else if ("com.pelvalix.recorder.notification.THEME_UPDATE".equals(action)) {
            refreshNotification();
        }
        "com.pelvalix.recorder.notification.CLOSE_NOTIFICATION".equals(action);
    }
/**录屏*/
    private void startRecording(RecordService recorder) {
        RecorderLog.logInfo(TAG, "click RECORD to start record" + RecordFlags.allowFallback);
        // allowFallback turns the start action into a no-op. Otherwise the floating window is
        // launched when required before recording starts, and the status bar is collapsed last.
        if (RecordFlags.allowFallback) {
            return;
        }
        if (RecorderLauncher.isFloatWindowNeeded()) {
            RecorderLauncher.launchFloatWindow(this.context, false);
        }
        recorder.startRecord();
        DeviceInfo.collapseStatusBar(AppContextHolder.getContext());
    }
/**暂停录屏*/
    private void pauseRecording(RecordService recorder) {
        RecorderLog.logInfo(TAG, "click PAUSE to pause record");
        recorder.pauseRecord();
        DeviceInfo.collapseStatusBar(AppContextHolder.getContext());
    }
/**继续录屏*/
    private void resumeRecording(RecordService recorder) {
        RecorderLog.logInfo(TAG, "click RESUME to resume record");
        recorder.resumeRecord();
        DeviceInfo.collapseStatusBar(AppContextHolder.getContext());
    }
/**结束录屏*/
    private void stopRecording(RecordService recorder) {
        RecorderLog.logInfo(TAG, "click STOP to stop record");
        recorder.stopRecord();
        DeviceInfo.collapseStatusBar(AppContextHolder.getContext());
    }
/**关闭通知栏*/
    private void closeNotification() {
        // Uses the same allowFallback guard as starting. Otherwise the whole app is stopped with
        // the source tag notify.
        if (RecordFlags.allowFallback) {
            return;
        }
        RecorderLauncher.stopApp(AppContextHolder.getContext(), "notify");
    }
/**打开首页*/
    private void openHome() {
        // Rebuilds the notification before collapsing the status bar and opening the localVideos
        // tab.
        refreshNotification();
        DeviceInfo.collapseStatusBar(this.context);
        HomeFragment.launchHomeTab(this.context, "localVideos");
    }
/**打开工具箱*/
    private void openToolbox(Context acContext) {
        // Collapses the status bar with the context passed in by handleAction, but launches the
        // settings tab with the stored context.
        DeviceInfo.collapseStatusBar(acContext);
        HomeFragment.launchHomeTab(this.context, "settings");
    }
/**打开直播*/
    private void openLive(Context acContext) {
        // Only collapses the status bar; no screen is opened.
        DeviceInfo.collapseStatusBar(acContext);
    }
}
