package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * Stand-in for ExoPlayer v1's framework sample source (not served): keeps the Uri (with its
 * context and headers) or the local path the media is read from.
 */
public final class FrameworkSampleSource implements SampleSource {
    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;
    private final String path;

    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.path = null;
    }

    public FrameworkSampleSource(String path) {
        this.context = null;
        this.uri = null;
        this.headers = null;
        this.path = path;
    }

    public Context getContext() {
        return context;
    }

    public Uri getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getPath() {
        return path;
    }
}
