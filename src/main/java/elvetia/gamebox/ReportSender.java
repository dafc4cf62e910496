/*
 * Builds the JSON payloads of session reports and hands each one to the RealTimeReporter singleton
 * under the given type. Every payload carries the game id as "gid". If building a payload throws
 * JSONException, the method returns without sending anything, so a partial report is never sent.
 */
package elvetia.gamebox;

import android.content.Context;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Session reports of GameDeviceControl, sent through RealTimeReporter under their type
 * (grt play time, grtt time to first frame, grdl ping samples, prgc start, prgcf / prgpb errors).
 */
public class ReportSender {

    public static void reportDuration(Context context, String type, int gameId, long durationMs) {
        JSONObject value = new JSONObject();
        try {
            value.put("gid", gameId);
            value.put("duration", durationMs);
        } catch (JSONException e) {
            // The report is dropped, not sent with missing fields.
            return;
        }
        RealTimeReporter.getInstance(context).report(type, value);
    }

    public static void reportEvent(Context context, String category, String type, int gameId) {
        JSONObject value = new JSONObject();
        try {
            value.put("category", category);
            value.put("gid", gameId);
        } catch (JSONException e) {
            return;
        }
        RealTimeReporter.getInstance(context).report(type, value);
    }

    public static void reportPlayError(Context context, String category, String type, int gameId,
                                       String deviceId, PlayError error) {
        JSONObject value = new JSONObject();
        try {
            value.put("category", category);
            value.put("gid", gameId);
            // The device id is sent under the key "padCode".
            value.put("padCode", deviceId);
            value.put("code", error.getErrorCode());
            value.put("msg", error.getErrorMessage());
            // The network text as PlayError stores it: a type name or a decimal NetworkUtil type.
            value.put("net", error.getNetwork());
            value.put("disconnect", error.getDisconnectCount());
            value.put("reconnect", error.getReconnectCount());
        } catch (JSONException e) {
            return;
        }
        RealTimeReporter.getInstance(context).report(type, value);
    }

    /** Sends at most the last maxLen samples as [[time, delay], ...]. */
    public static void reportDelayList(Context context, String type, int gameId, List<Pair<Long, Integer>> delays, int maxLen) {
        JSONArray samples = new JSONArray();
        // Starts maxLen samples from the end. With 10 samples and maxLen 4, indices 6 to 9 are
        // sent. With fewer samples than maxLen, all are sent. If maxLen is 0 or less, the array is
        // empty.
        for (int i = Math.max(0, delays.size() - maxLen); i < delays.size(); i++) {
            JSONArray sample = new JSONArray();
            // Each sample becomes a two-element array: the time (first), then the delay (second).
            sample.put(delays.get(i).first);
            sample.put(delays.get(i).second);
            samples.put(sample);
        }
        JSONObject value = new JSONObject();
        try {
            value.put("gid", gameId);
            value.put("delays", samples);
        } catch (JSONException e) {
            return;
        }
        RealTimeReporter.getInstance(context).report(type, value);
    }
}
