package com.quick.gamebox;

import android.os.Looper;

import com.tencent.mmkv.MMKV;

import java.util.function.BooleanSupplier;

import servers.AdTrackServer;
import servers.GameBoxServer;

import static org.robolectric.Shadows.shadowOf;

/** One stand-in backend for the shell's tests, and a wait that keeps the main looper running. */
public final class ShellTestSupport {
    private static GameBoxServer server;
    private static AdTrackServer reportServer;

    static {
        // AppsFlyer's tracking calls go to 127.0.0.1:9 (closed), never to its servers
        System.setProperty("gamebox.appsflyer.hostprefix", "127.0.0.1:9/");
        System.setProperty("gamebox.appsflyer.host", "localhost");
    }

    private ShellTestSupport() {
    }

    /**
     * Started once per sandbox; the app's gamebox.api.url points at it before any request is built, set
     * again on each call, as a test in another sandbox (another graphics mode) has a server of its own.
     */
    public static synchronized GameBoxServer server() throws Exception {
        if (server == null) {
            server = new GameBoxServer().start(0);
        }
        System.setProperty("gamebox.api.url", server.getBaseUrl());
        reportServer();
        return server;
    }

    /** The report SDK's server; set again on each call, as other tests point the report SDK elsewhere. */
    public static synchronized AdTrackServer reportServer() throws Exception {
        if (reportServer == null) {
            reportServer = new AdTrackServer().start(0);
        }
        System.setProperty("gamebox.report.url", reportServer.getUrl());
        return reportServer;
    }

    /** Text of the latest toast, plain or with the app's custom toast view (tv_toast). */
    public static String latestToastText() {
        if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
            return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        android.widget.TextView text = toast.getView().findViewById(com.quick.gamebox.cloudgame.streaming.R.id.tv_toast);
        return text == null ? null : text.getText().toString();
    }

    public static void clearMmkv() {
        MMKV.defaultMMKV().clearAll();
    }

    /** Runs the main looper until the condition holds (at most 5 s of real time). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Runs work off the main thread (Room refuses main-thread queries), waiting at most 10 s. */
    public static <T> T offMain(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            return executor.submit(work).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }
}
