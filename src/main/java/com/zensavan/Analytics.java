/*
 * Sorts events by their payload: a bare key, a key with a string and a key with JSON each reach
 * their own StatReportCallback method. The report, send, onEvent and logEventWithParams methods
 * are aliases that all pass through the three logEvent overloads. startPublish hands the host a
 * context for its publish action instead of an event.
 */
package com.zensavan;

import android.content.Context;

import org.json.JSONObject;

/**
 * Event logging of the recorder: each event goes to the host's StatReportCallback (the game box
 * sets its AppEventListener at start-up); without one, events are dropped.
 */
public class Analytics {
    private static final Analytics INSTANCE = new Analytics();
    /**
     * Stays null until setCallback is called, and every method below checks it first.
     */
    private StatReportCallback callback;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void setCallback(StatReportCallback callback) {
        this.callback = callback;
    }

    public void logEvent(String key) {
        if (callback != null) {
            callback.onReportEvent(key);
        }
    }

    public void logEvent(String key, String value) {
        if (callback != null) {
            callback.onReportValue(key, value);
        }
    }

    public void logEvent(String key, JSONObject data) {
        if (callback != null) {
            callback.onReportJson(key, data);
        }
    }

    /**
     * Same as logEvent(key, data), so the JSON arrives at onReportJson.
     */
    public void logEventWithParams(String key, JSONObject data) {
        logEvent(key, data);
    }

    public void onEvent(String key) {
        logEvent(key);
    }

    public void onEvent(String key, JSONObject data) {
        logEvent(key, data);
    }

    public void report(String key) {
        logEvent(key);
    }

    public void report(String key, String value) {
        logEvent(key, value);
    }

    public void report(String key, JSONObject data) {
        logEvent(key, data);
    }

    public void reportEvent(String key) {
        logEvent(key);
    }

    public void sendEvent(String key) {
        logEvent(key);
    }

    public void sendEventWithValue(String key, String value) {
        logEvent(key, value);
    }

    public void sendEventWithData(String key, JSONObject data) {
        logEvent(key, data);
    }

    /**
     * Goes to onPublishClick rather than to an event method, and does nothing while no callback is
     * set.
     */
    public void startPublish(Context context) {
        if (callback != null) {
            callback.onPublishClick(context);
        }
    }
}
