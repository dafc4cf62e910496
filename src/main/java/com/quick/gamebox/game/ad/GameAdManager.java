/*
 * Keeps one shared ad loader that remembers the latest non-null Activity and starts ad loads by
 * sid through FunAdManager. Callers get it from getInstance, which also refreshes the Activity,
 * and then call loadAdBySid. Each load first sends a start event to EventReporter and then hands
 * the request and the kept Activity to the SDK.
 */
package com.quick.gamebox.game.ad;

import android.app.Activity;

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.g_2;
import com.milavia.ad.sdk.h_2;
import com.quick.gamebox.report.EventReporter;
import com.quick.gamebox.utils.Logger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GameAdManager {
    private String tag = "GameAdManager";

    private static volatile GameAdManager instance;
    private HashMap<String, List<h_2>> adListeners = new HashMap<>();

    private Activity activity;


    private GameAdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Double-checked lazy singleton. The volatile field keeps other threads from seeing a
     * half-built instance. Each call replaces the kept activity with the caller's activity.
     */
    public static GameAdManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (GameAdManager.class) {
                if (instance == null) {
                    instance = new GameAdManager(activity);
                }
            }
        }
        // A null argument keeps the Activity stored earlier, so a caller without one still reaches
        // the instance without clearing it.
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    public void loadAdBySid(String sid) {
        Logger.logDebug(tag, "loadAdWithSid with sid is == " + sid);
        g_2 adRequest = new g_2.a_2()
                .a(sid)
                .a();
        // Any failure while building or sending the start event is caught here, so the ad load
        // below still runs.
        try {
            JSONObject jsonObject = new JSONObject();
            // The reported sid is the string form of adRequest.a(), read from the request built
            // just above.
            jsonObject.put("sid", "" + adRequest.a());
            EventReporter.getInstance().reportWithJson("KEY_AD_SELF_RENDERING_LOAD_START", jsonObject);
        } catch (Exception e) {

        }
        // The load uses the Activity from the most recent getInstance call with a non-null
        // argument. Both callbacks return without doing anything.
        FunAdManager.getInstance().loadAd(activity, adRequest, new AdLoadListener() {

            @Override
            public void onAdLoaded(String sid) {
            }

            @Override
            public void onError(String error) {
            }

        });
    }

}
