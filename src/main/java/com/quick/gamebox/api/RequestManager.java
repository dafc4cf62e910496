/*
 * Sends HTTP calls to the app's API through one OkHttp client per manager and hands results to a
 * ResponseCallback on the main thread. request picks a transport by its int type. Each transport
 * method builds a URL of the form baseUrl/path, takes headers from newRequestBuilder and enqueues
 * the call. On OkHttp's callback thread the response is then classified and routed through
 * notifySuccess or notifyFailure, which post to mainHandler. Every request passes through a
 * parameter interceptor built once in the constructor, plus two logging interceptors, and the body
 * is always delivered as a raw string cast to the callback's type T.
 */
package com.quick.gamebox.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.quick.gamebox.utils.DeviceUtils;
import com.quick.gamebox.utils.Logger;
import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    /**
     * Set once by getInstance; volatile so that the double-checked lock publishes a fully built
     * object.
     */
    private static volatile RequestManager instance;
    private static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static final MediaType MARKDOWN_TYPE = MediaType.parse("text/x-markdown; charset=utf-8");
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Read from the system property gamebox.api.url with a fallback. Because the field is static,
     * the constructor's reread changes it for every manager.
     */
    private static String baseUrl = System.getProperty("gamebox.api.url", "https://api.app.example/api/v1");
    /**
     * These page prefixes are completed by callers with a package, code or value; none of this
     * class's methods read them.
     */
    public static String VIDEO_SHARE_URL = "http://web.app.example/quick-game/video-share/?pkg=";
    public static String INVITATION_URL = "http://web.app.example/quick-game/invitation/?code=";
    public static String SHARE_URL = "http://web.app.example/quick-game/share/?v=";
    public static String USER_AGREEMENT_URL = "http://web.app.example/quick-game/user-agreement-cn.html";
    public static String PRIVACY_POLICY_URL = "http://web.app.example/quick-game/privacy-policy-cn.html";
    private Context context;
    private OkHttpClient httpClient;
    /**
     * Bound to the given context's main looper; every callback in this class is delivered through
     * it.
     */
    private Handler mainHandler;

    /**
     * Both methods are invoked on the main thread. notifySuccess and notifyFailure skip a null
     * callback.
     */
    public interface ResponseCallback<T> {
        void onReqFailed(String errorMessage);

        void onReqSuccess(T data);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance is set, and the
     * inner check stops two threads that both saw null from each building one. Only the first
     * caller's context is used, and it is narrowed to the application context.
     */
    public static RequestManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A LinkedHashMap keeps the insertion order tk, pkg, vn, lang, ts, vc. The ts value and its
     * signature are computed once here, when the manager is built, not per request.
     */
    private ParamInterceptor createParamsInterceptor(Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        String uniqueId = DeviceUtils.getUniqueId(context);
        params.put("tk", uniqueId);

        String packageName = AppInfoUtils.getPackageName(context);
        params.put("pkg", packageName);

        String versionName = AppInfoUtils.getVersionName(context);
        params.put("vn", versionName);

        String systemLanguage = AppInfoUtils.getSystemLanguage();
        params.put("lang", systemLanguage);

        //生成一个时间戳
        String timestamp = System.currentTimeMillis()+"";
        params.put("ts", timestamp);

        //生成一个签名
        String vc = Md5Util.sign(uniqueId, timestamp);
        params.put("vc", vc);
        return new ParamInterceptor.ParamInterceptorBuilder().addParams(params).build();
    }

    /**
     * This is also public, so constructing directly bypasses the singleton and builds a separate
     * client, interceptor and handler.
     */
    public RequestManager(Context context) {
        // Rereading the property here means building any manager changes the base URL for all
        // existing managers too.
        baseUrl = System.getProperty("gamebox.api.url", "https://api.app.example/api/v1");
        this.context = context;
        ParamInterceptor interceptor = createParamsInterceptor(context);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new OkHttpLogger());
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        loggingInterceptor.setLevel(level);
        // Interceptors run in the order added: parameters first, then LoggingInterceptor, then the
        // BODY-level logger, so later ones see the request as changed by earlier ones. BODY level
        // logs full request and response bodies, and connect, read and write timeouts are each 30
        // seconds.
        httpClient = new OkHttpClient().newBuilder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).addInterceptor(interceptor).addInterceptor(new LoggingInterceptor()).addInterceptor(loggingInterceptor).build();
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Type codes: 0 is GET with a query string, 1 is POST with a url-encoded string, 2 is POST
     * with a FormBody, 3 is POST with JSON and 4 is DELETE with a url-encoded body. Any other
     * code, or an exception while building, returns null and sends nothing, so the callback never
     * runs. The returned Call can be cancelled.
     */
    public <T> Call request(String url, int requestType, HashMap<String, String> map, ResponseCallback<T> callback) {
        switch (requestType) {
            case 0:
                return doGet(url, map, callback);
            case 1:
                return postUrlEncoded(url, map, callback);
            case 2:
                return postForm(url, map, callback);
            case 3:
                return postJson(url, map, callback);
            case 4:
                return deleteUrlEncoded(url, map, callback);
            default:
                return null;
        }
    }

    /**
     * Each key and value is URL-encoded and the pairs are joined with &; String.valueOf turns a
     * null value into the text "null". Example: {a=1, b=x y} gives baseUrl/path?a=1&b=x+y, with
     * pair order following HashMap iteration, which is unspecified.
     */
    private <T> Call doGet(String url, HashMap<String, String> map, final ResponseCallback<T> callback) {
        StringBuilder tempParams = new StringBuilder();
        String requestUrl;
        try {
            int pos = 0;
            for (String key : map.keySet()) {
                if (pos > 0) {
                    tempParams.append("&");
                }
                tempParams.append(String.format("%s=%s", URLEncoder.encode(String.valueOf(key), "UTF-8"), URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8")));
                pos++;
            }
            Logger.logDebug("RequestManager", "tempParams == " + tempParams.toString());
            // An empty map leaves no '?' on the URL.
            if (TextUtils.isEmpty(tempParams.toString())) {
                requestUrl = String.format("%s/%s", baseUrl, url);
            } else {
                requestUrl = String.format("%s/%s?%s", baseUrl, url, tempParams.toString());
            }
            Logger.logDebug("RequestManager", "requestUrl == " + requestUrl);
            Request request = newRequestBuilder().url(requestUrl).build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override // okhttp3.Callback
                public void onFailure(Call call2, IOException e) {
                    RequestManager.this.notifyFailure("访问失败", callback);
                    Logger.logDebug("RequestManager", e.toString());
                }

                @Override // okhttp3.Callback
                public void onResponse(Call call2, Response response) throws IOException {
                    // Unlike the POST and DELETE methods, only exactly 200 counts as success, and
                    // other 2xx codes fall to the generic failure. Error bodies are logged but
                    // never parsed for a message.
                    if (response.code() == 200) {
                        String string = response.body().string();
                        Logger.logDebug("RequestManager", "response ----->" + string);
                        RequestManager.this.notifySuccess((T) string, callback);
                    } else if (response.code() == 400) {
                        Logger.logDebug("RequestManager", "参数错误 ----->" + response.body().string());
                        RequestManager.this.notifyFailure("参数错误", callback);
                    } else if (response.code() == 500 || response.code() == 404) {
                        Logger.logDebug("RequestManager", "服务器内部错误 ----->" + response.body().string());
                        RequestManager.this.notifyFailure("服务器内部错误", callback);
                    } else {
                        Logger.logDebug("RequestManager", "response ----->" + response.body().string());
                        RequestManager.this.notifyFailure("服务器访问错误", callback);
                    }
                }
            });
            return call;
        } catch (Exception e) {
            Logger.logDebug("RequestManager", e.toString());
            return null;
        }
    }


    /**
     * Builds the same encoded pair string as doGet but sends it as a POST body with the form media
     * type. Any 2xx response counts as success.
     */
    private <T> Call postUrlEncoded(String url, HashMap<String, String> map, final ResponseCallback<T> callback) {
        try {
            int pos = 0;
            StringBuilder tempParams = new StringBuilder();
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {

                String key = iterator.next();
                if (pos > 0) {
                    tempParams.append("&");
                }
                tempParams.append(String.format("%s=%s", URLEncoder.encode(String.valueOf(key), "UTF-8"), URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8")));
                pos++;
            }
            String params = tempParams.toString();
            RequestBody body = RequestBody.create(FORM_TYPE, params);
            String requestUrl = String.format("%s/%s", baseUrl, url);
            Request request = newRequestBuilder().url(requestUrl).post(body).build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override // okhttp3.Callback
                public void onFailure(Call call2, IOException e) {
                    RequestManager.this.notifyFailure("访问失败", callback);
                    Logger.logDebug("RequestManager", e.toString());
                }

                @Override // okhttp3.Callback
                public void onResponse(Call call2, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String string = response.body().string();
                        Logger.logDebug("RequestManager", "response ----->" + string);
                        RequestManager.this.notifySuccess((T) string, callback);
                        return;
                    }
                    // On an error status the body's "message" field becomes the failure text;
                    // optString gives an empty string when the field is absent. Example: 400 with
                    // {"message":"bad token"} reports "bad token", while a plain-text body prints
                    // the parse error and reports the generic text.
                    String errorMsg = response.body().string();
                    Logger.logDebug("RequestManager", "response ----->" + errorMsg);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        try {
                            JSONObject object = new JSONObject(errorMsg);
                            RequestManager.this.notifyFailure(object.optString("message"), callback);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    RequestManager.this.notifyFailure("服务器访问错误", callback);
                }
            });
            return call;
        } catch (Exception e) {
            Logger.logDebug("RequestManager", e.toString());
            return null;
        }
    }

    /**
     * Uses the same encoding and response handling as postUrlEncoded, but sends a DELETE that
     * carries the form body.
     */
    private <T> Call deleteUrlEncoded(String url, HashMap<String, String> map, final ResponseCallback<T> callback) {
        try {
            int pos = 0;
            StringBuilder tempParams = new StringBuilder();
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (pos > 0) {
                    tempParams.append("&");
                }
                tempParams.append(String.format("%s=%s", URLEncoder.encode(String.valueOf(key), "UTF-8"), URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8")));
                pos++;
            }
            String params = tempParams.toString();
            RequestBody body = RequestBody.create(FORM_TYPE, params);
            String requestUrl = String.format("%s/%s", baseUrl, url);
            Request request = newRequestBuilder().url(requestUrl).delete(body).build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override // okhttp3.Callback
                public void onFailure(Call call2, IOException e) {
                    RequestManager.this.notifyFailure("访问失败", callback);
                    Logger.logDebug("RequestManager", e.toString());
                }

                @Override // okhttp3.Callback
                public void onResponse(Call call2, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String string = response.body().string();
                        Logger.logDebug("RequestManager", "response ----->" + string);
                        RequestManager.this.notifySuccess((T) string, callback);
                        return;
                    }
                    String errorMsg = response.body().string();
                    Logger.logDebug("RequestManager", "response ----->" + errorMsg);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        try {
                            JSONObject object = new JSONObject(errorMsg);
                            RequestManager.this.notifyFailure(object.optString("message"), callback);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    RequestManager.this.notifyFailure("服务器访问错误", callback);
                }
            });
            return call;
        } catch (Exception e) {
            Logger.logDebug("RequestManager", e.toString());
            return null;
        }
    }



    /**
     * No URLEncoder call is made here because FormBody encodes names and values itself and
     * supplies its own form content type. Error handling matches postUrlEncoded.
     */
    private <T> Call postForm(String url, HashMap<String, String> map, final ResponseCallback<T> callback) {
        try {
            FormBody.Builder formBody = new FormBody.Builder();
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                formBody.add(key, map.get(key));
            }
            FormBody body = formBody.build();
            String requestUrl = String.format("%s/%s", baseUrl, url);
            Request request = newRequestBuilder().url(requestUrl).post(body).build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override // okhttp3.Callback
                public void onFailure(Call call2, IOException e) {
                    RequestManager.this.notifyFailure("访问失败", callback);
                    Logger.logDebug("RequestManager", e.toString());
                }

                @Override // okhttp3.Callback
                public void onResponse(Call call2, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String string = response.body().string();
                        Logger.logDebug("RequestManager", "response ----->" + string);
                        RequestManager.this.notifySuccess((T) string, callback);
                        return;
                    }
                    String errorMsg = response.body().string();
                    Logger.logDebug("RequestManager", "response ----->" + errorMsg);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        try {
                            JSONObject object = new JSONObject(errorMsg);
                            RequestManager.this.notifyFailure(object.optString("message"), callback);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    RequestManager.this.notifyFailure("服务器访问错误", callback);
                }
            });
            return call;
        } catch (Exception e) {
            Logger.logDebug("RequestManager", e.toString());
            return null;
        }
    }

    private <T> Call postJson(String url, HashMap<String, String>  map, final ResponseCallback<T> callback) {
        try {
            // fastjson turns the string map into a flat JSON object, e.g. {a=1} becomes {"a":"1"}.
            // Nested values cannot be sent, since the map holds only strings.
            String strUrl = com.alibaba.fastjson.JSONObject.toJSON(map).toString();
            Logger.logDebug("requestPostBodyJsonByAsyn", "params is == " + strUrl);
            RequestBody body = RequestBody.create(JSON_TYPE, strUrl);
            String requestUrl = String.format("%s/%s", baseUrl, url);
            Request request = newRequestBuilder().url(requestUrl).post(body).build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override // okhttp3.Callback
                public void onFailure(Call call2, IOException e) {
                    RequestManager.this.notifyFailure("访问失败", callback);
                    Logger.logDebug("RequestManager", e.toString());
                }

                @Override // okhttp3.Callback
                public void onResponse(Call call2, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String string = response.body().string();
                        Logger.logDebug("RequestManager", "response ----->" + string);
                        RequestManager.this.notifySuccess((T) string, callback);
                        return;
                    }
                    String errorMsg = response.body().string();
                    Logger.logDebug("RequestManager", "response ----->" + errorMsg);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        try {
                            JSONObject object = new JSONObject(errorMsg);
                            RequestManager.this.notifyFailure(object.optString("message"), callback);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    RequestManager.this.notifyFailure("服务器访问错误", callback);
                }
            });
            return call;
        } catch (Exception e) {
            Logger.logDebug("RequestManager", e.toString());
            return null;
        }
    }

    private Request.Builder newRequestBuilder() {
        // Adds the accessToken header from the default MMKV store, empty when none is saved. It is
        // read on each call, so a newly saved token applies to the next request without rebuilding
        // the manager.
        return new Request.Builder().addHeader("Content-Type", "application/json").addHeader("accessToken", MMKV.defaultMMKV().getString("accessToken",""));
    }

    /**
     * Posting to mainHandler moves the callback off OkHttp's worker thread, which lets callbacks
     * touch UI directly.
     */
    private <T> void notifyFailure(final String errorMessage, final ResponseCallback<T> callback) {
        mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (callback != null) {
                    callback.onReqFailed(errorMessage);
                }
            }
        });
    }

    /**
     * Handler posts run in order, so results from one manager reach the main thread in the order
     * their responses were handled.
     */
    private <T> void notifySuccess(final T data, final ResponseCallback<T> callback) {
        mainHandler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (callback != null) {
                    callback.onReqSuccess(data);
                }
            }
        });
    }
}
