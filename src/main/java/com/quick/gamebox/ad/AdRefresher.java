/*
 * Runs a self-rescheduling load-and-show loop for one FunAdView on a main-looper handler. The
 * caller creates it, sets conditions, refresh policy and stats through the chained setters, then
 * calls start. refreshTask loads an ad. The load callback shows it when allowed and posts
 * refreshTask again after refreshInterval milliseconds, and each show is recorded into the
 * AdConfig stats. Activity lifecycle callbacks drop the pending task on pause and tear everything
 * down when the activity is destroyed.
 */
package com.quick.gamebox.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.milavia.ad.sdk.FunAdView;
import com.milavia.ad.sdk.FunAdCallback;
import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.utils.AdHelper;
import com.quick.gamebox.utils.AnalyticsTracker;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ScreenUtils;
import com.tencent.mmkv.MMKV;

public class AdRefresher {
    /**
     * Per instance, so each refresher loads, shows and destroys with the request built in its own
     * constructor.
     */
    private g_2 adConfig;
    private String adId;
    private Activity activity;
    private FunAdView adView;
    
    /**
     * A null condition counts as met: refreshCondition gates each load, and showCondition gates
     * showing an ad once it has loaded.
     */
    private RefreshCondition refreshCondition;
    private RefreshCondition showCondition;
    
    /**
     * These default to false and 0, so refreshTask does nothing until setRefreshPolicy enables
     * refresh with a positive interval.
     */
    private boolean refreshEnabled;
    private long refreshInterval;
    
    private Handler handler = new Handler(Looper.getMainLooper());
    
    private AdConfig adStats;

    /**
     * Removing its own queued copies first keeps a single chain, even if start is called while a
     * run is pending. When a gate fails nothing is reposted, so the loop ends until start is
     * called again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Logger.logDebug("ADRefresher", "start load" + refreshTask.toString());
            handler.removeCallbacks(refreshTask);
            if (refreshEnabled && refreshInterval > 0) {
                if (refreshCondition == null || refreshCondition.isMet()) {
                    loadAd();
                }
            }
        }
    };
    private Application application;

    interface RefreshCondition {
        boolean isMet();
    }

    private AdRefresher(Activity activity, String adId, FunAdView funAdView) {
        this.application = MyApplication.initMainProcess();
        this.adId = adId;
        this.activity = activity;
        this.adView = funAdView;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Display width in pixels less 60, divided by ScreenUtils.getDensity(): a 1080 px display
        // with a value of 3 gives (1080 - 60) / 3 = 340.
        int width = display.getWidth() - 60;
        adConfig =AdHelper.buildAdWithType(this.adId, (int) (width / ScreenUtils.getDensity()));
        
        // 注册 Activity 生命周期回调以管理显示状态和销毁
        if (this.activity != null) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                @Override
                public void onActivityPaused(Activity activity) {
                    if (activity != null && activity.equals(AdRefresher.this.activity)) {
                        handler.removeCallbacks(refreshTask);
                    }
                }

                // Nothing restarts on resume, so after a pause the owner has to call start again.
                @Override
                public void onActivityResumed(Activity activity) {
                }

                // Unregisters this callback first so it is not kept after its activity is gone,
                // then stops the loop and releases the ad.
                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity != null && activity.equals(AdRefresher.this.activity)) {
                        application.unregisterActivityLifecycleCallbacks(this);
                        destroy();
                    }
                }
            });
        }
    }

    public static AdRefresher create(Activity activity, String adId, FunAdView funAdView) {
        return new AdRefresher(activity, adId, funAdView);
    }

    public AdRefresher setRefreshCondition(RefreshCondition condition) {
        this.refreshCondition = condition;
        return this;
    }

    public AdRefresher setShowCondition(RefreshCondition condition) {
        this.showCondition = condition;
        return this;
    }

    /**
     * interval is in milliseconds because it goes straight to postDelayed; 0 or less stops the
     * loop at the next run of refreshTask.
     */
    public AdRefresher setRefreshPolicy(boolean enable, long interval) {
        this.refreshEnabled = enable;
        this.refreshInterval = interval;
        return this;
    }

    /**
     * onAdShow calls recordShow and setLastShowTime on this object, so it has to be set before an
     * ad can show.
     */
    public AdRefresher setStats(AdConfig stats) {
        this.adStats = stats;
        return this;
    }

    public void startWith(Handler handler2) {
        Logger.logDebug("ADRefresher", "startWith");
        start();
    }

    public void pause() {
        Logger.logDebug("ADRefresher", "pause" + refreshTask.toString());
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Posts with no delay, so the first load runs on a later main-loop turn rather than inside
     * this call.
     */
    public void start() {
        handler.post(refreshTask);
    }


    private void loadAd() {
        FunAdManager.getInstance().loadAd(activity, adConfig, new AdLoadListener() {
            @Override
            public void onAdLoaded(String id) {
                Logger.logDebug("ADRefresher", "onAdLoaded===" + id);
                if (showCondition == null || showCondition.isMet()) {
                    if (activity != null) {
                        showAd(activity, adView);
                        // The flag lives in the shared default MMKV store, so the success report
                        // goes out once for all refreshers, and only after an ad has reached
                        // showAd.
                        if (!MMKV.defaultMMKV().getBoolean("key_loadingad_isreport", false)) {
                            AnalyticsTracker.trackAdRequestSuccess(id, DeviceUtils.getUniqueId(MyApplication.initMainProcess()));
                            MMKV.defaultMMKV().putBoolean("key_loadingad_isreport", true);
                        }
                    }
                }
                Logger.logDebug("ADRefresher", "mFunAdView Visibility===" + adView.getVisibility());
                // Reschedules only while the view is visible, so a hidden view ends the loop after
                // this load.
                if (activity != null && adView.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(refreshTask, refreshInterval);
                }
            }

            @Override
            public void onError(String id) {
                Log.d("ADRefresher", "onloadError===" + id);
                // Errors retry after the same interval. After destroy, activity is null, so a late
                // callback does not restart the loop.
                if (activity != null) {
                    handler.postDelayed(refreshTask, refreshInterval);
                }
            }
        });
    }

    public void showAd(Activity activity, FunAdView layout) {
        FunAdManager.getInstance().showAd(activity, layout, adConfig.a(), new FunAdCallback() {

            @Override
            public void onAdShow(String id) {
                Logger.logDebug("ADRefresher", "onAdShow=====" + id);

                // Counts the daily show and stamps the time that AdConfig.isIntervalElapsed
                // measures from.
                adStats.recordShow();
                adStats.setLastShowTime(System.currentTimeMillis());
            }

            @Override
            public void onAdError(String id) {
                Logger.logDebug("ADRefresher", "onAdError=====" + id);
            }

            @Override
            public void onAdClose(String id) {
                FunAdManager.getInstance().destroyAd(adConfig.a());
            }

            @Override
            public void onAdClicked(String s) {

            }

            @Override
            public void onRewardedVideo(String variableId) {

            }
        });
    }

    /**
     * Nulling activity makes any later load callback skip both showing and rescheduling.
     */
    private void destroy() {
        handler.removeCallbacks(refreshTask);
        FunAdManager.getInstance().destroyAd(adConfig.a());
        activity = null;
    }
}
