/*
 * Callbacks a download reports to: start, percent progress, saved file path, or a failure message.
 */
package com.zensavan.download;

public interface DownloadCallback {

     void onDownloadSuccess(String filePath);

     void onDownloadFailed(String msg);

     void onProgressUpdate(int progress);

     void onDownloadStart();
}
