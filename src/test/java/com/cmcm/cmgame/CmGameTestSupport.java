package com.cmcm.cmgame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.cmcm.cmgame.gamedata.GameConfig;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import servers.CmGameServer;

/** Starts the stand-in server and the SDK the way the app does. */
public final class CmGameTestSupport {
    public static CmGameServer server;

    public static CmGameServer startSdk() throws Exception {
        return startSdk("{}");
    }

    /** With a GameConfig read from JSON as the host would give it. */
    public static CmGameServer startSdk(String configJson) throws Exception {
        if (server == null) {
            server = new CmGameServer().start(0);
        }
        System.setProperty("cmgame.server.url", server.getBaseUrl());
        GameConfig config = new com.google.gson.Gson().fromJson(configJson, GameConfig.class);
        config.setAppId("test-app");
        config.setAppHost("test-host");
        CmGameSdk.init(RuntimeEnvironment.getApplication(), config, new ImageLoader2() {
            @Override
            public void loadImage(Context context, String url, ImageView view, int guides) {
                view.setTag(url);
            }
        });
        return server;
    }

    /** Runs the main looper until the condition holds (background HTTP answers post to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CmGameTestSupport() {
    }
}
