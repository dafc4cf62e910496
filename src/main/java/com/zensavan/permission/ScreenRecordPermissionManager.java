/*
 * Obtains screen capture permission and keeps it as a MediaProjection in a static holder.
 * requestPermission first rebuilds a projection from the last cached grant. If none exists, it
 * queues the callback, registers a local receiver once and launches the prompt activity. The
 * prompt's local broadcast carries a result code and data, which handleResult caches, turns into a
 * projection and passes to every queued callback before clearing the queue. release stops and
 * drops the current projection.
 */
package com.zensavan.permission;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zensavan.util.RecorderLog;

import java.util.ArrayList;
import java.util.List;

public class ScreenRecordPermissionManager {
    private static boolean registered = false;
    /**
     * Receiver to get projection result
     */
    private static BroadcastReceiver projectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions, including the language action also in the filter, are only logged.
            if ("com.pelvalix.recorder.SCREEN_RECORD_PERMISSION".equals(action)) {
                handleResult(context, intent);
                requesting = false;
            } else {
                RecorderLog.logError("DuRecordPermissionManager", "no such action :" + action);
            }
        }

    };
    private static final ProjectionHolder projectionHolder = new ProjectionHolder();
    private static final List<PermissionResultListener> callbacks = new ArrayList<>();
    private static boolean requesting = false;
    /**
     * Cached grant; resultCode stays RESULT_CANCELED until an OK result with data arrives, and
     * after that every refreshProjection builds from it.
     */
    private static int resultCode = Activity.RESULT_CANCELED;
    private static Intent resultData = null;

    public static void requestPermission(Context context, PermissionResultListener callback) {
        if (context == null) {
            throw new IllegalArgumentException("the Context is null");
        }
        ProjectionHolder holder = refreshProjection(context);
        // With a null callback, the prompt is launched even when a projection already exists.
        if (callback != null && hasProjection()) {
            callback.onResult(holder);
            return;
        }
        synchronized (callbacks) {
            if (callback != null) {
                callbacks.add(callback);
            }
        }

        requesting = true;
        registerReceiver(context);
        Intent intent = new Intent(context, DuRecordPermissionPromptActivity.class);
        // NEW_TASK is needed because context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        if (projectionHolder.projection != null) {
            projectionHolder.projection.stop();
            projectionHolder.projection = null;
        }
    }

    public static boolean hasProjection() {
        return projectionHolder.projection != null;
    }

    public static ProjectionHolder refreshProjection(Context context) {
        try {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Without an OK grant the projection becomes null; any exception leaves the holder as
            // it was.
            MediaProjection projection = resultCode == Activity.RESULT_OK
                    ? mediaProjectionManager.getMediaProjection(resultCode, resultData) : null;
            projectionHolder.projection = projection;
        } catch (Exception e) {
        }
        return projectionHolder;
    }

    private static synchronized void registerReceiver(Context context) {
        // The flag registers the receiver once, whatever Context later calls pass; synchronized so
        // concurrent requests cannot both register.
        if (!registered) {
            registered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelvalix.recorder.LANGUAGE_CHANGED");
            intentFilter.addAction("com.pelvalix.recorder.SCREEN_RECORD_PERMISSION");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.registerReceiver(projectionReceiver, intentFilter);
        }
    }

    /**
     * Queued callbacks run even on a failed or empty result and receive the holder with its
     * current projection, so every waiter hears back once a broadcast arrives.
     */
    private static void handleResult(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int resultCode = bundle.getInt("result_code");
            Intent data = bundle.getParcelable("data");
            if (resultCode == Activity.RESULT_OK && data != null) {
                synchronized (projectionHolder) {
                    ScreenRecordPermissionManager.resultCode = resultCode;
                    ScreenRecordPermissionManager.resultData = data;
                }

                refreshProjection(context);
            } else {
                RecorderLog.logWarning("DuRecordPermissionManager", "resultCode is not ok or resultData is null");
            }
        } else {
            RecorderLog.logWarning("DuRecordPermissionManager", "bundle is null");
        }

        synchronized (callbacks) {
            for (PermissionResultListener callback : callbacks) {
                callback.onResult(projectionHolder);
            }
            callbacks.clear();
        }
    }

    public static class ProjectionHolder {
        public MediaProjection projection;
    }

    public interface PermissionResultListener {
        void onResult(ProjectionHolder projectionHolder);
    }
}
