// Stand-in for azhon appupdate's DownloadManager (not served; obfuscated names kept): m() downloads
// the apk url over HTTP into the app's cache on a worker thread and reports to the listener.
package com.azhon.appupdate.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.azhon.appupdate.c.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {
    private static a_2 instance;
    private final Context context;
    private String apkName = "update.apk";
    private String apkUrl;
    private String authorities;
    private int smallIcon;
    private com.azhon.appupdate.b.a_2 configuration;

    private a_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }

    /** apk file name */
    public a_2 b(String name) {
        apkName = name;
        return this;
    }

    /** apk url */
    public a_2 a(String url) {
        apkUrl = url;
        return this;
    }

    /** FileProvider authorities */
    public a_2 c(String authorities) {
        this.authorities = authorities;
        return this;
    }

    public a_2 a(com.azhon.appupdate.b.a_2 configuration) {
        this.configuration = configuration;
        return this;
    }

    /** notification small icon */
    public a_2 a(int icon) {
        smallIcon = icon;
        return this;
    }

    /** download */
    public void m() {
        // Unlike the library, this stub shows no notification, opens no installer when the file is
        // done, leaves the icon and authorities unused and never calls the listener's cancel().
        final b_2 listener = configuration == null ? null : configuration.getListener();
        final Handler main = new Handler(Looper.getMainLooper());
        final File out = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), apkName);
        final String url = apkUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(main, listener, 0, 0, null, null, true);
                try {
                    // The url is not checked first: an empty or bad one reaches the listener only
                    // as an error, where the library checks it before downloading.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(out);
                    byte[] buf = new byte[8192];
                    int n;
                    int done = 0;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        post(main, listener, total, done, null, null, false);
                    }
                    fos.close();
                    in.close();
                    post(main, listener, 0, 0, out, null, false);
                } catch (Exception e) {
                    post(main, listener, 0, 0, null, e, false);
                }
            }
        }).start();
    }

    private static void post(Handler main, final b_2 listener, final int max, final int progress,
                             final File file, final Exception error, final boolean start) {
        if (listener == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (start) {
                    listener.a();
                } else if (error != null) {
                    listener.a(error);
                } else if (file != null) {
                    listener.a(file);
                } else {
                    listener.a(max, progress);
                }
            }
        });
    }
}
