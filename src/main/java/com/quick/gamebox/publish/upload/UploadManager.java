/*
 * Uploads a local file as the body of an HTTP PUT through one shared OkHttp client, and reports
 * write progress and the final result to a callback on the main thread. getInstance returns the
 * single instance, which is created when the class loads; uploadFile wraps the file in a streaming
 * body from createRequestBody, adds every header from the map and enqueues the call
 * asynchronously. While OkHttp sends the request, the body's writeTo copies the file in chunks and
 * posts progress after each chunk; the enqueue callback then posts failure or success. All three
 * notify helpers move to the main thread through ThreadUtils and skip a null callback.
 */
package com.quick.gamebox.publish.upload;

import android.content.Context;
import android.util.Log;

import com.quick.gamebox.MyApplication;
import com.quick.gamebox.api.LoggingInterceptor;
import com.quick.gamebox.api.OkHttpLogger;
import com.quick.gamebox.utils.ThreadUtils;

import okio.BufferedSink;
import okio.Source;
import okio.Buffer;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * 文件描述: 文件上传
 */
public class UploadManager {
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Eager singleton: it is built once at class load, using the context that
     * MyApplication.initMainProcess() returns.
     */
    private static final UploadManager INSTANCE = new UploadManager(MyApplication.initMainProcess());
    private static String sLabel = "";
    private String logTag = "UploadManager";
    private Context context;
    /**
     * Shared by every upload, with 30-second connect, read and write timeouts; the interceptors
     * run in the order they are added, LoggingInterceptor first and then header-level HTTP
     * logging.
     */
    private OkHttpClient httpClient;

    private UploadManager(Context context) {
        this.context = context;
        this.context = context;
        //添加拦截器
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new OkHttpLogger());
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        //获取okhttp 对象
        httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(httpLoggingInterceptor).build();
    }

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * headMap must not be null because its entries are iterated. If the file at path cannot be
     * opened, Okio.source throws inside writeTo, and OkHttp reports that IOException through
     * onFailure.
     */
    public <T> void uploadFile(Map<String, String> headMap, String url, String path, ProgressCallback<T> progressCallback) {
        RequestBody requestBody = createRequestBody(null, new File(path), progressCallback);
        Request.Builder builder = new Request.Builder().url(url).put(requestBody);
        for (Map.Entry<String, String> entrys : headMap.entrySet()) {
            builder.addHeader(entrys.getKey(), entrys.getValue());
        }
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        // enqueue returns at once and runs these callbacks on an OkHttp worker thread, which is
        // why results go through the notify helpers instead of calling the callback directly.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(logTag, e.toString());
                notifyFailure("上传失败",progressCallback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                if (response.isSuccessful()) {
                    // The success result is the request URL as a string, that is, the upload
                    // target; the response body is never read.
                    String urlResultSuc = String.valueOf(response.request().url());
                    Log.e(logTag, "response ----->" + urlResultSuc);
                    notifySuccess((Object) urlResultSuc, (UploadCallback) progressCallback);
                } else {
                    notifyFailure("上传失败",progressCallback);
                }
                } finally {
                    // Closing in finally releases the connection on both the success and the error
                    // branch.
                    response.close();
                }
            }
        });
    }

    public <T> RequestBody createRequestBody(final MediaType contentType, final File file, final ProgressCallback callback) {
        return new RequestBody() {
            @Override
            public long contentLength() {
                // The file size is both the Content-Length and the progress maximum; a file that
                // does not exist reports 0.
                return file.length();
            }

            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(file);
                    Buffer buf = new Buffer();
                    long total = contentLength();
                    long current = 0;
                    // Each read takes up to 2048 bytes and the loop ends when read returns -1. For
                    // a 5000-byte file, progress goes 2048/5000, 4096/5000, 5000/5000.
                    for (long readCount; (readCount = source.read(buf, 2048L)) != -1L; ) {
                        sink.write(buf, readCount);
                        current += readCount;
                        Log.e(logTag, "current------>" + current);
                        notifyProgress(total, current, callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrowing makes OkHttp abort the request, so the caller gets onFailure
                    // instead of a truncated upload.
                    throw e;
                } finally {
                    if (source != null) {
                        source.close();
                    }
                }
            }
        };
    }

    public interface UploadCallback<T> {
        void onSuccess(T result);

        void onFailure(String errorMsg);
    }

    /**
     * max is the total byte count and progress is the number of bytes written so far.
     */
    public interface ProgressCallback<T> extends UploadCallback<T> {
        void onProgress(long max, long progress);
    }

    /**
     * Called once per chunk from OkHttp's writing thread, so each progress report becomes a
     * separate runnable on the main thread.
     */
    private <T> void notifyProgress(final long max, final long progress, final ProgressCallback<T> callback) {
        ThreadUtils.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onProgress(max, progress);
                }
            }
        });
    }

    private <T> void notifyFailure(final String errorMsg, final UploadCallback<T> callback) {
        ThreadUtils.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onFailure(errorMsg);
                }
            }
        });
    }

    private <T> void notifySuccess(final T result, final UploadCallback<T> callback) {
        ThreadUtils.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
