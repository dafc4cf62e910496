/*
 * Encrypts a report with the app secret and wraps it as {"createTime","msg"} JSON.
 */
package elvetia.gamebox;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEncoder {

    /**
     * The same millisecond timestamp is passed to encrypt and stored as createTime.
     */
    public static String buildReportPayload(String reportContent) {
        String msg;
        long createTime = System.currentTimeMillis();
        msg = CryptoUtils.encrypt(SdkConfig.appSecret, createTime, reportContent.toString());
        JSONObject json = new JSONObject();
        try {
            json.put("createTime", createTime);
            json.put("msg", msg);
        } catch (JSONException e) {
            // should never happen
            throw new RuntimeException(e);
        }
        return json.toString();
    }
}
