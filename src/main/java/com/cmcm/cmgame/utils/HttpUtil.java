/*
 * Sends the SDK's GET and POST requests through one shared OkHttp client with a 10 s connect
 * timeout and a 20 s read timeout. post, postJson and get build a request and hand it to enqueue.
 * enqueue runs the request asynchronously and turns the outcome into a single callback: onSuccess
 * with the body text for a 2xx status, onFailure otherwise. A URL that OkHttp rejects fails at
 * once on the caller's thread and is never sent.
 */
package com.cmcm.cmgame.utils;

import com.cmcm.cmgame.report.params.CommonParams;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP calls (OkHttp). Callbacks run on OkHttp's thread.
 */
public class HttpUtil {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared, so all requests reuse one connection pool and one dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public interface Callback {
        void onSuccess(String content);

        void onFailure(Throwable t);
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    /** {"common": {...}} as most SDK requests start. */
    public static String buildRequestJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("common", new CommonParams().build());
        } catch (Exception e) {
            // the body stays empty
        }
        return json.toString();
    }

    public static void post(String url, Map<String, String> headers, RequestBody body, Callback callback) {
        Request.Builder builder;
        try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse. With
            // a null callback that failure is simply dropped.
            builder = new Request.Builder().url(url).post(body);
        } catch (IllegalArgumentException e) {
            // no server configured (the SDK was not initialised)
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // addHeader keeps repeated names instead of replacing an earlier header of the
                // same name.
                builder.addHeader(e.getKey(), e.getValue());
            }
        }
        enqueue(builder.build(), callback);
    }

    public static void postJson(String url, String json, Callback callback) {
        // The JSON text is sent as UTF-8 with the application/json media type.
        post(url, null, RequestBody.create(JSON_MEDIA_TYPE, json), callback);
    }

    public static void get(String url, Callback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        enqueue(request, callback);
    }

    private static void enqueue(Request request, final Callback callback) {
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content;
                try {
                    // The body is read before the status check, so error responses are consumed
                    // too. A missing body becomes an empty string.
                    content = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    callback.onSuccess(content);
                } else {
                    // A non-2xx response, for example 404, arrives as IOException("http 404"), and
                    // its body text is discarded.
                    callback.onFailure(new IOException("http " + response.code()));
                }
            }
        });
    }
}
