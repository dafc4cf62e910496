/*
 * Lazily builds one shared OkHttp and Retrofit pair for downloads and fans byte progress out to
 * every registered listener. The OkHttp client carries a progress interceptor whose callback runs
 * through notifyProgress to the static listener set. Adding or removing a listener also creates
 * the singleton, so a listener can be in place before any request is made through getApi.
 */
package com.zensavan.download;

import retrofit2.Retrofit;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DownloadClient {
    private static String TAG = "DownloadClient";
    private static DownloadClient instance;

    private final OkHttpClient client;
    private final Retrofit retrofit;

    /**
     * Copy-on-write set: notifyProgress iterates a snapshot, so a listener that removes itself
     * during a callback does not disturb the loop, and adding the same listener twice keeps one
     * entry.
     */
    private static final Set<ProgressListener> listeners =
            new CopyOnWriteArraySet<>();

    private static DownloadClient getInstance() {
        if (instance == null) {
            synchronized (DownloadClient.class) {
                if (instance == null) {
                    instance = new DownloadClient();
                }
            }
        }
        return instance;
    }

    private DownloadClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .writeTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS);
        builder.addInterceptor(new ProgressInterceptor((url, bytesRead, contentLength) ->
                notifyProgress(url, bytesRead, contentLength)));
        client = builder.build();

        retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(System.getProperty("recorder.download.url", "http://service.example"))
                .build();
    }

    /**
     * Every listener gets every URL's progress, so each listener has to filter by URL itself.
     */
    private static void notifyProgress(String url, long bytesRead, long contentLength) {
        for (ProgressListener listener : listeners) {
            listener.onProgressUpdate(url, bytesRead, contentLength);
        }
    }

    public static DownloadClient addListener(ProgressListener listener) {
        listeners.add(listener);
        return getInstance();
    }

    public static DownloadClient removeListener(ProgressListener listener) {
        listeners.remove(listener);
        return getInstance();
    }

    public static DownloadApi getApi() {
        return getInstance().retrofit.create(DownloadApi.class);
    }


}
