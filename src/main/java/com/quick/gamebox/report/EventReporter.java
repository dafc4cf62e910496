/*
 * Process-wide entry point for analytics. Report calls are queued on BackgroundRunner and handed
 * to the StatReporter created in init, while ad events go straight to ReportSdk on the caller's
 * thread. init must run before any queued report executes; otherwise statsReporter is null, the
 * exception is caught and printed inside the task, and that event is lost. Every queued task
 * catches Exception, so a failing report never reaches the caller.
 */
package com.quick.gamebox.report;

import android.content.Context;

import com.milavia.report.sdk.ReportSdk;
import com.quick.gamebox.utils.BackgroundRunner;
import com.quick.gamebox.utils.Logger;

import org.json.JSONObject;

public class EventReporter {

    private static EventReporter instance;
    /**
     * debugMode and appContext are static, so init sets them for the whole process; debugMode
     * turns on logging of each report's content.
     */
    private static boolean debugMode;
    private StatReporter statsReporter;
    private static Context appContext;

    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    private EventReporter() {

    }

    public void init(Context context, boolean isDebugMode) {
        this.appContext = context;
        this.debugMode = isDebugMode;
        // StatReporter keeps its first instance, so a second init updates the fields here but
        // leaves the statistics SDK with the earlier context and debug flag.
        statsReporter = StatReporter.getInstance(context, isDebugMode);
    }

    public void reportWithJson(final String key, final JSONObject jsonObject) {
        BackgroundRunner.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // reportJson gets the object as passed; "key" and the token are added to that
                    // same object only afterwards, which also creates the token on first use.
                    statsReporter.reportJson(key, jsonObject);
                    onEventRecorded(key, jsonObject);
                    if (debugMode) {
                        Logger.logDebug("Statistic", "report %s with content : %s", key, jsonObject.toString());
                    }
                    jsonObject.put("key", key);
                    jsonObject.put("token", UserTokenProvider.getOrCreateToken(appContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 结束统计会话
     */
    public void endSession() {
        // Queued like the reports, so this returns before the session actually ends.
        BackgroundRunner.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    statsReporter.endSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void reportWithValue(final String key, final String value) {
        BackgroundRunner.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Wraps a plain value as {"eventValue": value}; for example, reportEvent("X")
                    // sends {"eventValue":"1"}.
                    jsonObject.put("eventValue", value);
                    statsReporter.reportJson(key, jsonObject);
                    onEventRecorded(key, jsonObject);
                    if (debugMode) {
                        Logger.logDebug("Statistic", "report %s with content : %s", key, jsonObject.toString());
                    }
                    jsonObject.put("key", key);
                    jsonObject.put("token", UserTokenProvider.getOrCreateToken(appContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Like reportWithValue, but the caller chooses the field name: {fieldName: value}.
     */
    public void reportWithKeyValue(final String key, final String fieldName, final String value) {
        BackgroundRunner.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(fieldName, value);
                    statsReporter.reportJson(key, jsonObject);
                    onEventRecorded(key, jsonObject);
                    if (debugMode) {
                        Logger.logDebug("Statistic", "report %s with content : %s", key, jsonObject.toString());
                    }
                    jsonObject.put("key", key);
                    jsonObject.put("token", UserTokenProvider.getOrCreateToken(appContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 无值事件
     */
    public void reportEvent(String key) {
        reportWithValue(key, "1");
    }

    private void onEventRecorded(String key, JSONObject jsonObject) {
    }

    public void startSession() {
        BackgroundRunner.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    statsReporter.startSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上报类名
     */
    public void reportClass(String className) {
        BackgroundRunner.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // StatReporter sends this as a value under the key "class".
                    statsReporter.reportClass(className);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void reportAdEvent(String eventId) {
        // Unlike the reports above, ad events run on the caller's thread and bypass StatReporter.
        Logger.logDebug("adReport", "ADReport key is == " + eventId);
        ReportSdk.getInstance().trackEvent(eventId);
    }

    public void reportAdClick(String eventName) {
        // The channel is the first tag found, tested in the order shown, and empty if none
        // matches. For example, "baidu_ks_click" yields "ks", because "ks" is tested before
        // "baidu".
        String channel = "";
        if(eventName.contains("csj")) {
            channel="csj";
        } else if(eventName.contains("ks")) {
            channel="ks";
        } else if(eventName.contains("gdt")) {
            channel="gdt";
        } else if(eventName.contains("baidu")) {
            channel="baidu";
        } else if(eventName.contains("jy")) {
            channel="jy";
        }
        ReportSdk.getInstance().recordAdClick(channel, eventName);
    }

    public void reportAdClose(String eventName) {
        // Same channel mapping as reportAdClick.
        String channel = "";
        if(eventName.contains("csj")) {
            channel="csj";
        } else if(eventName.contains("ks")) {
            channel="ks";
        } else if(eventName.contains("gdt")) {
            channel="gdt";
        } else if(eventName.contains("baidu")) {
            channel="baidu";
        } else if(eventName.contains("jy")) {
            channel="jy";
        }
        ReportSdk.getInstance().recordAdClick(channel, eventName);
    }
}
