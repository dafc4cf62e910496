/*
 * Wraps a response body so that every read from its source reports the running byte total and the
 * declared length to a listener, tagged with the download URL. Content type and length come
 * straight from the wrapped body.
 */
package com.zensavan.download;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

public class ProgressResponseBody extends ResponseBody {
    private String url;
    private ResponseBody body;
    private ProgressListener listener;
    private BufferedSource bufferedSource;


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
    public BufferedSource source() {
        // The wrapped source is built once and cached, so all reads share one running total.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrap(body.source()));
        }
        return bufferedSource;
    }

    private Source wrap(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                // End of stream adds nothing but still reports. For example, reads of 8192 and
                // 1808 bytes followed by -1 report 8192, 10000 and 10000.
                totalRead += read != -1 ? read : 0;
                if (listener != null) {
                    listener.onProgressUpdate(url,totalRead, body.contentLength());
                }
                return read;
            }
        };
    }

}
