/*
 * The builder collects parameter pairs, and the built interceptor then writes each pair into the
 * query string of every request passing through it, replacing the request's URL.
 */
package com.quick.gamebox.api;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the common parameters (tk, pkg, vn, lang, ts, vc) to the query of every request.
 */
public class ParamInterceptor implements Interceptor {
    /**
     * This is the builder's own map, not a copy, so later addParams calls on that builder also
     * change this interceptor.
     */
    private final Map<String, String> params;

    private ParamInterceptor(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl.Builder url = request.url().newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // setQueryParameter replaces any existing values under that name, so a common
            // parameter overrides a request's own parameter with the same key.
            url.setQueryParameter(entry.getKey(), entry.getValue());
        }
        return chain.proceed(request.newBuilder().url(url.build()).build());
    }

    public static class ParamInterceptorBuilder {
        private final Map<String, String> params = new LinkedHashMap<>();

        public ParamInterceptorBuilder addParams(Map<String, String> map) {
            // A repeated key overwrites the earlier value; LinkedHashMap keeps the order in which
            // each key was first added.
            params.putAll(map);
            return this;
        }

        public ParamInterceptor build() {
            return new ParamInterceptor(params);
        }
    }
}
