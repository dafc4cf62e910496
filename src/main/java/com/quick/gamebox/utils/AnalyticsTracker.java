/*
 * Sends analytics events through the AppsFlyer SDK. Each send path checks the shared initialized
 * flag and calls initAppsFlyer when it is unset, so callers need no setup step. trackRetention
 * uses times kept in ConfigPreferences to send an alive pair of events at most once per 12 hours
 * and a next-day event once. The track helpers build a fresh EventBuilder per call, while
 * trackJsonEvent reuses one static builder and clears it first.
 */
package com.quick.gamebox.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerLib;
import com.quick.gamebox.MyApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    /**
     * Set at the end of initAppsFlyer and read by each send path to decide whether to initialize
     * first.
     */
    private static boolean initialized;
    private static EventBuilder eventBuilder;

    public static void initAppsFlyer(Application application) {
        AppsFlyerLib.getInstance().setDebugLog(false);

        AppsFlyerLib.getInstance().setCollectIMEI(true);

        // The customer user id is the value DeviceUtils.getUniqueId returns for the application
        // context.
        AppsFlyerLib.getInstance().setCustomerUserId(DeviceUtils.getUniqueId(MyApplication.initMainProcess()));

        // The tracking host is a setting (gamebox.appsflyer.hostprefix / gamebox.appsflyer.host);
        // runs and tests point it at this machine.
        AppsFlyerLib.getInstance().setHost(System.getProperty("gamebox.appsflyer.hostprefix", ""),
                System.getProperty("gamebox.appsflyer.host", "appsflyer.com"));

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, MyApplication.initMainProcess());

        AppsFlyerLib.getInstance().startTracking(application);

        initialized = true;
    }


    public static void trackRetention() {
        if (!initialized) {
            initAppsFlyer(MyApplication.initMainProcess());
        }
        if (!initialized) {
            return;
        }
        Context context = MyApplication.initMainProcess();
        long nowTime = System.currentTimeMillis();

        long lastAliveTime = ConfigPreferences.getLastAliveTime();
        HashMap<String, Object> hashMap = new HashMap<>();
        // 12 hours is 43,200,000 ms. On the first run lastAliveTime reads as 0, so both events go
        // out and the current time is stored, which holds off the next pair for 12 hours.
        if (nowTime - lastAliveTime >= 12 * 60 * 60 * 1000) {//12小时
            AppsFlyerLib.getInstance().trackEvent(context, "pasta_og", hashMap);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("gamebox", "alive");
            AppsFlyerLib.getInstance().trackEvent(context, "pasta_alive", eventValue);
            ConfigPreferences.setLastAliveTime(nowTime);
        }


        // Once a next-day time has been stored, the code below never runs again, so the next-day
        // event is sent at most once per preference file.
        if (ConfigPreferences.hasNextDayPending()) {
            return;
        }
        long activeTime = ConfigPreferences.getInstance().getActiveTime(context);

        // An unset active_time reads as the current time, so the gap is about 0 and the method
        // goes on; a gap above 172,800,000 ms (two days) stops here.
        if (nowTime - activeTime > 2 * 24 * 60 * 60 * 1000) {//2天未活跃
            return;
        }
        long firstInstallTime;
        try {
            firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException unused) {
            // Falls back to the active time when the package cannot be found.
            firstInstallTime = activeTime;
        }


        // Matches when today is the calendar day after the install day: installed at 22:00 on one
        // day, any time on the following day matches.
        if (DateUtils.isSameDay(nowTime, firstInstallTime + 24 * 60 * 60 * 1000)) {//安装次日
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("gamebox", "next_day");
            AppsFlyerLib.getInstance().trackEvent(context, "pasta_next_day", eventValue);
            ConfigPreferences.setNextDayTime(nowTime);
        }
    }

    public static void trackAdRequestSuccess(String slotId, String source) {
        new EventBuilder()
                .addParam("sid", slotId)
                .addParam("tag", source)
                .send("ad_request_success");
    }

    /** One event for a user: the event name with the user id. */
    public static void track(String event, String userId) {
        new EventBuilder()
                .addParam("userid", userId)
                .send(event);
    }

    public static void trackClick(String eventTag, String channel) {
        new EventBuilder()
                .addParam("sid", eventTag)
                .addParam("channel", channel).
                send("click");
    }

    public static void trackJsonEvent(String event, JSONObject extra) {
        if (!initialized) {
            initAppsFlyer(MyApplication.initMainProcess());
        }
        if (eventBuilder == null) {
            eventBuilder = new EventBuilder();
        }
        // The static builder is shared between calls; clearing first keeps keys from an earlier
        // event out of this one.
        eventBuilder.clearParams();

        if (extra != null) {
            Iterator<String> it = extra.keys();
            while (it.hasNext()) {
                String key = it.next();
                // A key whose value cannot be read is skipped; the other keys are still sent.
                try {
                    Object value = extra.get(key);
                    eventBuilder.addParam(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        eventBuilder.send(event);
    }

    /**
     * Collects key/value pairs in a map and hands that map to trackEvent under the given event
     * name; a later addParam with the same key replaces the earlier value.
     */
    public static class EventBuilder {
        private Map<String, Object> params = new HashMap<>();

        public EventBuilder addParam(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public void clearParams() {
            if(params!=null) {
                params.clear();
            }
        }


        /**
         * Tries to initialize when needed and sends only once the flag is set.
         */
        public void send(String event) {
            if (!initialized) {
                initAppsFlyer(MyApplication.initMainProcess());
            }
            if (initialized) {
                AppsFlyerLib.getInstance().trackEvent(MyApplication.initMainProcess(), event, params);
            }
        }
    }
}
