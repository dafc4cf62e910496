/*
 * Application subclass whose onCreate stores the instance in a static field and then sets up, in
 * order, the key-value store, the shared context holder and thread helper, analytics and event
 * reporting, the ad client with its callback bridge, the CMS configuration, the mini-game SDK,
 * push handlers, a screen-on receiver and a process report. getInstance, initMainProcess and
 * getAppContext all read that one field.
 */
package com.quick.gamebox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.cmcm.cmgame.CmGameSdk;
import com.cmcm.cmgame.gamedata.GameConfig;
import com.jalmezo.mbox.client.core.AdCore;
import com.jalmezo.mbox.client.core.ClientCore;
import com.lorrodex.sdk.AdManager;
import com.lorrodex.sdk.callback.MboxCallbackBridge;
import com.milavia.report.sdk.ReportConfig;
import com.milavia.report.sdk.ReportSdk;
import com.quick.gamebox.cms.AdIdData;
import com.quick.gamebox.cms.BqGameConfig;
import com.quick.gamebox.cms.CmsConfigCenter;
import com.quick.gamebox.game.image.GlideImageLoader;
import com.quick.gamebox.game.push.GamePushClickHandler;
import com.quick.gamebox.game.push.GamePushMessageHandler;
import com.quick.gamebox.report.AppEventListener;
import com.quick.gamebox.report.CasUalProcessReport;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.ScreenOnReceiver;
import com.tencent.mmkv.MMKV;
import com.umeng.message.PushAgent;
import com.zensavan.Analytics;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

/**
 * The application: runs the start-up of the game box, the recorder and the SDKs, and gives the
 * process-wide context to the code that asks for it.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs; calling getAppContext before then throws NullPointerException.
     */
    private static MyApplication instance;

    /** The casual-game screen in front, set by that screen. */
    public Activity currentActivity;

    public static MyApplication initMainProcess() {
        return instance;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any SDK set-up, so code run during those calls that reaches getInstance
        // or getAppContext already finds the application.
        instance = this;
        MMKV.initialize(this);
        AppContextHolder.init(this);
        ThreadHelper.init();
        Analytics.getInstance().setCallback(new AppEventListener());
        EventReporter.getInstance().init(this, false);
        // The report token is the device id from DeviceUtils, and the version code comes from the
        // package info.
        ReportSdk.getInstance().init(this, new ReportConfig.Builder(this)
                .setToken(DeviceUtils.getUniqueId(this)).setVersionCode(getVersionCode()).build());
        ClientCore.init(this);
        AdCore.setAdCallback(new MboxCallbackBridge(new AdManager()));
        // Runs before initCmGame, which reads its ad slot ids from BqGameConfig.
        CmsConfigCenter.getInstance().init(this);
        initCmGame();
        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.setMessageHandler(new GamePushMessageHandler());
        pushAgent.setNotificationClickHandler(new GamePushClickHandler());
        // ACTION_SCREEN_ON is delivered only to receivers registered at runtime, so it is
        // registered here against the application and stays for the life of the process.
        registerReceiver(new ScreenOnReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
        new CasUalProcessReport().registerSelf(this);
    }

    /**
     * The SDK refuses an empty appid or apphost; those come from the settings cmgame.appid and cmgame.apphost.
     * Its Pangle slot ids (tt_info) come from the BQ_GAME_CONFIG channel, placeholders until it is fetched.
     */
    private void initCmGame() {
        GameConfig config = new GameConfig();
        config.setAppId(System.getProperty("cmgame.appid", ""));
        config.setAppHost(System.getProperty("cmgame.apphost", ""));
        AdIdData adIds = BqGameConfig.getInstance().getAdIdData();
        config.getTtInfo().setRewardVideoId(adIds.csjRewardVideoId);
        config.getTtInfo().setGameListExpressFeedId(adIds.csjGameListFeedId);
        config.getTtInfo().setGameEndExpressFeedAdId(adIds.csjGameEndFeedId);
        // An IllegalArgumentException is logged and swallowed, so start-up finishes without the
        // mini-game SDK rather than crashing the app.
        try {
            CmGameSdk.init(this, config, new GlideImageLoader());
        } catch (IllegalArgumentException e) {
            Logger.logError("MyApplication", "mini-game sdk not started: " + e.getMessage());
        }
    }

    /**
     * Returns 0 if looking up this package throws NameNotFoundException.
     */
    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
