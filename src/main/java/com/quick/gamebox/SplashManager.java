/*
 * Runs the splash step of start-up. It asks the server whether the game feature is on, opens the
 * main screen, reports launch events and builds the bundled casual-game list from an asset file.
 * requestOpenGame stores its answer in MMKV under key_game_is_open and posts an EmptyMarker event
 * when a server answer changes that flag. AkGuideDialogManager.shouldShowAkGuide reads the same
 * key. startMainActivity and loadAppBeans stand alone and need no earlier call.
 */
package com.quick.gamebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorrodex.sdk.beans.AppBean;
import com.jalmezo.mbox.client.core.ClientCore;
import com.quick.gamebox.api.RequestManager;
import com.quick.gamebox.game.holder2.EmptyMarker;
import com.quick.gamebox.game.model.CasUalAppData;
import com.quick.gamebox.game.model.LocalCasUalData;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.quick.gamebox.utils.RandomUtils;
import com.quick.gamebox.utils.ThreadUtils;
import com.tencent.mmkv.MMKV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SplashManager {

    /**
     * Volatile, so the double-checked locking in getInstance cannot hand another thread a partly
     * built instance.
     */
    private static volatile SplashManager instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static SplashManager getInstance() {
        if (instance == null) {
            synchronized (SplashManager.class) {
                if (instance == null) {
                    instance = new SplashManager();
                }
            }
        }
        return instance;
    }

    private String logTag = "SplashManager";
    private String lcConfigPath = "config/lc";

    /**
     * Returns at once, with no request, when the lc value is empty. Upgrade users skip the server
     * and are marked open without any event being posted. Otherwise the answer arrives later in
     * the callback, so the flag may still be unchanged when this method returns.
     */
    public void requestOpenGame() {
        String lc = DeviceUtils.getMetaDataValue();
        Logger.logDebug(logTag, "getAppLC is ==" + lc);
        if (TextUtils.isEmpty(lc)) {
            return;
        }
        boolean isUpgradeUser = DeviceUtils.isUpgradeUser();
        Logger.logDebug(logTag, "isupgradeUser is == " + isUpgradeUser);
        if (isUpgradeUser) {
            MMKV.defaultMMKV().putBoolean("key_game_is_open", true);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("lc", lc);
        RequestManager.getInstance(MyApplication.initMainProcess()).request(lcConfigPath, 0, params,
                new RequestManager.ResponseCallback() {
                    @Override
                    public void onReqSuccess(Object obj) {
                        String result = (String) obj;
                        Logger.logDebug(logTag, "onReqSuccess result is == " + result);
                        if (TextUtils.isEmpty(result)) {
                            return;
                        }
                        // The stored value defaults to false, so a first answer of false writes
                        // nothing and posts no event.
                        boolean lastResult = MMKV.defaultMMKV().getBoolean("key_game_is_open", false);
                        try {
                            JSONObject object = new JSONObject(result);
                            // A missing result object makes optJSONObject return null, and the
                            // call then throws; the catch swallows this and the stored flag keeps
                            // its old value.
                            boolean openGame = object.optJSONObject("result").optBoolean("openGame");
                            Logger.logDebug(logTag, "onReqSuccess openGame is == " + openGame);
                            // Writes and notifies only on a change. For example, stored false and
                            // a server answer of true stores true and posts one EmptyMarker; a
                            // repeat of true posts nothing.
                            if (openGame != lastResult) {
                                MMKV.defaultMMKV().putBoolean("key_game_is_open", openGame);
                                EventBus.getDefault().post(new EmptyMarker());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReqFailed(String result) {
                        Logger.logDebug(logTag, "onReqFailed result is == " + result);
                    }
                });
    }

    /**
     * Does not finish the calling activity; the caller must do that if the splash should leave the
     * back stack.
     */
    public void startMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);

        EventReporter.getInstance().reportEvent("KEY_SPLASH_ENGINE5");

        // Passing 0, 0 right after startActivity removes the default transition animation. Any
        // error here is ignored so that the launch still goes on.
        try {
            activity.overridePendingTransition(0, 0);
        } catch (Exception ignore) {
        }

        reportEngineLaunched();
    }

    /**
     * Runs on a worker thread and reports the engine state as the string true or false.
     */
    private void reportEngineLaunched() {
        ThreadUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean launcheEngine = ClientCore.getInstance().isEngineLaunched();
                EventReporter.getInstance().reportWithValue("KEY_SPLASH_ENGINE_LAUNCHED", "" + launcheEngine);
            }
        });
    }

    /**
     * Each app entry becomes a CasUalAppData of type 1011 wrapping an AppBean with name, package,
     * x32 apk URL and icon, plus a banner. Returns an empty list when there are no apps. Returns
     * null on any failure, such as a missing asset, bad JSON, or a null app list, desc or newly
     * data block.
     */
    public static List<CasUalAppData> loadAppBeans(Context context) {
        InputStream inputStream = null;
        ByteArrayOutputStream stream = null;
        try {
            inputStream = context.getAssets().open("appbean.json");
            stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads through a 4 KB buffer until read returns -1, so the whole file is in memory
            // before Gson parses it.
            while ((len = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }
            byte[] bytes = stream.toByteArray();
            String s = new String(bytes);
            Gson gson = new Gson();
            LocalCasUalData rankData = gson.fromJson(s, LocalCasUalData.class);
            List<LocalCasUalData.Apps> apps = rankData.getApps();
            List<CasUalAppData> appBeans = new ArrayList<>();
            appBeans.clear();
            if (apps.size() > 0) {
                for (int i = 0; i < apps.size(); i++) {
                    AppBean appBean = new AppBean();
                    CasUalAppData data=new CasUalAppData();
                    data.setType(1011);
                    LocalCasUalData.Apps apps1 = apps.get(i);
                    int playcount = apps1.getDesc().getNewlyData().getPlaycount();
                    // Shows a jittered play count. For example, a playcount of 1000 gives a value
                    // around 800 to 1200, never below zero.
                    appBean.setDesc(""+RandomUtils.randomInt(Math.max(0, playcount - 200), playcount + 200));
                    appBean.setPkg(apps1.getPkg());
                    appBean.setName(apps1.getName());
                    appBean.setApk_url(apps1.getX32_apk_url());
                    appBean.setIcon_url(apps1.getIcon_url());
                    data.setBanner(apps1.getDesc().getNewlyData().getBanner());
                    data.setAppBean(appBean);
                    appBeans.add(data);
                }
            }
            return appBeans;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

}
