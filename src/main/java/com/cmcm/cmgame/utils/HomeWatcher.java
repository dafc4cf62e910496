/*
 * Registers a receiver for the system close-dialogs broadcast and calls the listener when the
 * broadcast's reason extra is homekey. start and stop work as a pair: a second start is ignored
 * while a receiver is registered. stop unregisters and clears the receiver so that start can
 * register again.
 */
package com.cmcm.cmgame.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells when the home key is pressed, from the system dialog-close broadcast.
 */
public class HomeWatcher {
    private final Context context;
    private OnHomePressedListener listener;
    private BroadcastReceiver receiver;

    public interface OnHomePressedListener {
        void onHomePressed();
    }

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Keeps a single registration so that one stop fully unregisters.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The listener is read when each broadcast arrives, so it can be set or replaced
                // after start.
                if ("homekey".equals(intent.getStringExtra("reason")) && listener != null) {
                    listener.onHomePressed();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
