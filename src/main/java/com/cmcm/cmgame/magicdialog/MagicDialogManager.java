/*
 * Fetches the pop-up configuration from the server, keeps the latest copy in the shared instance,
 * and shows the first pop whose scene matches, at most once per local calendar day per scene.
 * Nothing is found until loadPopConfig has succeeded. Reads and writes of the config lock the
 * instance, because the reply callback and showDialog can run on different threads.
 */
package com.cmcm.cmgame.magicdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.cmcm.cmgame.launcher.GameLauncher;
import com.cmcm.cmgame.magicdialog.bean.PopConfig;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;
import com.cmcm.cmgame.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pop-up dialogs the server configures per scene; each is shown at most once a day.
 */
public class MagicDialogManager {
    private static final MagicDialogManager INSTANCE = new MagicDialogManager();
    /**
     * Null until a reply parses; each later successful reply replaces it.
     */
    private PopConfig popConfig;

    public interface Callback<T> {
        void onFailure(String msg);

        void onSuccess(T data);
    }

    public static MagicDialogManager getInstance() {
        return INSTANCE;
    }

    public void loadPopConfig(final Callback<PopConfig> callback) {
        // Without a base URL the callback fails at once and no request is sent.
        if (AppContext.getBaseUrl() == null) {
            callback.onFailure("no server");
            return;
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/config/pop", HttpUtil.buildRequestJson(), new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                PopConfig config = JsonUtils.fromJson(PopConfig.class, content);
                if (config == null) {
                    callback.onFailure("bad reply");
                    return;
                }
                synchronized (MagicDialogManager.this) {
                    popConfig = config;
                }
                callback.onSuccess(config);
            }

            @Override
            public void onFailure(Throwable t) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null on.
                callback.onFailure(String.valueOf(t.getMessage()));
            }
        });
    }

    public void showDialog(final Activity activity, final String scene) {
        final PopConfig.Pop pop;
        synchronized (this) {
            pop = findPop(scene);
        }
        if (pop == null || activity == null) {
            return;
        }
        final String key = "magic_dialog_" + scene;
        // The stored value is the day as yyyyMMdd; an equal value means this scene's pop was
        // already shown today.
        final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(PreferenceUtils.getString(key, ""))) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // The day is saved only on the UI thread after the finishing check, so an activity
            // that is closing does not use up the day's showing.
            PreferenceUtils.putString(key, today);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(pop.title).setMessage(pop.message)
                    .setNegativeButton(android.R.string.cancel, null);
            // The OK button appears only when the pop has a target, which GameLauncher then opens.
            if (!TextUtils.isEmpty(pop.target)) {
                builder.setPositiveButton(android.R.string.ok, (d, w) -> GameLauncher.launch(activity, pop.target));
            }
            builder.show();
        });
    }

    /**
     * Callers hold the instance lock, and the first pop with a matching scene wins.
     */
    private PopConfig.Pop findPop(String scene) {
        if (popConfig == null || popConfig.getPops() == null) {
            return null;
        }
        for (PopConfig.Pop pop : popConfig.getPops()) {
            if (scene.equals(pop.scene)) {
                return pop;
            }
        }
        return null;
    }
}
