/*
 * Wraps the queue endpoints. Each method builds a JSON body with the device's cuid and the appId,
 * plus the member level or jump count where needed, encodes it with
 * ReportEncoder.buildReportPayload and sends it to a path under SdkConfig.apiBaseUrl through
 * HttpUtils.requestUtf8. The reply is parsed as JSON and its inner "response" object is returned.
 * Any exception, such as a failed request or a missing "response" key, is caught, as is an empty
 * reply; each of these gives null, or -1 for exitQueue.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 排队相关请求接口封装
 */
public class QueueRequest {

    /**
     * 查询排队信息
     */
    public static JSONObject queryQueueInfo(Context context, int appId) {
        try {
            JSONObject body = new JSONObject();
            body.put("cuid", DeviceId.getDeviceId(context));
            // appId receives the game id from QueueManager.
            body.put("appId", appId);

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "queryQueueInfo postBody: " + body.toString());
            }

            String response = HttpUtils.requestUtf8(context, SdkConfig.apiBaseUrl + "/play/queue/info",
                    ReportEncoder.buildReportPayload(body.toString()));

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "queryQueueInfo() response = " + response);
            }

            if (!TextUtils.isEmpty(response)) {
                JSONObject local = new JSONObject(response);
                // getJSONObject throws when "response" is absent or not an object, and the catch
                // below turns that into null.
                return local.getJSONObject("response");
            }
        } catch (Exception e) {
            // Exceptions are only printed, so QueueManager treats the null as
            // MSG_QUEUE_QUERY_FAILED.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 排队中退出排队队列
     */
    public static int exitQueue(Context context, int appId) {
        try {

            JSONObject body = new JSONObject();
            body.put("cuid", DeviceId.getDeviceId(context));
            body.put("appId", appId);

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "exitQueue postBody: " + body.toString());
            }

            String response = HttpUtils.requestUtf8(context, SdkConfig.apiBaseUrl + "/play/queue/exit",
                    ReportEncoder.buildReportPayload(body.toString()));

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "exitQueue response = " + response);
            }

            if (!TextUtils.isEmpty(response)) {
                JSONObject local = new JSONObject(response);
                local = local.getJSONObject("response");
                // A reply without a status field also yields -1, which QueueManager reports as a
                // failed exit.
                return local.optInt("status", -1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 加入排队
     */
    public static JSONObject joinQueue(Context context, int appId, int memberLevel) {
        try {

            JSONObject body = new JSONObject();
            body.put("cuid", DeviceId.getDeviceId(context));
            body.put("appId", appId);
            // memberLevel is the ordinal that QueueManager passes, so its value follows the
            // declaration order of the member-level enum.
            body.put("memberLevel", memberLevel);

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "exitQueue postBody: " + body.toString());
            }

            String response = HttpUtils.requestUtf8(context, SdkConfig.apiBaseUrl + "/play/queue/in",
                    ReportEncoder.buildReportPayload(body.toString()));

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "exitQueue response = " + response);
            }

            if (!TextUtils.isEmpty(response)) {
                JSONObject local = new JSONObject(response);
                // QueueManager reads queueRanking from this object to decide whether polling
                // starts.
                return local.getJSONObject("response");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加速排队
     */
    public static JSONObject accelerateQueue(Context context, int appId, int jumpCount, int memberLevel) {
        try {

            JSONObject body = new JSONObject();
            body.put("cuid", DeviceId.getDeviceId(context));
            body.put("appId", appId);
            body.put("jumpCount", jumpCount);
            body.put("memberLevel", memberLevel);

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "accelerateQueue postBody: " + body.toString());
            }

            String response = HttpUtils.requestUtf8(context, SdkConfig.apiBaseUrl + "/play/queue/jump",
                    ReportEncoder.buildReportPayload(body.toString()));

            if (DebugConfig.enabled) {
                Logger.info("QueueRequest", "accelerateQueue response = " + response);
            }

            if (!TextUtils.isEmpty(response)) {
                JSONObject local = new JSONObject(response);
                local = local.getJSONObject("response");
                // QueueManager only logs this reply; the positions before and after the jump come
                // from separate queryQueueInfo calls.
                return local;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
