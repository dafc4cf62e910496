/*
 * Contract for a notification controller: it builds the notification and its channel, handles
 * button actions, asks its owner to rebuild through RefreshListener, and dismiss ends that cycle.
 */
package com.zensavan.notification2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

/**
 * 通知栏控制器基类
 */
public abstract class NotificationController {
    //构建录屏的通知
    public abstract Notification createNotification();

    public abstract NotificationChannel createChannel();

    public abstract void setRefreshListener(RefreshListener refreshListener);

    public abstract void dismiss();

    //处理通知栏按钮的点击事件
    public abstract void handleAction(Context context, String action, Bundle extras);

    public interface RefreshListener {
        //刷新通知
        public void onRefresh();
    }
}
