/*
 * Static helpers that send events to Umeng's MobclickAgent, in some cases also to AnalyticsTracker
 * and EventReporter. Once-only reporting is keyed by MMKV flags, and duration timing is kept in a
 * synchronized in-memory map. reportUmeng and onEventEnd swallow failures, so their callers never
 * see them.
 */
package com.quick.gamebox.report;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.utils.AnalyticsTracker;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.tencent.mmkv.MMKV;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟事件上传器
 */
public class UmengEventReporter {
    public static String queuePatchShowEvent = "FIX_KEY_QUEUE_PAGE_PATCH_SHOW";
    public static String homeShowEvent = "FIX_KEY_HOME_SHOW";
    public static String privacyAgreeClickEvent = "FIX_KEY_PRIVACY_DIALOG_AGREE_CLICK";

    public static String cloudGameClick1Event = "UM_REPORT_CLOUD_GAME_CLICK_1";
    public static String cloudGameClickEvent = "UM_REPORT_CLOUD_GAME_CLICK";

    public static String queueBtnClick1Event = "UM_REPORT_KEY_WATTING_QUEUE_BTN_CLICK_1";
    public static String queueBtnClickEvent = "UM_REPORT_KEY_WATTING_QUEUE_BTN_CLICK";

    public static String casualPageShow1Event = "UM_REPORT_CASUAL_GAME_PAGE_SHOW_1";
    public static String casualPageShowEvent = "UM_REPORT_CASUAL_GAME_PAGE_SHOW";

    public static String casualGameClick1Event = "UM_REPORT_CASUAL_PAGE_GAME_CLICK_1";
    public static String casualGameClickEvent = "UM_REPORT_CASUAL_PAGE_GAME_CLICK";

    public static String cloudHotAdShow1Event = "UM_REPORT_CLOUD_GAME_HOTAD_SHOW_1";
    public static String cloudHotAdShowEvent = "UM_REPORT_CLOUD_GAME_HOTAD_SHOW";

    public static String cloudRecomAdShow1Event = "UM_REPORT_CLOUD_GAME_RECOMAD_SHOW_1";
    public static String cloudRecomAdShowEvent = "UM_REPORT_CLOUD_GAME_RECOMAD_SHOW";

    /**
     * 仅上报友盟
     */
    public static void reportUmeng(String event) {
        try {
            Logger.logError("UMReport", event + "");
            // initMainProcess supplies the application used as the event's context.
            MyApplication app = MyApplication.initMainProcess();
            MobclickAgent.onEvent(app, event);
        } catch (Exception ex) {

        }
    }


    public static void reportOnce(String key) {
        // The flag is "status_" plus the key, for example "status_FIX_KEY_HOME_SHOW". It is set
        // before sending, so a key is sent at most once for the stored MMKV data, even if the send
        // fails.
        if (MMKV.defaultMMKV().getBoolean("status_" + key, false)) {
            return;
        }
        MMKV.defaultMMKV().putBoolean("status_" + key, true);

        reportUmeng(key);
    }

    /**
     * Shares the "status_" flags with reportOnce, so a key already sent by either method is
     * skipped by the other. The first call sends to Umeng, AnalyticsTracker and EventReporter.
     */
    public static void reportOnceAll(String key) {
        if (MMKV.defaultMMKV().getBoolean("status_" + key, false)) {
            return;
        }
        MMKV.defaultMMKV().putBoolean("status_" + key, true);
        reportUmeng(key);
        new AnalyticsTracker.EventBuilder().send(key);
        EventReporter.getInstance().reportEvent(key);
    }

    public static void reportOnceDelegate(String key) {
        reportOnceAll(key);
    }

    public static void reportRegister() {
        Logger.logError("UMReport", "=========reportRegister======");
        MyApplication app = MyApplication.initMainProcess();
        // Sends Umeng's register event with the device's unique id as userid.
        Map<String, String> map = new HashMap();
        String userId = DeviceUtils.getUniqueId(app);
        map.put("userid", userId);
        MobclickAgent.onEvent(app, "__register", map);
    }

    public static void reportPayFinish() {
        Logger.logError("UMReport", "=========reportPayFinish======");
        MyApplication app = MyApplication.initMainProcess();
        // Sends Umeng's payment-finished event with the device id and fixed order, item and amount
        // fields.
        Map<String, String> map = new HashMap();
        String userId = DeviceUtils.getUniqueId(app);
        map.put("userid", userId);
        map.put("orderid", "1000023467");
        map.put("item", "激励视频点击");
        map.put("amount", "100");
        MobclickAgent.onEvent(app, "__finish_payment", map);
    }

    public static String EVENT_WAIT_QUEUE = "UM_REPORT_WAIT_QUEUE_DURATION";
    public static String EVENT_FREE_BUTTON = "UM_REPORT_FREE_BUTTON_DURATION";
    /**
     * Start times by event name. Calling onEventStart again before the end replaces the earlier
     * start.
     */
    private static final Map<String, Long> eventStarts = new HashMap<>();

    /** Starts timing a duration event; onEventEnd reports it with the seconds passed. */
    public static void onEventStart(String event) {
        synchronized (eventStarts) {
            eventStarts.put(event, System.currentTimeMillis());
        }
    }

    public static void onEventEnd(String event) {
        Long start;
        synchronized (eventStarts) {
            // Removing the entry makes a second onEventEnd, or one without a start, a no-op.
            start = eventStarts.remove(event);
        }
        if (start == null) {
            return;
        }
        try {
            Map<String, String> map = new HashMap<>();
            // Whole seconds, truncated: 2 500 ms elapsed reports "2", and anything under a second
            // reports "0".
            map.put("duration", String.valueOf((System.currentTimeMillis() - start) / 1000));
            MobclickAgent.onEvent(MyApplication.initMainProcess(), event, map);
        } catch (Exception ex) {

        }
    }

    /** A cloud game started playing. */
    public static void onGameStart() {
        reportUmeng("UM_REPORT_CLOUD_GAME_START");
    }
}
