/*
 * Streams one HTTP GET into dir/fileName through OkHttp's asynchronous call, so every callback
 * runs on an OkHttp worker thread. While writing, it hashes the bytes with MD5 and reports
 * whole-percent progress. At the end it reports the file, the number of bytes read, the hex digest
 * and the file name as tag. On any failure it reports the size it knew and the resolved URL
 * instead.
 */
package com.cmcm.cmgame.download;

import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file into a folder on OkHttp's thread, reporting progress in percent.
 */
public class FileDownloader {

    public interface DownloadCallback {
        void onProgress(int progress);

        void onSuccess(File file, long fileSize, String md5, String tag);

        void onFailure(Exception e, long fileSize, String downloadUrl);
    }

    public void download(final String url, final String dir, final String fileName, final DownloadCallback callback) {
        final String realUrl = AppContext.serviceUrl(url);
        Request request = new Request.Builder().url(realUrl).build();
        HttpUtil.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    // There is no response, so the size is reported as 0.
                    callback.onFailure(e, 0, realUrl);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // contentLength is -1 when the server sends no length, and that total is what
                // failures carry.
                long total = response.body() == null ? 0 : response.body().contentLength();
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    if (callback != null) {
                        callback.onFailure(new IOException("http " + response.code()), total, realUrl);
                    }
                    return;
                }
                File folder = new File(dir);
                folder.mkdirs();
                File file = new File(folder, fileName);
                long done = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    byte[] buf = new byte[8192];
                    int n;
                    int lastProgress = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        md5.update(buf, 0, n);
                        done += n;
                        // Only changes are reported: 20000 bytes read in full 8192-byte chunks
                        // give 40, 81, then 100. With no known length, progress stays 0 and is
                        // reported once.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (callback != null && progress != lastProgress) {
                            lastProgress = progress;
                            callback.onProgress(progress);
                        }
                    }
                    // Closed before onSuccess so all bytes are written out when the file is handed
                    // over; the automatic close afterwards has nothing left to do.
                    out.close();
                    StringBuilder hex = new StringBuilder();
                    for (byte b : md5.digest()) {
                        // Two lowercase hex digits per byte give a 32-character digest.
                        hex.append(String.format("%02x", b));
                    }
                    if (callback != null) {
                        callback.onSuccess(file, done, hex.toString(), fileName);
                    }
                } catch (Exception e) {
                    // Removes the partial file. An exception thrown by onProgress or onSuccess
                    // also ends up here, deleting the file and reporting failure.
                    file.delete();
                    if (callback != null) {
                        callback.onFailure(e, total, realUrl);
                    }
                }
            }
        });
    }
}
