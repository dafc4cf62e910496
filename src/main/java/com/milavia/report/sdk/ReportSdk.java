/*
 * Singleton entry point for the host app. init stores the config, records the first-run install
 * time, starts OAID setup and the startup reports, registers the lifecycle and install listeners,
 * and schedules an upload if OAID is already ready. The other methods forward custom events to
 * ReportManager and add to the ad counters that EventReporter sends.
 */
package com.milavia.report.sdk;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;

import com.milavia.report.ActivityLifecycleListener;
import com.milavia.report.AdCounter;
import com.milavia.report.EventReporter;

import java.util.HashMap;

public class ReportSdk {
    /**
     * Created eagerly, so getInstance never returns null; getConfig stays null until init runs.
     */
    private static final ReportSdk instance = new ReportSdk();
    private ReportConfig config;

    private ReportSdk() {
    }

    public static ReportSdk getInstance() {
        return instance;
    }

    /**
     * 初始化函数
     */
    public void init(Application application, ReportConfig config) {
        // Must come first, because the SharedPreferences lookup below and EventReporter's database
        // access both read the config through getInstance().getConfig().
        this.config = config;
        AdCounter adCounter = AdCounter.instance;
        long installTime = adCounter.getInstallTime();
        // Runs only when no install time is stored, so the first launch's time and version code
        // are kept on later launches; apply() writes in the background.
        if (installTime == 0L) {
            long currentTimeMillis = System.currentTimeMillis();
            if (adCounter.sp == null) {
                adCounter.sp = getInstance().getConfig().getContext().getSharedPreferences("report_ad_counter", 0);
            }
            adCounter.sp.edit().putLong("key_app_install_time", currentTimeMillis).apply();
            int versionCode = config.getVersionCode();
            if (adCounter.sp == null) {
                adCounter.sp = getInstance().getConfig().getContext().getSharedPreferences("report_ad_counter", 0);
            }
            adCounter.sp.edit().putInt("key_app_install_code", versionCode).apply();
        }
        // 初始化oaid
        com.milavia.report.ReportManager.initOaid(config.getContext());
        // 初始化上报
        com.milavia.report.ReportManager.reportWithParams("xh_alive", null);
        HashMap<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("model", Build.MODEL);
        deviceMap.put("manu", Build.MANUFACTURER);
        com.milavia.report.ReportManager.reportWithParams("xh_device", deviceMap);

        // 注册活动生命周期监听
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        // 注册安装包广播监听
        try {
            IntentFilter filter = new IntentFilter("com.milavia.report.sdk.alarm.install");
            com.milavia.report.ReportManager.InstallAlarmReceiver receiver = new com.milavia.report.ReportManager.InstallAlarmReceiver();
            // If registration fails the error is dropped and init goes on without the receiver.
            application.registerReceiver(receiver, filter);
        } catch (Exception ignore) {
        }

        // 启动安装包检查
        com.milavia.report.ReportManager.scheduleAlarm(application);
        // 事件报表
        EventReporter.ensureHandler();
        // Inlines scheduleUpload: this restarts the 2-second upload timer only when OAID is
        // already ready.
        if (com.milavia.report.ReportManager.oaidReady) {
            EventReporter.handler.removeCallbacks(EventReporter.uploadTask);
            EventReporter.handler.postDelayed(EventReporter.uploadTask, 2000);
        }
    }

    public ReportConfig getConfig() {
        return config;
    }

    /**
     * 自定义事件
     */
    public void trackEvent(String eventKey) {
        com.milavia.report.ReportManager.reportWithParams(eventKey, null);
    }

    /**
     * app广告展示
     */
    public void recordAdShow(String ad_tag, String ad_code) {
        // Uses the same key that EventReporter loads, so the count goes out with every event in
        // the next upload batch.
        AdCounter.instance.increment("key_ad_show_counter_map", ad_tag, ad_code);
    }

    /**
     * app广告点击
     */
    public void recordAdClick(String ad_tag, String ad_code) {
        // Uses the click key that EventReporter reads for ad_c and ad_c_count.
        AdCounter.instance.increment("key_ad_click_counter_map", ad_tag, ad_code);
    }
}
