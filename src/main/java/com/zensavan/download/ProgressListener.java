package com.zensavan.download;

/**
 * Receives raw byte counts; url lets a listener ignore other downloads.
 */
public interface ProgressListener {
    void onProgressUpdate(String url, long bytesRead, long contentLength);
}
