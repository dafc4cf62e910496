/*
 * An OkHttp interceptor that lets the request proceed, then swaps a non-null response body for a
 * ProgressResponseBody built from the request URL and the listener. Progress is therefore reported
 * as the caller reads the body, not while the response arrives.
 */
package com.zensavan.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Wraps each response body so that reading it reports progress to the listener.
 */
public class ProgressInterceptor implements Interceptor {
    private final ProgressListener listener;

    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.body() == null) {
            return response;
        }
        String url = chain.request().url().toString();
        return response.newBuilder()
                .body(new ProgressResponseBody(url, response.body(), listener))
                .build();
    }
}
