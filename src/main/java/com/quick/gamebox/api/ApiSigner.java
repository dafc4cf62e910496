/*
 * A lazily created singleton that sends GET requests (method code 0) for the article endpoints. It
 * hands the raw reply body, unparsed, to the caller's ResponseCallback, so callers read flag and
 * data themselves.
 */
package com.quick.gamebox.api;

import com.quick.gamebox.MyApplication;

import java.util.HashMap;

/**
 * Strategy-article requests (recommend list and article detail) on the backend. The replies are
 * {"flag":"success","data":{"list":[...]}} and {"flag":"success","data":{"obj":{...}}}.
 */
public class ApiSigner {
    /**
     * volatile lets the double-checked lock below publish a fully built instance to other threads.
     */
    private static volatile ApiSigner instance;

    public static ApiSigner getInstance() {
        // Checked once without the lock for speed and again inside it, so two threads racing here
        // still create only one instance.
        if (instance == null) {
            synchronized (ApiSigner.class) {
                if (instance == null) {
                    instance = new ApiSigner();
                }
            }
        }
        return instance;
    }

    /** gameId is a comma-separated id list for the recommend tab, or one game's id. */
    public void getRecommend(String gameId, int pageIndex, int pageSize, final ResponseCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        // A null gameId is sent as an empty string instead of failing.
        map.put("gameId", gameId == null ? "" : gameId);
        // The page index is sent exactly as given; nothing here decides whether paging starts at 0
        // or 1.
        map.put("page", String.valueOf(pageIndex));
        map.put("size", String.valueOf(pageSize));
        get("articles/recommend", map, callback);
    }

    public void getArticle(String articleId, final ResponseCallback callback) {
        get("articles/" + articleId, new HashMap<String, String>(), callback);
    }

    private void get(String path, HashMap<String, String> map, final ResponseCallback callback) {
        RequestManager.getInstance(MyApplication.initMainProcess()).request(path, 0, map, new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqFailed(String error) {
                callback.onFailure(error);
            }

            @Override
            public void onReqSuccess(String body) {
                // The body String is passed as the Object result.
                callback.onSuccess(body);
            }
        });
    }
}
