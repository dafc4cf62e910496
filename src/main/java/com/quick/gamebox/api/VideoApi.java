/*
 * Sends a GET request with the page number to the caller's path and checks the message code. It
 * then turns the "result" array into a list through Gson, which maps each element onto VideoModel
 * fields.
 */
package com.quick.gamebox.api;

import com.google.gson.Gson;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.video.events.VideoModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a video feed ("videos/recommend", "videos/attention", "videos/user/<id>");
 * the reply's "result" array holds VideoModel objects.
 */
public class VideoApi {

    public interface VideoListCallback {
        void onSuccess(List<VideoModel> videoList);

        void onFailure(String errorMessage);
    }

    public void fetchVideos(String path, int page, final VideoListCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("page", String.valueOf(page));
        RequestManager.getInstance(MyApplication.initMainProcess()).request(path, 0, map, new RequestManager.ResponseCallback<String>() {
            @Override
            public void onReqFailed(String error) {
                callback.onFailure(error);
            }

            @Override
            public void onReqSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject message = json.optJSONObject("message");
                    // A missing message or a code other than "200" fails; with no message the
                    // error text is empty.
                    if (message == null || !"200".equals(message.optString("code"))) {
                        callback.onFailure(message == null ? "" : message.optString("msg"));
                        return;
                    }
                    JSONArray result = json.optJSONArray("result");
                    List<VideoModel> videos = new ArrayList<>();
                    // A missing or non-array result gives a successful empty list, not a failure.
                    if (result != null) {
                        // The array is written back to text so that Gson can bind it in one step.
                        videos.addAll(Arrays.asList(new Gson().fromJson(result.toString(), VideoModel[].class)));
                    }
                    callback.onSuccess(videos);
                } catch (Exception e) {
                    // Covers both JSON and Gson errors; a null message becomes "null".
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
