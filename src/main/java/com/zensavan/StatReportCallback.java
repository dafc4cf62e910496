package com.zensavan;

import android.content.Context;

import org.json.JSONObject;

/**
 * What the host app does with the recorder's events; set with Analytics.setCallback.
 */
public interface StatReportCallback {
    void onReportJson(String key, JSONObject json);

    void onReportEvent(String event);

    void onReportValue(String key, String value);

    void onPublishClick(Context context);
}
