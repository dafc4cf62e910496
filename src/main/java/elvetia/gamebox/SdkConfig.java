/*
 * Holds static SDK settings and forwards credentials and device id into HttpUtils.
 */
package elvetia.gamebox;

import android.text.TextUtils;

public class SdkConfig {
    public static String appKey;
    public static String appSecret;
    public static String deviceId;
    public static String accessToken;

    /**
     * Read once at class initialization. apiBaseUrl and reportUrl are derived from it, so setting
     * the property later has no effect.
     */
    private static final String BASE_URL = System.getProperty("gamebox.sdk.url", "https://service.example/");

    public static String apiBaseUrl = BASE_URL + "api/v1";

    public static String reportUrl = apiBaseUrl + "/report/android";

    /**
     * 初始化sdk参数
     *
     * @param appkey
     * @param appSecret
     * @param accessToken
     */
    public static void init(String appkey, String appSecret, String accessToken) {
        // Also sets HttpUtils' static credentials. RequestConfig objects built before init keep
        // their earlier values.
        SdkConfig.appKey = appkey;
        SdkConfig.appSecret = appSecret;
        HttpUtils.setAppCredentials(appkey, appSecret);
        HttpUtils.setAccessToken(accessToken);
        SdkConfig.accessToken = accessToken;
    }

    /**
     * An empty id is passed to HttpUtils as null, so the sc parameter is left out.
     * SdkConfig.deviceId keeps the raw value.
     */
    public static void setDeviceId(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            HttpUtils.setDeviceId(deviceId);
        } else {
            HttpUtils.setDeviceId(null);
        }
        SdkConfig.deviceId = deviceId;
    }

    /**
     * Changes neither accessToken field. A non-empty value goes to TokenManager with type 3, and
     * any Throwable from that is swallowed.
     */
    public static void setAccessToken(String refreshToken) {
        try {
            if (!TextUtils.isEmpty(refreshToken)) {
                TokenManager.setTokenType(3);
                TokenManager.setToken(refreshToken);
            }
        } catch (Throwable t) {

        }
    }
}
