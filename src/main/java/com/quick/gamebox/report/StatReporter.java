/*
 * Configures the CmsFetcher statistics SDK and forwards sessions, values and JSON events to it,
 * also copying each JSON event to AnalyticsTracker.
 */
package com.quick.gamebox.report;

import android.content.Context;

import dgb.stat.CmsFetcher;
import com.quick.gamebox.utils.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统计上报模块
 */
public class StatReporter {

    private Context context;
    private static StatReporter instance;

    private static Map<String, String> properties = new HashMap<>();

    /**
     * Lazily creates the shared instance. Later calls ignore their arguments, so the first context
     * and debug flag win.
     */
    public static StatReporter getInstance(Context context, boolean isDebugMode) {
        if (instance == null) {
            instance = new StatReporter(context, isDebugMode);
        }
        return instance;
    }

    private boolean testMode;

    /**
     * The public constructor also runs initSdk, so each new instance initializes CmsFetcher again.
     */
    public StatReporter(Context context, boolean isDebugMode) {
        this.context = context;
        this.testMode = isDebugMode;
        initSdk();
    }

    private void initSdk() {
        CmsFetcher.Config config = new CmsFetcher.Config();
        config.context = context.getApplicationContext();
        // The debug flag selects the test environment and test endpoints; otherwise the production
        // ones are used. Reporting is always enabled.
        config.testMode = testMode;
        config.env = testMode ? "test" : "prod";
        config.statUrl = testMode ? "http://10.29.10.40:8201" : "https://stat.analytics.example";
        config.recUrl = testMode ? "http://10.29.10.151:8701" : "https://rec.analytics.example";
        config.enabled = true;
        CmsFetcher.init(config);
    }

    public void reportClass(String className) {
        reportValue("class", className);
    }

    public void startSession() {
        CmsFetcher.startSession(context);
    }

    public void endSession() {
        CmsFetcher.endSession(context);
    }

    public void reportValue(String key, String value) {
        CmsFetcher.reportValue(context, key, value);
    }


    public void reportJson(String key, JSONObject data) {
        CmsFetcher.reportJson(context, key, data);
        AnalyticsTracker.trackJsonEvent(key, data);
    }
}
