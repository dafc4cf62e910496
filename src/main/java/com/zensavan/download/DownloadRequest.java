/*
 * Downloads one URL to a file path and reports start, progress, success or failure to a
 * DownloadCallback through ThreadHelper.runOnMain. start registers the request as a progress
 * listener before enqueuing, so progress from the first bytes is seen. Bytes are written on a new
 * thread into a temporary file, which is renamed to the target only when the stream ends. If the
 * target already exists, the network is skipped and success is reported at once. Success or
 * failure ends in release, which drops the callback and unregisters the listener.
 */
package com.zensavan.download;

import android.text.TextUtils;

import com.zensavan.util.FileUtils;
import com.zensavan.util.RecorderLog;
import com.zensavan.threading.ThreadHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class DownloadRequest implements ProgressListener {
    private static final String TAG = "DownloadRequest";

    private String downloadUrl;
    private String filePath;
    private String tempPath;
    private DownloadCallback callback;
    private Call<ResponseBody> call;
    private File targetFile;
    private File tempFile;

    private boolean canceled;

    public DownloadRequest(String url, String filePath, DownloadCallback callback) {
        this.downloadUrl = url;
        this.filePath = filePath;
        // data is written to this temporary file and renamed once complete
        this.tempPath = filePath + ".recf";
        this.callback = callback;
    }

    public void start() {
        notifyStart();
        DownloadClient.addListener(this);
        requestDownload();
    }

    private void requestDownload() {
        // Only a completed download carries the final name, so an interrupted earlier attempt
        // leaves at most the temporary file and does not count here.
        if (fileExists(filePath)) {
            notifySuccess(filePath);
            return;
        }
        call = DownloadClient.getApi().download(downloadUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                // Retrofit gives a null body for non-2xx responses, so this branch also covers
                // HTTP errors.
                if (body == null) {
                    notifyFailure("body is null");
                    return;
                }
                // Copying is blocking I/O, so it runs on its own thread rather than on the
                // Retrofit callback thread.
                new Thread(() -> writeBody(body)).start();

            }

            private void writeBody(ResponseBody body) {
                writeToFile(body);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                notifyFailure(t.getMessage());
            }
        });
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private void writeToFile(ResponseBody body) {

        targetFile = new File(filePath);
        tempFile = new File(tempPath);
        File parentFile = tempFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        InputStream inputStream = body.byteStream();
        FileOutputStream fileOutputStream = null;

        try {
            byte[] fileReader = new byte[1024 * 5];

            int read;

            fileOutputStream = new FileOutputStream(tempFile);

            while (true) {

                read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }
                if (canceled || call.isCanceled()) {
                    return;
                }
                fileOutputStream.write(fileReader, 0, read);
            }

            // Reached only after read returned -1, so the target name appears only for a fully
            // copied stream.
            boolean rename = tempFile.renameTo(targetFile);

            if (rename) {
                notifySuccess(filePath);
            } else {
                notifyFailure("rename fail");
            }

        } catch (Exception e) {
            notifyFailure(e.getMessage());


        } finally {

            // Errors while closing are ignored, so they cannot replace the success or failure
            // already reported.
            try {
                inputStream.close();

                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }

            } catch (IOException ignore) {
            }
        }


    }

    @Override
    public void onProgressUpdate(String url, long bytesRead, long contentLength) {
        if (!TextUtils.equals(downloadUrl, url)) {
            return;
        }
        // OkHttp reports -1 when the length is unknown, and skipping avoids dividing by zero or by
        // a negative value.
        if (contentLength <= 0) {
            return;
        }
        // Example: 2560 of 10240 bytes gives 0.25 * 100 = 25; the 1.0f factor forces float
        // division instead of integer division.
        int progress = (int) (1.0f * bytesRead / contentLength * 100);
        postProgress(progress);
    }

    private void notifyStart() {
        RecorderLog.logInfo(TAG, "notifyDownloadStart");
        if (null != callback) {
            callback.onDownloadStart();
        }
    }

    /**
     * Progress arrives from the thread doing the network reads, so it is handed to
     * ThreadHelper.runOnMain before reaching the callback.
     */
    private void postProgress(int progress) {
        RecorderLog.logInfo(TAG, "notifyProgressUpdate:" + progress);
        ThreadHelper.runOnMain(() -> dispatchProgress(progress));

    }

    private void dispatchProgress(int progress) {
        if (null != callback) {
            callback.onProgressUpdate(progress);
        }

    }

    private void notifySuccess(String filePath) {

        RecorderLog.logInfo(TAG, "notifySuccess:" + filePath);
        ThreadHelper.runOnMain(() -> dispatchSuccess(filePath));

    }

    private void dispatchSuccess(String filePath) {
        if (null != callback) {
            callback.onDownloadSuccess(filePath);
        }
        release();
    }

    /**
     * Both the target and the temporary file are deleted, so a failed attempt leaves nothing for
     * fileExists to find. The dispatch is queued first but may run after the deletion.
     */
    private void notifyFailure(String msg) {
        RecorderLog.logInfo(TAG, "notifyFail:" + msg);
        ThreadHelper.runOnMain(() -> dispatchFailure(msg));

        if (targetFile != null) {
            FileUtils.deleteFile(targetFile);
        }
        if (tempFile != null) {
            FileUtils.deleteFile(tempFile);
        }

    }

    private void dispatchFailure(String msg) {
        if (null != callback) {
            callback.onDownloadFailed(msg);
        }
        release();
    }

    /**
     * Clearing the callback turns any progress or result still queued for the main thread into a
     * no-op.
     */
    private void release() {
        callback = null;
        DownloadClient.removeListener(this);
    }
}
