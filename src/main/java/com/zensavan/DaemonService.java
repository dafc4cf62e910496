/*
 * Keeps a same-process Service running by binding to it from the application context and promoting
 * it to the foreground with the notification GlobalNotificationManager reports as shown.
 * bindDaemon starts the flow. The binding callback calls promoteToForeground and records the
 * connection and binder in static lists. stopDaemon later uses those lists to leave the
 * foreground, stop the service and unbind, then clears them.
 */
package com.zensavan;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zensavan.notification.GlobalNotificationManager;
import com.zensavan.util.ForegroundNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 守护进程的Service
 */
public class DaemonService extends Service {

    /**
     * Local binder that hands back the service instance; bindDaemon's instanceof check depends on
     * it, and a binder from another process would be a proxy and not match.
     */
    public class DaemonBinder extends Binder {
        public DaemonService getService() {
            return DaemonService.this;
        }
    }

    private DaemonBinder binder = new DaemonBinder();
    /**
     * These are static so stopDaemon can undo the binding from any context. The binder list holds
     * at most one entry; the connection list holds every saved connection.
     */
    private static List<ServiceConnection> connections;
    private static List<IBinder> binders;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Calls startForegroundService on itself, then startForeground with the id and notification
     * currently shown. A null pair means no notification is shown, and startForeground is not
     * called. On API 24 and later the call goes through startForegroundSafely.
     */
    private void promoteToForeground() {
        ContextCompat.startForegroundService(this, new Intent(this, DaemonService.class));
        GlobalNotificationManager manager = GlobalNotificationManager.getInstance(getApplicationContext());
        Pair<Integer, Notification> pair = manager.getShownNotification();
        if (pair != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForegroundSafely(pair.first, pair.second);
            } else {
                startForeground(pair.first, pair.second);
            }
        }
    }

    /**
     * An AndroidRuntimeException from startForeground goes to
     * ForegroundNotifier.handleForegroundFailure with the id and notification instead of
     * propagating.
     */
    private void startForegroundSafely(int id, Notification notification) {
        try {
            startForeground(id, notification);
        } catch (AndroidRuntimeException e) {
            ForegroundNotifier.handleForegroundFailure(id, notification, e);
        }
    }

    /**
     * Below API 26 it always binds; from API 26 on it binds only when app notifications are
     * enabled and a notification is shown. Binding through the application context ties the
     * connection to the application rather than to the caller. BIND_AUTO_CREATE creates the
     * service if needed, and each call registers a new anonymous connection.
     */
    public static void bindDaemon(Context context) {
        boolean shouldBind = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            shouldBind = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    && GlobalNotificationManager.isShown();
        }
        if (shouldBind) {
            Context appContext = context.getApplicationContext();
            appContext.bindService(new Intent(appContext, DaemonService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service instanceof DaemonBinder) {
                        DaemonBinder binder = (DaemonBinder) service;
                        binder.getService().promoteToForeground();

                        // Only the latest binder is kept; every connection is kept so that
                        // all of them can be unbound.
                        saveConnections(this, service);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops foreground and removes its notification, stops the service, unbinds the saved
     * connections, then drops both lists. When nothing was bound, only the clearing runs.
     */
    public static void stopDaemon(Context context) {
        Context appContext = context.getApplicationContext();
        // Only the first binder is used, and saveConnections keeps it as the latest one.
        if (binders != null && !binders.isEmpty()) {
            IBinder iBinder = binders.get(0);
            if (iBinder instanceof DaemonBinder) {
                DaemonService service = ((DaemonBinder) iBinder).getService();
                service.stopForeground(true);
                service.stopSelf();
            }
        }
        if (connections != null && !connections.isEmpty()) {
            for (ServiceConnection connection : connections) {
                appContext.unbindService(connection);
            }
        }
        clearConnections();
    }

    /**
     * Creates the lists on first use and clears the binder list before each add. contains uses
     * equals, which for these anonymous connections means identity, so a connection that
     * reconnects is not stored twice.
     */
    private static void saveConnections(ServiceConnection connection, IBinder binder) {
        if (connections == null) {
            connections = new ArrayList<>();
        }
        if (binders == null) {
            binders = new ArrayList<>();
        }
        binders.clear();
        binders.add(binder);
        if (!connections.contains(connection)) {
            connections.add(connection);
        }
    }

    private static void clearConnections() {
        if (connections != null) {
            connections.clear();
            connections = null;
        }
        if (binders != null) {
            binders.clear();
            binders = null;
        }
    }
}
