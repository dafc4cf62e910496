/*
 * An OkHttp interceptor that times the rest of the chain around one request and writes one debug
 * log line per response.
 */
package com.quick.gamebox.api;

import com.quick.gamebox.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request's method, url, status and time taken.
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // nanoTime is monotonic, so changes to the wall clock do not distort the duration.
        long start = System.nanoTime();
        // When proceed throws, nothing is logged and the exception propagates.
        Response response = chain.proceed(request);
        // Integer division truncates, e.g. 1,999,999 ns logs as 1 ms.
        long tookMs = (System.nanoTime() - start) / 1000000;
        Logger.logDebug("LoggingInterceptor", request.method() + " " + request.url() + " -> " + response.code() + " (" + tookMs + "ms)");
        return response;
    }
}
