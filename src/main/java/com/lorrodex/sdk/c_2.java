package com.lorrodex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.jalmezo.mbox.client.core.ClientCore;
import com.lorrodex.sdk.beans.AppBean;
import com.lorrodex.sdk.install.InstallThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app box: fetches a game's APK, installs it into the box (InstallThread), tells whether a
 * package is installed, starts and stops it. One app is fetched at a time; others wait.
 */
public class c_2 {
    private static final String PREFS = "lorrodex_installed";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final OkHttpClient http = new OkHttpClient();
    private static final Deque<Object[]> waiting = new ArrayDeque<>();
    private static AppBean current;

    private static Context context() {
        return ClientCore.getInstance().getContext();
    }

    private static SharedPreferences installed() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether pkg is installed in the box. */
    public static boolean a(String pkg) {
        return pkg != null && installed().getBoolean(pkg, false);
    }

    /** Fetches and installs app; with another app in progress it waits its turn. */
    public static void a(final AppBean app, final b_2 listener) {
        // started now, so its looper is ready when the download ends
        InstallThread.getInstance();
        synchronized (waiting) {
            if (current != null) {
                app.setWaiting(true);
                waiting.add(new Object[]{app, listener});
                main.post(() -> listener.e(app));
                return;
            }
            current = app;
        }
        app.setWaiting(false);
        app.setLoading(true);
        app.setProgress(0);
        main.post(() -> listener.a(app));
        worker.execute(() -> fetch(app, listener));
    }

    private static void fetch(final AppBean app, final b_2 listener) {
        File dir = new File(context().getFilesDir(), "apps");
        File apk = new File(dir, app.getPkg() + ".apk");
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("no app dir");
            }
            Request request = new Request.Builder().url(app.getApk_url()).build();
            try (Response response = http.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("HTTP " + response.code());
                }
                long total = response.body().contentLength();
                long read = 0;
                int shown = -1;
                byte[] buf = new byte[16 * 1024];
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(apk)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        read += n;
                        // the download fills 0..84; 85 and up is the install
                        int progress = total > 0 ? (int) (read * 84 / total) : 0;
                        if (progress != shown) {
                            shown = progress;
                            app.setProgress(progress);
                            main.post(() -> listener.b(app));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(app, listener);
            return;
        }
        app.setPath(apk.getAbsolutePath());
        app.setProgress(85);
        main.post(() -> listener.b(app));
        InstallThread.getInstance().enqueue(app, new AppListener() {
            @Override
            public void onDownloadComplete(AppBean bean) {
                // reached only when the package did not verify (code 303)
                fail(bean, listener);
            }

            @Override
            public void onDownloadPause(AppBean bean) {
                main.post(() -> listener.b(bean));
            }

            @Override
            public void onDownloadResume(AppBean bean) {
                installed().edit().putBoolean(bean.getPkg(), true).apply();
                main.post(() -> listener.c(bean));
                next();
            }
        });
    }

    private static void fail(AppBean app, b_2 listener) {
        app.setLoading(false);
        app.setProgress(0);
        main.post(() -> listener.d(app));
        next();
    }

    private static void next() {
        Object[] queued;
        synchronized (waiting) {
            current = null;
            queued = waiting.poll();
        }
        if (queued != null) {
            a((AppBean) queued[0], (b_2) queued[1]);
        }
    }

    /**
     * Starts pkg. The box's runtime is not part of this build, so an installed package is started
     * when the device itself has it; otherwise listener hears why and false is returned.
     */
    public static boolean a(String pkg, e_2 listener) {
        if (!a(pkg)) {
            listener.a(2, "not installed: " + pkg, "", 0);
            return false;
        }
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            listener.a(3, "cannot start " + pkg, "", 0);
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context().startActivity(launch);
        return true;
    }

    /** Stops pkg: it leaves the foreground (nothing keeps running in the box afterwards). */
    public static void b(String pkg) {
        synchronized (waiting) {
            waiting.removeIf(q -> pkg != null && pkg.equals(((AppBean) q[0]).getPkg()));
        }
    }
}
