/*
 * Sends three kinds of device requests to the service at SdkConfig.apiBaseUrl: applying for a
 * device, pushing device attributes, and running an operation on a held device. Each method builds
 * a JSON body and wraps it with ReportEncoder.buildReportPayload. It posts the body through
 * HttpUtils and logs request and reply only while DebugConfig.enabled is set. acquireDevice hands
 * the reply's "response" object to parseDeviceInfo, which also reads queue data through
 * parseRankInfo when ranking was requested. Failures are caught inside each method, so callers get
 * null or false rather than an exception.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

public class DeviceRequest {


    /**
     * Returns null on any failure, because deviceInfo stays null when the catch block runs. That
     * covers network errors, a reply that is not JSON, and a reply with no "response" object,
     * where response is null and toString() throws.
     */
    public static DeviceInfo acquireDevice(Context ctx, String packageName, boolean enableRank, DeviceInfo.DeviceType type) {
        DeviceInfo deviceInfo = null;
        try {
            JSONObject param = new JSONObject();
            param.put("cuid", DeviceId.getCuid(ctx));
            param.put("type", type.getValue());
            param.put("appId", packageName);
            // enableRank is sent as playQueue and passed again to parseDeviceInfo, so queue fields
            // are read only for requests that asked for them.
            param.put("playQueue", enableRank);
            if (DebugConfig.enabled) {
                Logger.info("DeviceRequest", "acquireDevice post = " + param.toString());
            }
            String res = HttpUtils.requestUtf8(ctx, SdkConfig.apiBaseUrl + "/device/apply", ReportEncoder.buildReportPayload(param.toString()));
            if (DebugConfig.enabled) {
                Logger.info("DeviceRequest", "acquireDevice response = " + res);
            }
            JSONObject object = new JSONObject(res);
            JSONObject response = object.optJSONObject("response");
            if (TextUtils.isEmpty(response.toString())) {
                return null;
            }
            deviceInfo = parseDeviceInfo(response, enableRank);
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.errorWithException("DeviceRequest", "acquireDevice : ", e);
            }
        }
        return deviceInfo;
    }

    /**
     * Each map entry is added as a top-level string field next to padCode; since JSONObject.put
     * replaces, a map key "padCode" overrides the argument. The reply is only logged and errors
     * are swallowed, so the caller cannot tell whether the call worked.
     */
    public static void mockDeviceInfo(Context ctx, String padCode, Map<String, String> map) {
        try {
            JSONObject param = new JSONObject();
            param.put("padCode", padCode);
            if (map != null && map.size() > 0) {
                for (String key : map.keySet()) {
                    param.put(key, map.get(key));
                }
            }
            if (DebugConfig.enabled) {
                Logger.info("DeviceRequest", "mockDeviceInfo post = " + param.toString());
            }
            String res = HttpUtils.requestUtf8(ctx, SdkConfig.apiBaseUrl + "/device/baseinfo", ReportEncoder.buildReportPayload(param.toString()));
            if (DebugConfig.enabled) {
                Logger.info("DeviceRequest", "mockDeviceInfo response = " + res);
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.errorWithException("DeviceRequest", "mockDeviceInfo : ", e);
            }
        }
    }

    /**
     * operationPath is appended straight after "/device", so it needs its own leading slash. The
     * 240000 ms timeout allows up to four minutes. true means only that the reply parsed as JSON;
     * its contents are not checked, and any exception gives false.
     */
    public static boolean operateDevice(Context ctx, String operationPath, DeviceInfo device, String packageName) {
        try {
            HttpUtils.RequestConfig config = new HttpUtils.RequestConfig();
            config.timeoutMs = 240000;
            JSONObject param = new JSONObject();
            param.put("cuid", DeviceId.getCuid(ctx));
            param.put("padCode", device.getPadCode());
            param.put("deviceToken", device.getDeviceToken());
            param.put("appId", packageName);
            String res = HttpUtils.request(ctx, SdkConfig.apiBaseUrl + "/device" + operationPath, ReportEncoder.buildReportPayload(param.toString()).getBytes(), config);
            if (DebugConfig.enabled) {

                Logger.info("DeviceRequest", "operateDevice = " + res);
            }
            // fails with an exception when the response is not valid JSON
            new JSONObject(res).optJSONObject("response");
            return true;
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.errorWithException("DeviceRequest", "operateDevice : ", e);
            }
            return false;
        }
    }



    /**
     * The opt getters leave absent fields as "" or 0. The app.demoAdapt stream settings sit in
     * their own try block: if "app" or "demoAdapt" is missing, optJSONObject yields null and the
     * next call throws. That skips only those settings and keeps the fields already set.
     */
    private static DeviceInfo parseDeviceInfo(JSONObject object, boolean enableRank) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setPadCode(object.optString("padCode"));
        deviceInfo.setStatus(object.optInt("status"));
        deviceInfo.setUsedTime(object.optInt("usedTime"));
        deviceInfo.setTotalTime(object.optInt("totalTime"));
        deviceInfo.setDeviceToken(object.optString("deviceToken"));
        if (enableRank) {
            deviceInfo.setRankInfo(parseRankInfo(object));
        }
        try {
            JSONObject demoAdapt = object.optJSONObject("app").optJSONObject("demoAdapt");
            deviceInfo.setGop(demoAdapt.optInt("GOP"));
            deviceInfo.setBitRate(demoAdapt.optInt("bitRate"));
            deviceInfo.setCompressionType(demoAdapt.optInt("compressionType"));
            deviceInfo.setMaxDescentFrame(demoAdapt.optInt("maxDescentFrame"));
            deviceInfo.setMinDescentFrame(demoAdapt.optInt("minDescentFrame"));
            deviceInfo.setMaxFrameRate(demoAdapt.optInt("maxFrameRate"));
            deviceInfo.setMinFrameRate(demoAdapt.optInt("minFrameRate"));
            deviceInfo.setPicQuality(demoAdapt.optInt("picQuality"));
            deviceInfo.setResolution(demoAdapt.optInt("resolution"));
            deviceInfo.setSound(demoAdapt.optInt("sound"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    private static RankInfo parseRankInfo(JSONObject object) {
        RankInfo rankInfo = new RankInfo();
        // Absent counts default to -1 rather than 0. The object is kept only when queueRanking is
        // above 0: ranking 3 returns it, while 0, a negative value or a missing key returns null.
        rankInfo.queueRanking = object.optInt("queueRanking", -1);
        rankInfo.playQueueCount = object.optInt("playQueueCount", -1);
        rankInfo.queueWaitTime = object.optInt("queueWaitTime");
        rankInfo.supportPlayQueue = object.optBoolean("supportPlayQueue");

        return rankInfo.queueRanking > 0 ? rankInfo : null;
    }
}
