package com.zensavan.download;

import f.aa;
import f.h_2;
import f.k;
import f.p;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * Wraps a response body so that every read reports the cumulative bytes and the total length to
 * the listener, tagged with url.
 */
public class ProgressResponseBody extends ResponseBody {
    private String url;
    private ResponseBody body;
    private ProgressListener listener;
    private h_2 bufferedSource;


    public ProgressResponseBody(String url,ResponseBody body, ProgressListener listener) {
        this.url=url;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public h_2 source() {
        // Wrapped once and cached, so totalRead keeps counting across repeated source() calls.
        if (bufferedSource == null) {
            bufferedSource = p.a(wrap(body.source()));
        }
        return bufferedSource;
    }

    private aa wrap(aa source) {
        return new k(source) {
            long totalRead = 0L;

            @Override
            public long read(f.f_2 sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                // End of stream returns -1, which must not lower the running total; the listener
                // still gets a final call.
                totalRead += read != -1 ? read : 0;
                if (listener != null) {
                    listener.onProgressUpdate(url,totalRead, body.contentLength());
                }
                return read;
            }
        };
    }

}
