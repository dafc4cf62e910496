/*
 * Handler that passes each message to a callback it holds only through a WeakReference. Queued
 * messages therefore do not keep the callback object reachable. Once that object is collected,
 * messages are dropped without error.
 */
package com.quick.gamebox.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

    /**
     * 回调处理接口用来处理Handler事件
     */
    public interface MessageCallback {
        /**
         * 消息处理
         *
         * @param msg
         */
        void onMessage(Message msg);
    }

    private WeakReference<MessageCallback> listenerRef;

    public WeakHandler(MessageCallback listener) {
        super();
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // get() returns null after the callback has been garbage-collected, so the message is
        // ignored.
        MessageCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onMessage(msg);
        }
    }

}
