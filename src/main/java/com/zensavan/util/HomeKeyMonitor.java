/*
 * Tracks Home-key presses for any number of listeners keyed by id. It listens for the
 * system-dialog-close broadcast whose "reason" extra is "homekey". One static receiver is
 * registered on the application context when the first listener is added. It is unregistered once
 * the map becomes empty, either through unregisterListener or because every listener asked to be
 * dropped.
 */
package com.zensavan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeKeyMonitor {

    /**
     * LinkedHashMap keeps dispatch in registration order. Registering an existing id replaces its
     * listener without registering the receiver again.
     */
    private static Map<String, OnHomePressedListener> listeners = new LinkedHashMap<>();
    private static BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    dispatchHomePressed(context);
                }
            }
        }
    };

    public static void registerListener(Context context, String id, OnHomePressedListener listener) {
        if (listeners.size() == 0) {
            registerReceiver(context.getApplicationContext());
        }
        listeners.put(id, listener);
    }

    private static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeKeyReceiver, filter);
    }

    public static void unregisterListener(Context context, String id) {
        listeners.remove(id);
        if (listeners.size() == 0) {
            unregisterReceiver(context);
        }
    }

    private static void unregisterReceiver(Context context) {
        try {
            context.getApplicationContext().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {

        }
    }

    private static void dispatchHomePressed(Context context) {
        // Ids are collected first and removed after the loop, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException.
        List<String> invalidIds = new ArrayList<>();
        for (String key : listeners.keySet()) {
            if (listeners.get(key).onHomePressed()) {
                invalidIds.add(key);
            }
        }
        // 一次性移除
        for (String key : invalidIds) {
            listeners.remove(key);
        }
        if (listeners.size() == 0) {
            unregisterReceiver(context);
        }
    }

    public interface OnHomePressedListener {
        /**
         * Home鍵被按下
         * @return true 刪除該listner
         */
        boolean onHomePressed();
    }
}
